/*
 * Handler-posted step that stores a fresh open-app list on its AggressiveMode, rebuilds the allow
 * list, and only then asks the VPN handler to reconfigure, so the new list is in place first.
 */
package com.lorrelix.dzzz.service.mode;

import java.util.ArrayList;

class AppChangeTask implements Runnable
{
    final AggressiveMode owner;
    final ArrayList<String> apps;

    AppChangeTask(AggressiveMode owner, ArrayList<String> apps)
    {
        this.owner = owner;
        this.apps = apps;
    }

    @Override
    public void run() {
        owner.currentApps = apps;
        owner.rebuildAllowList();
        owner.vpnHandler.reconfig();
    }
}

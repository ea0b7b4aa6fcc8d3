/*
 * Routes the two broadcasts registered by ModeController: a mode change restarts the strategy, a
 * whitelist change updates it, and any other action is ignored.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ModeReceiver extends BroadcastReceiver {

    final ModeController owner;

    ModeReceiver(ModeController owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.lorrelix.dzzz.ACTION_MODE_CHANGED".equals(action)) {
            this.owner.onModeChanged();
        } else if("com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED".equals(action)) {
            this.owner.onWhiteListChanged();
        }
    }

}

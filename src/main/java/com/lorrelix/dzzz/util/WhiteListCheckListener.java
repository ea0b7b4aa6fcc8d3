/*
 * Mirrors a row's toggle into the adapter's whitelist. Checking adds the package name at the
 * stored position and unchecking removes it.
 */
package com.lorrelix.dzzz.util;

import android.content.pm.PackageInfo;
import android.widget.CompoundButton;

import com.lorrelix.dzzz.log.NoopLog;

class WhiteListCheckListener implements CompoundButton.OnCheckedChangeListener {
    final WhiteListAdapter adapter;
    final int position;

    WhiteListCheckListener(WhiteListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PackageInfo info = (PackageInfo) this.adapter.packages.get(position);
        if (isChecked) {
            NoopLog.warn("WhiteListAdapter", "check " + position);
            // ArrayList.add appends even if the name is already present; getView detaches this
            // listener while syncing state, so only a real user change reaches here.
            this.adapter.whitelist.add(info.packageName);
        } else {
            NoopLog.warn("WhiteListAdapter", "uncheck " + position);
            this.adapter.whitelist.remove(info.packageName);
        }
    }
}

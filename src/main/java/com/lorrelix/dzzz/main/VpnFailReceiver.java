/*
 * Reacts to the VPN_CANNOT_START broadcast by showing the cannot-start hint, disabling doze and
 * refreshing the state fragment so the screen matches the disabled state.
 */
package com.lorrelix.dzzz.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrelix.dzzz.DozeControl;
import com.lorrelix.dzzz.R;

class VpnFailReceiver extends BroadcastReceiver {

    final MainActivity activity;

    VpnFailReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked so that only this broadcast triggers the disable.
        if("com.lorrelix.dzzz.service.VPN_CANNOT_START".equals(intent.getAction())){
            View view = activity.findViewById(R.id.cannot_start_hint);
            view.setVisibility(View.VISIBLE);
            DozeControl.disable(activity.getApplicationContext());
            activity.showStateFragment();
        }
    }
}

/*
 * Lets a tap anywhere on a whitelist row flip that row's ToggleButton, which then fires the row's
 * WhiteListCheckListener.
 */
package com.lorrelix.dzzz.util;

import android.view.View;
import android.widget.ToggleButton;

class ToggleClickListener implements View.OnClickListener {
    final WhiteListAdapter adapter;
    final ToggleButton toggle;

    ToggleClickListener(WhiteListAdapter adapter, ToggleButton button) {
        this.adapter = adapter;
        this.toggle = button;
    }

    @Override
    public void onClick(View view) {
        toggle.toggle();
    }
}

/*
 * Caches one row's views so recycled rows skip findViewById; getView fills the three view fields
 * right after construction.
 */
package com.lorrelix.dzzz.util;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

class WhiteListViewHolder {
    ImageView icon;
    TextView text;
    ToggleButton toggle;
    final WhiteListAdapter adapter;

    WhiteListViewHolder(WhiteListAdapter adapter) {
        this.adapter = adapter;
    }
}

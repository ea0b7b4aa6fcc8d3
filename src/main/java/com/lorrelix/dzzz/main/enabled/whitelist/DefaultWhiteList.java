/*
 * Fixed package names that WhiteListFragment removes from the app list it shows, so none of them
 * can be chosen.
 */
package com.lorrelix.dzzz.main.enabled.whitelist;

import java.util.ArrayList;

final class DefaultWhiteList extends ArrayList {

    DefaultWhiteList() {
        // doze package name at first element;
        add("com.lorrelix.dzzz");
        add("com.yirga.shutapp");
        add("com.android.settings");
        add("com.android.providers.downloads");
        add("com.android.providers.downloads.ui");
    }
}

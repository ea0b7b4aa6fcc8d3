/*
 * Handles the whitelist toggle. Checked shows a new WhiteListFragment as the popup and hides the
 * settings toggle. Unchecked pops the popup and shows the settings toggle again, mirroring the
 * settings toggle listener.
 */
package com.lorrelix.dzzz.main.enabled;

import com.lorrelix.dzzz.main.enabled.whitelist.WhiteListFragment;
import com.lorrelix.dzzz.view.CheckedListener;

class WhitelistToggleListener implements CheckedListener {
    final EnabledFragment enabledFragment;

    WhitelistToggleListener(EnabledFragment fragment) {
        this.enabledFragment = fragment;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        if (checked) {
            enabledFragment.showPopup(new WhiteListFragment());
            enabledFragment.setViewVisible(enabledFragment.settingToggle, false);
        } else {
            enabledFragment.hidePopup();
            enabledFragment.setViewVisible(enabledFragment.settingToggle, true);
        }
    }
}

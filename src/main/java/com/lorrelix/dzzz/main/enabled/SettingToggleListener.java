/*
 * Handles the settings toggle. Checked shows a new SettingFragment as the popup and hides the
 * whitelist toggle. Unchecked pops the popup and shows the whitelist toggle again.
 */
package com.lorrelix.dzzz.main.enabled;

import com.lorrelix.dzzz.view.CheckedListener;

class SettingToggleListener implements CheckedListener {
    final EnabledFragment enabledFragment;

    SettingToggleListener(EnabledFragment fragment) {
        this.enabledFragment = fragment;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        if (checked) {
            enabledFragment.showPopup(enabledFragment.createSettingFragment());
            enabledFragment.setViewVisible(enabledFragment.whitelistToggle, false);
        } else {
            enabledFragment.hidePopup();
            enabledFragment.setViewVisible(enabledFragment.whitelistToggle, true);
        }
    }
}

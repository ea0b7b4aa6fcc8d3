/*
 * EnabledFragment variant that adds a one-time guide next to the whitelist button. Each resume
 * reads a stored flag: the first time the flag is unset, the guide is shown and the flag is saved,
 * so later resumes hide it. Opening the whitelist popup also hides the guide.
 */
package com.lorrelix.dzzz.main.enabled;

import android.app.Fragment;
import android.view.View;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.enabled.whitelist.WhiteListFragment;
import com.lorrelix.dzzz.util.SettingStore;

public class WhitelistFragment extends EnabledFragment {
    private void hideWhitelistGuide() {
        // getView is non-null here because the toggle that triggers showPopup lives in this
        // fragment's view.
        getView().findViewById(R.id.whitelist_btn_guide).setVisibility(View.INVISIBLE);
    }

    private void updateWhitelistGuide() {
        // Defaults to false when the key was never saved, as on first launch, which selects the
        // show branch.
        boolean enableBefore = SettingStore.loadLocalBoolean(
                getActivity().getApplicationContext(), "enableBefore", false);

        if (!enableBefore) {
            getView().findViewById(R.id.whitelist_btn_guide).setVisibility(View.VISIBLE);
            // Saved right away, so the guide appears at most once even if the user never opens the
            // whitelist.
            SettingStore.saveLocalBoolean(getActivity().getApplicationContext(), "enableBefore", true);
        } else {
            getView().findViewById(R.id.whitelist_btn_guide).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void showPopup(Fragment fragment) {
        super.showPopup(fragment);

        // Runs after the popup transaction is committed. Opening the settings popup leaves the
        // guide as it is.
        if (fragment.getClass().equals(WhiteListFragment.class)) {
            hideWhitelistGuide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWhitelistGuide();
    }
}

/*
 * Implemented by the fragment that opens popups. SettingFragment finds it by tag and calls it from
 * onDestroy.
 */
package com.lorrelix.dzzz.main.enabled;

import android.app.Fragment;

public interface SubFragmentExitListener {
    void onSubFragmentExit(Fragment fragment);
}

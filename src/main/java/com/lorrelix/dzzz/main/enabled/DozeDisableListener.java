/*
 * Passed to the disable-Doze confirmation dialog. OK logs the click and has EnabledFragment
 * forward the request to its host activity. Cancel does nothing.
 */
package com.lorrelix.dzzz.main.enabled;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.view.DialogListener;

/** {@link DozeDisableListener} encapsulates the handling of request to disable Doze. */
class DozeDisableListener implements DialogListener {
    final EnabledFragment enabledFragment;

    DozeDisableListener(EnabledFragment enabledFragment) {
        this.enabledFragment = enabledFragment;
    }

    @Override
    public void onOk() {
        DozeLog.info("FragmentEnabled", "click disable doze");
        enabledFragment.notifyDisableRequested();
    }

    @Override
    public void onCancel() {
    }
}

/*
 * Handles clicks on the dialog's cancel view: dismisses the dialog, then calls onCancel if a
 * listener is set.
 */
package com.lorrelix.dzzz.view;

import android.view.View;

class CancelListener implements View.OnClickListener{
    final ConfirmDialog dialog;

    CancelListener(ConfirmDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v){
        dialog.dismiss();
        if(dialog.listener != null) dialog.listener.onCancel();
    }
}

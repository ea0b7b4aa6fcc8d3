/*
 * Handles clicks on the dialog's OK view: dismisses the dialog, then calls onOk if a listener is
 * set.
 */
package com.lorrelix.dzzz.view;

import android.view.View;

class OkListener implements View.OnClickListener{

    final ConfirmDialog dialog;

    OkListener(ConfirmDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v){
        dialog.dismiss();
        if(dialog.listener != null) dialog.listener.onOk();
    }
}

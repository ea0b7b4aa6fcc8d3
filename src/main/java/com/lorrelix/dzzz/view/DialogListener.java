/*
 * Told which ConfirmDialog button was pressed, after the dialog is dismissed.
 */
package com.lorrelix.dzzz.view;

public interface DialogListener{
    void onOk();

    void onCancel();
}

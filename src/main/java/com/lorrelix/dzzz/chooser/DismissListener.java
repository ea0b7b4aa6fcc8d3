/*
 * Dialog button listener that only dismisses the dialog, used for the Quit button of the feedback
 * prompt.
 */
package com.lorrelix.dzzz.chooser;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Positive-button listener for the feedback prompt that starts the device feedback email through
 * EmailHelper and then dismisses the prompt.
 */
package com.lorrelix.dzzz.chooser;

import android.app.Activity;
import android.content.DialogInterface;

final class SendFeedbackListener implements DialogInterface.OnClickListener {
    final Activity activity;

    SendFeedbackListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        EmailHelper.sendFeedback(activity);
        dialog.dismiss();
    }
}

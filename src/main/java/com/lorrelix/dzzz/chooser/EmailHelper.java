/*
 * Sends email from an activity: sendEmail builds an ACTION_SEND intent from a FeedbackContent and
 * either starts the only mail app directly or opens ChooserDialog over all matching apps.
 * sendFeedback feeds it DeviceFeedbackContent, and showFeedbackDialog asks first, with Yes leading
 * to sendFeedback through SendFeedbackListener and Quit only dismissing.
 */
package com.lorrelix.dzzz.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.NoopLog;

import java.util.Collections;
import java.util.List;

public class EmailHelper
{
	public static void sendFeedback(Activity activity) {
		DozeLog.debug("EmailHelper", "sendFeedBackEmail");
		sendEmail(activity, new DeviceFeedbackContent(activity));
	}

	public static void sendEmail(Activity activity, FeedbackContent content) {
		String address = content.getRecipient();
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, content.getSubject());
		emailIntent.putExtra(Intent.EXTRA_TEXT, content.getBody());
		// The stream extra is added only for a non-null attachment URI.
		if (content.getAttachment() != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, content.getAttachment());
		}
		emailIntent.setType("text/plain");
		PackageManager packageManager = activity.getPackageManager();
		// Mail apps are found with an ACTION_SENDTO mailto query, while the intent actually sent
		// is ACTION_SEND with type text/plain.
		Intent emailQueryIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));

		List launchables = packageManager.queryIntentActivities(emailQueryIntent, 0);
		NoopLog.warn("EmailHelper", "launchables: " + launchables.size());

		// Exactly one mail app is started directly with an explicit component; zero or several go
		// to the chooser.
		if (launchables.size() == 1) {
			ActivityInfo info = ((ResolveInfo)launchables.get(0)).activityInfo;
			ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
			emailIntent.setComponent(name);
			activity.startActivity(emailIntent);
		} else {
			// Sorting by display name fixes the tile order, which also decides which apps stay
			// behind the placeholder when there are more than six.
			Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(packageManager));
			ChooserDialog chooser = new ChooserDialog(activity, emailIntent, launchables, activity.getString(R.string.emailChooserTitle));
			chooser.show();
		}
	}
	public static void showFeedbackDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.feedbackEmailMessage));
		builder.setNegativeButton("Quit",  new DismissListener());
		builder.setPositiveButton("Yes", new SendFeedbackListener(activity));
		AlertDialog dialog = builder.create();
		// The prompt closes only through its buttons or the back key, not by touching outside.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setInverseBackgroundForced(true);
		dialog.show();
	}
}

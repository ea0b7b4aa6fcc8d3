/*
 * Builds the device feedback email: a fixed recipient, a subject carrying the app version, a body
 * with the feedback wording followed by device, OS, app id, version, language, root and ROM
 * details, and an optional zip of collected logs as attachment. EmailHelper reads these through
 * the FeedbackContent interface when sending feedback.
 */
package com.lorrelix.dzzz.chooser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.LogCollectService;
import com.lorrelix.dzzz.report.GuidHelper;
import com.lorrelix.dzzz.util.RomDetector;
import com.lorrelix.dzzz.util.RootUtil;

import java.io.File;

public class DeviceFeedbackContent implements FeedbackContent {

    final Context context;

    public DeviceFeedbackContent(Context context) {
        this.context = context;
    }

    /**
     * Produces versionName and versionCode joined by a dot, so versionName "1.2" with versionCode
     * 34 gives "1.2.34". A null context yields a single space, and a missing package yields an
     * empty string after the stack trace is printed.
     */
    private String buildVersionString() {
        if (context == null) {
            return " ";
        }
        StringBuilder builder = new StringBuilder();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            builder.append(info.versionName);
            builder.append(".");
            builder.append(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    @Override
    public String getRecipient() {
        // Returns a fixed support address used both as EXTRA_EMAIL and in the mailto query.
        return "support@feedback.example";
    }

    @Override
    public String getSubject() {
        // With version "1.2.34" this yields "doze Version 1.2.34 Feedback".
        StringBuilder builder = new StringBuilder().append("doze ");
        builder.append("Version ").append(buildVersionString()).append(" Feedback");
        return builder.toString();
    }

    @Override
    public String getBody() {
        if (context == null)
            return " ";

        StringBuilder builder = new StringBuilder();
        // Wording and split line come from string resources and are followed by one "Label: value"
        // line per device fact.
        builder.append(context.getString(R.string.FeedbackWording));
        builder.append(context.getString(R.string.FeedbackSplitline));

        builder.append("Device: ").append(Build.DEVICE).append("\n");
        builder.append("Model: ").append(Build.MODEL).append("\n");
        builder.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        // Includes the app id from GuidHelper.getOrCreateGuid so the report can be tied to this
        // install.
        builder.append("App Id: ").append(GuidHelper.getOrCreateGuid(context)).append("\n");
        builder.append("App Version: ").append(buildVersionString()).append("\n");
        builder.append("Language: ").append(context.getResources().getConfiguration().locale.getLanguage()).append("\n");
        builder.append("isRoot: ").append(RootUtil.isRooted(context)).append("\n");
        builder.append("Rom: ").append(RomDetector.getRomName(context)).append("\n");
        return builder.toString();
    }

    @Override
    public Uri getAttachment() {
        // The zip is produced by LogCollectService on each call; a null file means the email goes
        // without attachment.
        File file = LogCollectService.createZipArchive(context);
        if (file != null) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

}

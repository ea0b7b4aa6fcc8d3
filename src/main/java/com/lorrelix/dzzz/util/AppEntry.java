/*
 * Wraps an installed package together with the single section letter used to group it
 * alphabetically. The constructor looks up the app's visible label through the PackageManager and
 * reduces it to one uppercase A to Z letter, or "#" for anything else; the letter is computed once
 * and only read back afterward.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class AppEntry {

    private final PackageManager packageManager;
    private final Context context;
    PackageInfo packageInfo;
    String label;

    public AppEntry(Context context, PackageInfo info) {
        super();
        this.context = context;
        packageManager = context.getPackageManager();
        packageInfo = info;
        // computeSectionLetter reads context and packageManager, so both must be assigned before
        // this call.
        label = computeSectionLetter(packageInfo);
    }

    private String computeSectionLetter(PackageInfo info) {
        String letter = "#";

        if (null != context && null != info) {
            String appLabel;
            try {
                appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.packageName, 0))
                        .toString();
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appLabel = "#";
            }

            if (null == appLabel) {
                appLabel = "#";
            }

            try {
                // Example: label "camera" gives "C"; "éclair" upper-cases to "É", fails the [A-Z]
                // test below and becomes "#"; an empty label throws here and leaves letter as "#".
                letter = appLabel.substring(0, 1).toUpperCase(Locale.US);
            } catch (IndexOutOfBoundsException ignored) {
            }

            if (!letter.matches("[A-Z]")) {
                letter = "#";
            }
        }

        return letter;
    }

    public String getLabel() {
        return label;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }
}

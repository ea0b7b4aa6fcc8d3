/*
 * Persists the whitelist as a Java-serialized HashSet of package names in a private app file named
 * "whitelist". Loading falls back to an empty set on any read or cast failure, then adds this app
 * and a few fixed packages, so the returned list always contains them. Saving removes duplicates
 * through a HashSet, writes it, and broadcasts a whitelist-changed intent.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class WhiteListStore {
    public static ArrayList loadWhitelist(Context context) {
        HashSet res = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("whitelist");
            ois = new ObjectInputStream(fis);
            try {
                // The inner catch covers a corrupt file or a stored object that is not a HashSet;
                // the outer one covers openFileInput failing when no file exists yet.
                res = (HashSet) ois.readObject();
            } catch (Exception ignored) {
                res = new HashSet();
            }

        } catch (Exception e) {
            res = new HashSet();
        } finally {
            try {
                if (fis != null) fis.close();
                if (ois != null) ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        res.add(context.getPackageName());
        res.add("com.yirga.shutapp");
        res.add("com.android.settings");
        res.add("com.android.providers.downloads");
        res.add("com.android.providers.downloads.ui");

        // Copied into an ArrayList, so the order follows HashSet iteration and is not stable
        // between loads.
        return new ArrayList(res);
    }

    public static void saveWhitelist(Context context, ArrayList whitelist) {
        FileOutputStream ofs = null;
        ObjectOutputStream oos = null;

        NoopLog.warn("whitelist", "save whitelist: " + whitelist);

        HashSet hashSet = new HashSet();
        hashSet.addAll(whitelist);

        try {
            ofs = context.openFileOutput("whitelist", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(ofs);
            oos.writeObject(hashSet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ofs != null) ofs.close();
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent("com.lorrelix.dzzz.main.whitelistchanged");
        // Sent after the streams close, whether or not the write succeeded.
        context.sendBroadcast(intent);
    }
}

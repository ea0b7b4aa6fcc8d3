/*
 * Loads the app list for InstallListLoader on a background thread and hands it to the callbacks
 * waiting for it. doInBackground fills the loader's installList; onPostExecute then runs on the
 * main thread, sets state 2, calls each registered callback with that list and empties the
 * loader's callbacks, so each one is notified once.
 */
package com.lorrelix.dzzz.main.enabled.whitelist;

import android.os.AsyncTask;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.util.MainHelper;
import com.lorrelix.dzzz.util.NetworkAppHelper;

import java.util.ArrayList;
import java.util.List;

class LoadInstallListTask extends AsyncTask<Void, Void, Boolean> {

    final InstallListLoader loader;

    LoadInstallListTask(InstallListLoader loader) {
        this.loader = loader;
    }

    /**
     * Runs off the main thread. It fills loader.installList with MainHelper.sortByLabel applied to
     * the apps that NetworkAppHelper returns.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        loader.state = 1;
        List userAppList = NetworkAppHelper.getInternetApps(loader.appContext);
        loader.installList =  MainHelper.sortByLabel(loader.appContext, userAppList);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        NoopLog.warn("InstallListLoader", "load list finish() ");
        loader.state = 2;

        if (loader.callbacks != null) {
            for (PackageListCallback callback : (ArrayList<PackageListCallback>) loader.callbacks) {
                callback.onListLoaded(loader.installList);
            }
        }

        // The callbacks are cleared after the loop rather than inside it, because removing entries
        // while iterating would throw ConcurrentModificationException.
        loader.callbacks.removeAll(loader.callbacks);
        NoopLog.warn("InstallListLoader", "onPostExecute(). mCallbacks: " + loader.callbacks.size());
    }
}

package com.lorrelix.dzzz.main.enabled.whitelist;

import android.content.Context;

import com.lorrelix.dzzz.log.NoopLog;

import java.util.ArrayList;
import java.util.List;

/***
 *     userApp list load facade
 *     userApp list is used by white list
 */
public class InstallListLoader {

    final Context appContext;

    List installList;

    ArrayList callbacks;

    private static InstallListLoader instance = null;

    /**
     * 0 means no load has started, 1 means a load is running, and 2 means it has finished. load()
     * starts a task only from 0, so a call made during a running load only queues its callback.
     */
    int state = 0;


    private InstallListLoader(Context appContext) {
        this.appContext = appContext;
        callbacks = new ArrayList<>();
    }

    /**
     * Only the context from the first call is kept. Later calls return the same instance whatever
     * context they pass.
     */
    public static InstallListLoader getInstance(Context context) {

        if (instance == null) {

            synchronized (InstallListLoader.class) {
                if (instance == null) {
                    instance = new InstallListLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Drops the list and the waiting callbacks and returns to state 0, so the next load() reads
     * the list again.
     */
    public void recycle() {
        NoopLog.warn("InstallListLoader", "recycle()");
        callbacks.removeAll(callbacks);
        installList = null;
        state = 0;
    }

    public void load(PackageListCallback callback) {
        NoopLog.warn("InstallListLoader", "load(), callback: " + callback + " mInstallList: " + installList + " state: " + state);

        // While the list is null, callbacks wait in the queue until LoadInstallListTask finishes.
        // Once the list exists, the callback is called at once on the caller's thread.
        if (installList == null) {

            if (state == 0) {
                // Marked running at once, so a second call before the task runs starts no other.
                state = 1;
                new LoadInstallListTask(this).execute();
            }

            if (callback != null) {
                // register awaiting callbacks to notify when load finish,
                callbacks.add(callback);
            }
        }
        else {
            // already have the list, return it.
            if (callback != null) {
                callback.onListLoaded(installList);
            }
        }
        NoopLog.warn("InstallListLoader", "onPostExecute(), mCallbacks: " + callbacks.size());
    }

    public void unregister(PackageListCallback callback) {
        callbacks.remove(callback);
    }
}

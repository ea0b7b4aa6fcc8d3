/*
 * Runs logcat as a child process and has LogCollectThread copy matching lines into a ring of three
 * log files in the external cache directory, which createZipArchive can later pack into one zip.
 * Collection starts from onBind or a START=true intent and ends when stopCollect clears the shared
 * collecting flag, which the reader thread checks between lines. A line is kept if it contains any
 * filter substring: Doze_ and fatal_error from onCreate, plus package names added or removed
 * through the binder.
 */
package com.lorrelix.dzzz.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.lorrelix.dzzz.LogCollectStub;
import com.lorrelix.dzzz.report.GuidHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollectService extends Service {
    /**
     * Number of rotating log slots; slot indexes wrap modulo this value.
     */
    private int MAX_COUNT = 3;
    Process logcatProcess;
    private List<String> filters = new ArrayList<>();
    File currentLogFile;
    boolean collecting = false;
    private int fileIndex = 0;
    private int pid;
    private SimpleDateFormat dateFormat;
    /**
     * Running total kept by LogCollectThread to decide when the current file is full;
     * rotateLogFile resets it to zero.
     */
    long bytesWritten = 0;

    /**
     * Starts logcat through sh -c; the returned process's standard output is the stream
     * LogCollectThread reads.
     */
    public static Process startLogcat() throws IOException {
        String logCmd = "logcat";
        NoopLog.warn(TAG, "logcat cmd: " + logCmd);
        final String[] CMD_EXEC = {"sh", "-c", logCmd};
        return Runtime.getRuntime().exec(CMD_EXEC);
    }

    /**
     * Copies slots 0 to 2 into one zip in order, each entry named by its full file path. The first
     * slot that cannot be opened or read ends the loop; finally still closes the archive, and the
     * file is returned holding the entries written so far. Only failure to create the zip itself
     * yields null.
     */
    public static File createZipArchive(Context context) {
        File zipfile = new File(getZipFileName(context));
        final int BUFFER = 512;
        FileOutputStream dest;
        try {
            dest = new FileOutputStream(zipfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        FileInputStream fi;
        try {
            int MAX_COUNT = 3;
            for (int i = 0; i < MAX_COUNT; i++) {
                String logFileName = getLogFileName(context, i);
                fi = new FileInputStream(logFileName);
                byte data[] = new byte[BUFFER];
                ZipEntry entry = new ZipEntry(logFileName);
                out.putNextEntry(entry);
                int count;
                while ((count = fi.read(data)) != -1) {
                    out.write(data, 0, count);
                }
                out.closeEntry();
                fi.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
                return zipfile;
        }

    public static String getLogFileName(Context context, int index){
        // String.valueOf turns a null cache directory into the text null instead of throwing.
        String cacheDir = String.valueOf(context.getExternalCacheDir());
        return cacheDir + "/" + GuidHelper.getOrCreateGuid(context) + "_" + index + ".log";
    }
    public static String getZipFileName(Context context){
        if (context == null) {
            return null;
        }
        String cacheDir = String.valueOf(context.getExternalCacheDir());
        // getVersionName joins name and code, so versionName 1.2 with versionCode 35 gives
        // Doze_v1.2.35_ followed by the GUID and .zip.
        return cacheDir + "/" + "Doze_v"+ getVersionName(context) + "_" + GuidHelper.getOrCreateGuid(context) + ".zip";
    }

    // picks the slot after the most recently written log file
    private String nextLogFile(){
        // Walks slots from 0 while each file exists and is newer than the one before. With slots 0
        // and 1 at times 100 and 200 and slot 2 missing, it returns slot 2; with all three at 100,
        // 200 and 300 it wraps to slot 0, sees 100 <= 300 and returns slot 0, the oldest.
        long oldTimestamp = 0;
        fileIndex = 0;
        String path = getLogFileName(getApplicationContext(), fileIndex);
        while(fileExists(path)){
            long newTimestamp = fileLastModified(path);
            if(newTimestamp <= oldTimestamp){
                break;
            }
            oldTimestamp = newTimestamp;
            fileIndex = (fileIndex +1) % MAX_COUNT;
            path = getLogFileName(getApplicationContext(), fileIndex);
        }
        return path;
    }

    private boolean fileExists(String fileName){
        File file = new File(fileName);
        return file.exists();
    }

    private long fileLastModified(String fileName){
        File file = new File(fileName);
        return file.lastModified();
    }

    private static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName + "." + packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    private static final String TAG = "LogCollectService";

    LogCollectStub binder = new LogServiceBinder(this);

    void addFilter(String filter) {
        DozeLog.debug(TAG, "add filter: " + filter);
        // Duplicates are ignored, so repeated binder calls for one package leave a single entry.
        if (filters != null && !filters.contains(filter))
            filters.add(filter);
        DozeLog.debug(TAG, "current filter: " + filters);
    }

    final String formatTime() {
        return dateFormat.format(new Date());
    }

    public File rotateLogFile() {
        String filename = nextLogFile();
        NoopLog.warn(TAG, "save log to file: " + filename);
        bytesWritten = 0;
        return new File(filename);
    }

    public boolean matchesFilter(String line) {
        for (String filter : filters) {
            if (line.contains(filter))
                return true;
        }
        return false;
    }

    public void removeFilter(String filter) {
        DozeLog.debug(TAG, "remove filter: " + filter);
        if (filters != null && filters.contains(filter))
            filters.remove(filter);
        DozeLog.debug(TAG, "current filter: " + filters);

    }

    public void stopCollect() {
        NoopLog.warn(TAG, "stopCollect");
        // Only clears the flag; the reader thread sees it after its blocking readLine returns, so
        // stopping takes effect at the next logcat line or end of stream.
        collecting = false;
    }

    public void startCollect() {
        NoopLog.warn(TAG, "startCollect");
        // Keeps a second logcat process and reader thread from starting while one is active.
        if (collecting) {
            DozeLog.warn(TAG, "logCollect already running");
            return;
        }
        pid = android.os.Process.myPid();
        try {
            logcatProcess = startLogcat();
        } catch (IOException e) {
            e.printStackTrace();
            DozeLog.debug(TAG, "start logcat failed");
            return;
        }
        // Format and flag are set before the thread starts because the thread calls formatTime and
        // loops on collecting right away.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        collecting = true;
        new LogCollectThread(this).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        NoopLog.warn(TAG, "onBind()");
        startCollect();
        return binder;
    }

    @Override
    public void onCreate() {
        NoopLog.warn(TAG, "onCreate");
        addFilter("Doze_");
        addFilter("fatal_error");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        NoopLog.warn(TAG, "onDestroy");
        super.onDestroy();
        // Ends the whole hosting process after normal teardown, which also ends any running
        // collect thread.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NoopLog.warn(TAG, "onStartCommand");
        boolean isStart = false;
        if (intent != null)
            isStart = intent.getBooleanExtra("START", false);

        if (isStart) {
            startCollect();
        } else {
            stopCollect();
            stopSelf(startId);
        }
        // With START_REDELIVER_INTENT the system restarts the service with the last intent if the
        // process is killed, so a pending start is replayed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NoopLog.warn(TAG, "onUnbind()");
        stopCollect();
        return super.onUnbind(intent);
    }

    public static void startCollectService(Context context) {
        // Both helpers go through onStartCommand; only the START extra differs.
        context.startService(new Intent(context, LogCollectService.class).putExtra("START", true));
    }

    public static void stopCollectService(Context context) {
        context.startService(new Intent(context, LogCollectService.class).putExtra("START", false));
    }
}

/*
 * Tests LogCollectService against the log Robolectric writes, using the service's own static start
 * and stop helpers. Each helper sends an intent, which the test takes from the started-service
 * queue and delivers through a ServiceController. Every test tags its lines with a random id, so
 * lines left in the shared log by other tests cannot match. Because collection runs on a
 * background thread, waitFor polls the slot file. The tests cover filtering, the binder calls that
 * add and remove packages, the choice of slot file, the end of logcat, stopping, and zipping.
 */
package com.lorrelix.dzzz.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** LogCollectService reads the logcat stand-in, which follows the log Robolectric writes (robolectric.logging). */
@RunWith(RobolectricTestRunner.class)
public class LogCollectServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh id per test instance keeps its lines apart from every other run's lines in the same
     * log.
     */
    private final String id = UUID.randomUUID().toString();

    /** onDestroy kills its process, so the collector must not share the app's (only recorded here). */
    @Test
    public void keepsFilteredLinesStopsAndZips() throws Exception {
        // The service must be declared with a process name different from the app's.
        assertNotEquals(app.getApplicationInfo().processName, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, LogCollectService.class), 0).processName);
        String slot0 = LogCollectService.getLogFileName(app, 0);
        // The collector stamps lines in the zone it starts in: one where it is now 18:00-18:59.
        TimeZone zone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts the default zone so local time at start is 18:xx. With a UTC hour of 5 the offset
        // is 18 − 5 = 13, giving "GMT+13:00"; with hour 20 it gives "GMT-02:00". %+03d always
        // writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 18 - hour)));
        ServiceController<LogCollectService> controller = start();
        // The zone is restored right after start, so only what the collector set up at start uses
        // the shifted zone.
        TimeZone.setDefault(zone);
        IBinder binder = controller.get().onBind(null);
        // Code 1 adds the package to the kept names, which keeps the Mail line below; code 2 later
        // removes it.
        transact(binder, 1, "com.example.mail");
        // Of these four lines, only the plain info line from another tag must be dropped. The
        // warning with fatal_error, the line naming the added package and the Doze_Test line are
        // kept.
        Log.i("Other", "dropped " + id);
        Log.w("Other", "fatal_error " + id);
        Log.i("Mail", "com.example.mail " + id);
        Log.i("Doze_Test", "kept " + id);
        String text = waitFor(slot0, "I/Doze_Test: kept " + id);
        // The stamp must be a date followed by an hour from 13 to 29, the range of the pattern,
        // around the 18 that the shifted zone gives.
        assertTrue(text, Pattern.compile("\\d{4}-\\d\\d-\\d\\d (1[3-9]|2\\d):\\d\\d:\\d\\d I/Doze_Test: kept " + id)
                .matcher(text).find());
        assertTrue(text.contains("W/Other: fatal_error " + id));
        assertTrue(text.contains("I/Mail: com.example.mail " + id));
        assertFalse(text.contains("dropped " + id));
        transact(binder, 2, "com.example.mail");
        Log.i("Mail", "com.example.mail removed " + id);
        Log.i("Doze_Test", "marker " + id);
        // The marker, written after the removal, is awaited; the line before it must be missing,
        // which shows code 2 took effect.
        assertFalse(waitFor(slot0, "marker " + id).contains("removed " + id));
        stop(controller);

        try (ZipFile zip = new ZipFile(LogCollectService.createZipArchive(app))) {
            // Only slot 0 exists in this test, so the archive has exactly one entry, named by that
            // file's path.
            assertEquals(1, zip.size());
            String zipped = new String(zip.getInputStream(zip.getEntry(slot0)).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(zipped.contains("I/Doze_Test: kept " + id));
        }
    }

    @Test
    public void writesToTheSlotAfterTheNewestFile() throws Exception {
        long now = System.currentTimeMillis();
        long[] ages = {30000, 10000, 20000};
        for (int i = 0; i < 3; i++) {
            File f = new File(LogCollectService.getLogFileName(app, i));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("old" + i + "\n").getBytes());
            f.setLastModified(now - ages[i]);
        }
        ServiceController<LogCollectService> controller = start();
        Log.i("Doze_Test", "slot " + id);
        assertFalse(waitFor(LogCollectService.getLogFileName(app, 2), "slot " + id).contains("old2"));
        assertEquals("old0\n", read(LogCollectService.getLogFileName(app, 0)));
        assertEquals("old1\n", read(LogCollectService.getLogFileName(app, 1)));
        stop(controller);
    }

    /** logcat ending ends collection, so that the next START runs it again. */
    @Test
    public void endOfLogcatEndsCollectionUntilTheNextStart() throws Exception {
        ServiceController<LogCollectService> controller = start();
        Process logcat = controller.get().logcatProcess;
        logcat.toHandle().destroy(); // logcat exits: its output ends, its stream stays open
        assertTrue(logcat.waitFor(10, TimeUnit.SECONDS));
        // Polls up to 100 × 50 ms = 5 s for the service to notice the end of the output and clear
        // collecting.
        for (int i = 0; i < 100 && controller.get().collecting; i++) {
            Thread.sleep(50);
        }
        assertFalse(controller.get().collecting);
        LogCollectService.startCollectService(app);
        // A new START, delivered with start id 3, must launch a fresh logcat process.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(controller.get().logcatProcess.isAlive());
        stop(controller);
    }

    /** The file names hold the app id (GuidHelper), so the tests take them before the service does. */
    private ServiceController<LogCollectService> start() {
        LogCollectService.startCollectService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service from the queued intent and runs it with start id 1.
        return Robolectric.buildService(LogCollectService.class, intent).create().startCommand(0, 1);
    }

    /** START false ends collection after the next log line; the logcat process is then destroyed. */
    private void stop(ServiceController<LogCollectService> controller) throws Exception {
        // The process is captured before the stop so the test can wait for that same process to
        // exit.
        Process logcat = controller.get().logcatProcess;
        LogCollectService.stopCollectService(app);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The stop request makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The first line wakes the reading loop, which then ends, so the second line must not
        // appear in any of the three slots.
        Log.i("Doze_Test", "after stop " + id);
        Log.i("Doze_Test", "after stop again " + id);
        assertTrue(logcat.waitFor(10, TimeUnit.SECONDS));
        for (int i = 0; i < 3; i++) {
            assertFalse(read(LogCollectService.getLogFileName(app, i)).contains("after stop again " + id));
        }
    }

    /**
     * Writes the same token and argument layout the collector's binder reads. transact returns
     * true only if the code was handled, and readException rethrows any failure written into the
     * reply.
     */
    private static void transact(IBinder binder, int code, String pkg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.lorrelix.dzzz.ILogCollect");
        data.writeString(pkg);
        assertTrue(binder.transact(code, data, reply, 0));
        reply.readException();
    }

    /**
     * Polls up to 200 × 50 ms = 10 s, then fails with the file name and the missing line in the
     * message.
     */
    private static String waitFor(String file, String line) throws Exception {
        for (int i = 0; i < 200 && !read(file).contains(line); i++) {
            Thread.sleep(50);
        }
        String text = read(file);
        assertTrue(file + " lacks " + line, text.contains(line));
        return text;
    }

    private static String read(String file) throws Exception {
        File f = new File(file);
        // A missing file reads as an empty string, so polling can start before the service has
        // created it.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}

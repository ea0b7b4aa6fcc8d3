/*
 * Tests that DozeService reports doze_serviceAlive once when created and again on screen-on, but
 * only after six hours have passed since the last report. The reporter is reached through the
 * service's private field. Its lastReportTime is moved back to fake the passing of time, screen-on
 * is broadcast, and the main looper is idled. The running total of BeaconStub alive events is then
 * counted.
 */
package com.lorrelix.dzzz.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AliveReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The count is cumulative over the whole log, not just since the previous check.
     */
    private int aliveReports() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeaconStub")) {
            if (item.msg.equals("event doze_serviceAlive")) n++;
        }
        return n;
    }

    /** Moves the last report back by the given time, as if that much had passed (the clock is the real one). */
    private int screenOnAfter(Object reporter, long ago) throws Exception {
        Field last = AliveReporter.class.getDeclaredField("lastReportTime");
        last.setAccessible(true);
        // A zero offset leaves the last report time unchanged.
        if (ago > 0) last.setLong(reporter, System.currentTimeMillis() - ago);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers the broadcast to the registered receiver before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return aliveReports();
    }

    @Test
    public void aliveIsReportedOnStartAndScreenOnAtMostOncePerSixHours() throws Exception {
        ServiceController<DozeService> controller = Robolectric.buildService(DozeService.class,
                new Intent(app, DozeService.class).putExtra("start", 0)).create();
        // Creating the service reports once.
        assertEquals(1, aliveReports());

        Field field = DozeService.class.getDeclaredField("aliveReporter");
        field.setAccessible(true);
        Object reporter = field.get(controller.get());
        long sixHours = 6 * 3600000L;
        // Screen-on right after the start report adds nothing.
        assertEquals(1, screenOnAfter(reporter, 0));
        // One minute short of six hours still adds nothing.
        assertEquals(1, screenOnAfter(reporter, sixHours - 60000));
        // Just over six hours adds a second report.
        assertEquals(2, screenOnAfter(reporter, sixHours + 1000));

        controller.destroy();
        // After destroy, screen-on adds no report even with the time moved back.
        assertEquals(2, screenOnAfter(reporter, sixHours + 1000));
    }
}

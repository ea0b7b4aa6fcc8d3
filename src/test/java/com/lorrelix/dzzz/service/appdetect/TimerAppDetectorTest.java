/*
 * Checks usage-event foreground detection without a running timer: events go into Robolectric's
 * UsageStatsManager, and CurrentAppDetectTask.run() is called by hand, each call standing for one
 * tick.
 */
package com.lorrelix.dzzz.service.appdetect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerAppDetectorTest {

    // One tick of the 3 s timer: reported only when the newest event brings a new app to front
    @Test
    public void tickReportsOnlyANewForegroundApp() {
        Context context = RuntimeEnvironment.getApplication();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        TimerAppDetector detector = new TimerAppDetector(context);
        List<List<String>> reports = new ArrayList<>();
        // Each report is a list of package names, appended here in order.
        detector.callback = reports::add;
        CurrentAppDetectTask tick = new CurrentAppDetectTask(detector);
        long now = System.currentTimeMillis();

        // With no events, nothing is reported.
        tick.run(); // no usage events
        shadowOf(usm).addEvent("com.example.mail", now - 300, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick.run();
        // The second tick sees mail still in front and reports nothing.
        tick.run();
        shadowOf(usm).addEvent("com.example.mail", now - 200, UsageEvents.Event.MOVE_TO_BACKGROUND);
        tick.run(); // nothing in front: the last app stays the baseline
        shadowOf(usm).addEvent("com.example.mail", now - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Mail comes back to the front but is still the baseline, so there is no report.
        tick.run();
        shadowOf(usm).addEvent("com.example.maps", now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick.run();
        // Six ticks give two reports: mail at the second tick and maps at the last.
        assertEquals(Arrays.asList(Arrays.asList("com.example.mail"), Arrays.asList("com.example.maps")), reports);
    }
}

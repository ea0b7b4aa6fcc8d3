/*
 * Robolectric tests of the hidden debug switch on MainActivity: clicks on the title view turn
 * debug mode on and off, and the mode is stored, so a later launch shows the hint and asks for log
 * collection. Each test launches the activity from a launcher intent and taps the title. It then
 * checks the hint's visibility and DebugMode.isDebugMode. Log collection is measured by counting
 * LogCollectService start requests drained from the shadow application's started-service queue.
 */
package com.lorrelix.dzzz.main.disabled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.LogCollectService;
import com.lorrelix.dzzz.main.DebugMode;
import com.lorrelix.dzzz.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fiveTapsOnTheTitleToggleDebugModeWhichCollectsLogs() {
        MainActivity activity = launch();
        // collectStarts empties the queue, so each later count covers only the requests sent since
        // this call.
        assertEquals(0, collectStarts());
        tap(activity, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug_hint).getVisibility());
        assertTrue(DebugMode.isDebugMode(app));

        // A fresh launch finds the stored flag, so the hint shows again and exactly one collect
        // request goes out.
        MainActivity again = launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.debug_hint).getVisibility());
        assertEquals(1, collectStarts());
        // Clicking the main button must not send a second collect request.
        again.findViewById(R.id.button).performClick();
        assertEquals(1, collectStarts());

        // Five more taps on the new activity turn the mode back off.
        tap(again, 5);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.debug_hint).getVisibility());
        assertFalse(DebugMode.isDebugMode(app));
    }

    @Test
    public void aGapOverTwoSecondsStartsTheCountAgain() throws InterruptedException {
        MainActivity activity = launch();
        tap(activity, 4);
        Thread.sleep(2100); // DebugToggleListener reads the host's System.currentTimeMillis
        // These four taps count from one again, so the four before the pause never join them.
        tap(activity, 4);
        assertFalse(DebugMode.isDebugMode(app));
        // This is the fifth tap since the pause, and it completes the run.
        tap(activity, 1);
        assertTrue(DebugMode.isDebugMode(app));
    }

    private MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorrelix.dzzz", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void tap(MainActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.doze_title).performClick();
        }
    }

    /** Counts the LogCollectService START true requests sent since the last call. */
    private int collectStarts() {
        int count = 0;
        // getNextStartedService removes each intent it returns, so the loop drains the queue until
        // it yields null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only LogCollectService intents whose START extra is true are counted; intents for
            // other services, or with START false or missing, are dropped.
            if (LogCollectService.class.getName().equals(i.getComponent().getClassName()) && i.getBooleanExtra("START", false)) {
                count++;
            }
        }
        return count;
    }
}

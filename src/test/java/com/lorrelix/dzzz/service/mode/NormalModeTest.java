/*
 * Checks two things normal mode relies on: which toast text a finished doze gets from its length,
 * and that an AlarmTimer can be rescheduled from inside its own callback.
 */
package com.lorrelix.dzzz.service.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.alarm.AlarmTimer;
import com.lorrelix.dzzz.util.alarm.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NormalModeTest {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void dozeToastNamesTheSpanUnlessDisabled() {
        // A created service gives the mode its context for strings and settings.
        DozeService service = Robolectric.setupService(DozeService.class);
        NormalMode mode = new NormalMode(service);
        // Spans on each side of the thresholds: under an hour gives doze_a_while, one hour up to
        // just under four gives doze_some_time, and four hours gives doze_long_time.
        long[] spans = {HOUR - 1, HOUR, 4 * HOUR - 1, 4 * HOUR};
        int[] texts = {R.string.doze_a_while, R.string.doze_some_time, R.string.doze_some_time, R.string.doze_long_time};
        for (int i = 0; i < spans.length; i++) {
            mode.dozeStartTime = 1000L;
            // The span is dozeEndTime minus dozeStartTime; for example, 1000 to 3,601,000 is
            // exactly one hour.
            mode.dozeEndTime = 1000L + spans[i];
            mode.showDozeToast();
            assertEquals(service.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        SettingStore.setBoolean(service, "pref_toast_disable", true);
        mode.showDozeToast();
        // Still four toasts: with pref_toast_disable set, showDozeToast showed nothing.
        assertEquals(spans.length, ShadowToast.shownToastCount());
    }

    /** A callback that schedules the next alarm on its own timer, as a repeating timer does. */
    @Test
    public void alarmScheduledFromItsCallbackFiresAndCancels() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmTimer timer = new AlarmTimer(app);
        // An array, so the anonymous callback can increment it.
        int[] fired = {0};
        timer.schedule(1000, new Callback() {
            @Override
            public void onAlarm() {
                fired[0]++;
                // Reschedules on the same timer while that timer's alarm is firing.
                timer.schedule(1000, this);
            }
        });
        for (int i = 0; i < 2; i++) {
            // Each fire uses up the pending alarm; the second peek finds the alarm the callback
            // set.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idleMainLooper();
        }
        assertEquals(2, fired[0]);
        timer.cancel();
        // cancel removes the alarm set by the second firing, leaving none.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

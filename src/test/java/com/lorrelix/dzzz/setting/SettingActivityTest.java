/*
 * Opens SettingActivity, reaches its PreferenceFragment, taps rows through its ListView, and
 * checks what pausing the activity writes to SettingStore and broadcasts. Changes are applied on
 * pause, not on tap, so the tests tap first and pause afterwards. The full-mode test also takes
 * the activity away and brings it back, as a trip to the usage-access settings screen would.
 */
package com.lorrelix.dzzz.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.enabled.doze.DozePrefs;
import com.lorrelix.dzzz.util.SettingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 7, and the rules of the preference list it shares with the settings popup. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;
    private ActivityController<SettingActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() creates, starts and resumes the activity; idling then runs anything still posted
        // to the main looper, so prefs() can find the fragment.
        controller = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment prefs() {
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.pref_fragment);
    }

    private void tap(String key) {
        // Pending UI work settles first, so the list shows the current preferences.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen screen = prefs().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Clicks row i for preference i, which holds while each preference has one row; a key
            // with no preference clicks nothing.
            if (key.equals(screen.getPreference(i).getKey())) {
                ((ListView) prefs().getView().findViewById(android.R.id.list)).performItemClick(null, i, 0);
            }
        }
    }

    private void setUsageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats app-op for this app's uid and package, which full mode depends on.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void showsThePreferenceListOnItsOwn() {
        PreferenceScreen screen = prefs().getPreferenceScreen();
        // Four preferences, with full mode first and the toast switch last.
        assertEquals(4, screen.getPreferenceCount());
        assertEquals("pref_full_mode", screen.getPreference(0).getKey());
        assertEquals("pref_toast_disable", screen.getPreference(3).getKey());
        assertTrue(prefs().getView().findViewById(android.R.id.list).isShown());
    }

    @Test
    public void pauseAppliesEachKeyChangedAnOddNumberOfTimes() {
        tap("pref_toast_disable");
        tap("pref_charging_free");
        tap("pref_charging_free"); // back where it was: not applied
        tap("pref_full_mode"); // usage access held (the host's default)
        // With full mode switched on, the toast row is disabled.
        assertFalse(prefs().findPreference("pref_toast_disable").isEnabled());

        controller.pause();
        assertTrue(SettingStore.getFlag(app, "pref_full_mode"));
        assertTrue(SettingStore.getFlag(app, "pref_toast_disable"));
        // Toggled twice, the charging key is not written at all, not even with its old value.
        assertFalse(SettingStore.hasKey(app, "pref_charging_free"));
        // Only the engine's settings are broadcast, not the toast one.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The one broadcast is the mode change from pref_full_mode.
        assertEquals("com.lorrelix.dzzz.ACTION_MODE_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void fullModeWaitsForUsageAccessAndIsTurnedOffWhenRefused() {
        // Usage access is refused from the start.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        for (int round = 0; round < 2; round++) {
            tap("pref_full_mode");
            // Turning full mode on without access opens the usage-access settings screen for a
            // result.
            Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.getAction());
            // The host leaves for the settings screen and comes back with the result.
            controller.pause().stop().saveInstanceState(new Bundle());
            // While the user is away, pausing stores full mode as off.
            assertFalse(SettingStore.getFlag(app, "pref_full_mode"));
            if (round == 1) {
                // Only in the second round is access granted before coming back.
                setUsageAccess(AppOpsManager.MODE_ALLOWED);
            }
            controller.restart();
            // The result is RESULT_CANCELED in both rounds, so whether full mode stays on comes
            // from checking the app-op again, not from the result code.
            shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
            controller.resume();
            assertEquals(round == 1, ((SwitchPreference) prefs().findPreference("pref_full_mode")).isChecked());
            assertEquals(round == 1, DozePrefs.isFullModeEnabled(app));
        }
        controller.pause();
        // Because the second round left full mode on, the next pause stores it.
        assertTrue(SettingStore.getFlag(app, "pref_full_mode"));
    }
}

/*
 * Launches MainActivity under Robolectric and checks that the enable flag, VPN consent,
 * DozeService requests and the fragment shown stay in agreement. ShadowVpnService's prepare result
 * decides consent. A non-null intent means consent is asked through an activity for result with
 * request code 11; null means consent is already held. The @After method puts back the asking
 * state for the next test. Reports are counted from BeaconStub log lines, and DozeService requests
 * are read from the started-service queue, where the start extra is 0 for start and 1 for stop.
 */
package com.lorrelix.dzzz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.disabled.DisabledFragment;
import com.lorrelix.dzzz.main.enabled.WhitelistFragment;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.service.InterfaceHandler;
import com.lorrelix.dzzz.util.SettingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetConsent() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    }

    private static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorrelix.dzzz", MainActivity.class.getName());
        // setup() runs create, start and resume, so the activity has already chosen its fragment
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static boolean enabledFlag() {
        return SettingStore.getFlag(RuntimeEnvironment.getApplication(), "dzzz_enable");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(Activity activity, Class<?> fragment) {
        // Fragments are looked up by their simple class name used as the tag.
        return fragment.isInstance(activity.getFragmentManager().findFragmentByTag(fragment.getSimpleName()));
    }

    private static int reported(String event) {
        // Counts exact "event <name>" messages. The log accumulates over the test, so a second
        // launch adds to the same count.
        int count = 0;
        for (LogItem item : ShadowLog.getLogsForTag("BeaconStub")) {
            if (item.msg.equals("event " + event)) count++;
        }
        return count;
    }

    /** The DozeService start (0) or stop (1) the app last asked for, or -1. */
    private static int dozeServiceRequest() {
        // Consumes one queued intent, fails unless it targets DozeService, and returns -1 for an
        // empty queue or a missing extra.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return -1;
        assertEquals(DozeService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("start", -1);
    }

    @Test
    public void startShowsScreenOfStoredFlagAndReportsInstallOnce() {
        MainActivity activity = start();
        assertTrue(shows(activity, DisabledFragment.class));
        // The first launch reports install, start and service-alive once each.
        assertEquals(1, reported("doze_appInstall"));
        assertEquals(1, reported("doze_appStart"));
        assertEquals(1, reported("doze_serviceAlive"));

        ShadowVpnService.setPrepareResult(null);
        SettingStore.setBoolean(activity, "dzzz_enable", true);
        MainActivity again = start();
        assertTrue(shows(again, WhitelistFragment.class));
        // With consent held and the flag stored, the second launch shows the whitelist and asks
        // DozeService to start. Install is not reported again, while appStart now counts 2.
        assertEquals(0, dozeServiceRequest());
        assertEquals(1, reported("doze_appInstall"));
        assertEquals(2, reported("doze_appStart"));
    }

    @Test
    public void storedFlagWithoutConsentIsClearedAndConsentAsked() {
        SettingStore.setBoolean(RuntimeEnvironment.getApplication(), "dzzz_enable", true);
        // Consent is not held here, so a stored true flag is cleared, the disabled screen is shown
        // and consent is requested with code 11.
        MainActivity activity = start();
        assertFalse(enabledFlag());
        assertTrue(shows(activity, DisabledFragment.class));
        assertEquals(11, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void enableButtonTurnsDozeOnAfterConsent() {
        MainActivity activity = start();
        // Without consent, the button only asks for it; the flag stays false until the result
        // arrives.
        activity.findViewById(R.id.button).performClick();
        idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, consent.requestCode);
        assertFalse(enabledFlag());
        assertTrue(shows(activity, DisabledFragment.class));

        // RESULT_OK sets the flag, starts DozeService and switches to the whitelist screen.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(enabledFlag());
        assertEquals(0, dozeServiceRequest());
        assertTrue(shows(activity, WhitelistFragment.class));
    }

    @Test
    public void consentRefusedOrHeldDecidesTheScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.button).performClick();
        idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A refusal changes nothing: the flag stays false, no DozeService request is sent and the
        // disabled screen remains.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(enabledFlag());
        assertEquals(-1, dozeServiceRequest());
        assertTrue(shows(activity, DisabledFragment.class));

        ShadowVpnService.setPrepareResult(null);
        // With consent now held, the click enables doze directly and no consent activity is
        // started.
        activity.findViewById(R.id.button).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(enabledFlag());
        assertEquals(0, dozeServiceRequest());
        assertTrue(shows(activity, WhitelistFragment.class));
    }

    @Test
    public void obscuredTapOnlyShowsCannotClickDialog() {
        MainActivity activity = start();
        View button = activity.findViewById(R.id.button);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // The touch carries FLAG_WINDOW_IS_OBSCURED, marking the app's window as covered by
        // another window. The click that follows only shows the cannot-click dialog and enables
        // nothing.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        button.dispatchTouchEvent(down);
        button.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ok_btn_cannot_click_diag_title),
                ((android.widget.TextView) dialog.findViewById(R.id.diag_title)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(enabledFlag());
        assertTrue(shows(activity, DisabledFragment.class));
    }

    private static MainActivity startEnabled() {
        // Takes away the start request from launch, so later calls to dozeServiceRequest see only
        // new requests.
        ShadowVpnService.setPrepareResult(null);
        SettingStore.setBoolean(RuntimeEnvironment.getApplication(), "dzzz_enable", true);
        MainActivity activity = start();
        dozeServiceRequest();
        return activity;
    }

    @Test
    public void quitButtonTurnsDozeOffOnlyOnOk() {
        MainActivity activity = startEnabled();
        activity.findViewById(R.id.quit_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and leaves doze on, with no DozeService request.
        dialog.findViewById(R.id.diag_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(enabledFlag());
        assertEquals(-1, dozeServiceRequest());
        assertTrue(shows(activity, WhitelistFragment.class));

        activity.findViewById(R.id.quit_button).performClick();
        // OK clears the flag, asks DozeService to stop and shows the disabled screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.diag_ok).performClick();
        idle();
        assertFalse(enabledFlag());
        assertEquals(1, dozeServiceRequest());
        assertTrue(shows(activity, DisabledFragment.class));
    }

    @Test
    public void vpnFailureShowsHintAndTurnsDozeOff() {
        MainActivity activity = startEnabled();
        assertEquals(View.GONE, activity.findViewById(R.id.cannot_start_hint).getVisibility());
        activity.findViewById(R.id.btn_setting).performClick(); // the settings popup is open
        idle();
        // The broadcast that the VPN cannot start shows the hint, clears the flag, stops
        // DozeService and switches screens while the settings popup stays open.
        activity.sendBroadcast(new Intent(InterfaceHandler.ACTION_VPN_CANNOT_START));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cannot_start_hint).getVisibility());
        assertFalse(enabledFlag());
        assertEquals(1, dozeServiceRequest());
        assertTrue(shows(activity, DisabledFragment.class));
        activity.onBackPressed(); // closes the popup left over the disabled screen
        idle();
        // Back removes the popup from the popup layer, leaving it empty.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.popup_layer));
    }

    @Test
    public void vpnFailureWhileInTheBackgroundIsShownOnReturn() {
        startEnabled();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This second instance is paused, has its state saved and is stopped, as on Home; the
        // broadcast then arrives while it is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop(); // Home: its state is saved
        controller.get().sendBroadcast(new Intent(InterfaceHandler.ACTION_VPN_CANNOT_START));
        idle();
        // On return the flag is false and the disabled screen is shown, so the failure received in
        // the background is not lost.
        controller.restart().resume();
        assertFalse(enabledFlag());
        assertTrue(shows(controller.get(), DisabledFragment.class));
    }
}

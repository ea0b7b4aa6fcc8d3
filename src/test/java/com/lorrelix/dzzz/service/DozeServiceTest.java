/*
 * Runs DozeService under Robolectric and checks, through the VPN tunnels the shadow builder
 * records, when doze is on and which apps bypass it. The helpers work together in a set order:
 * startService hands the app's own start intent to one ServiceController kept across calls, screen
 * and send change device state and drain the main looper, fireAlarm runs the next scheduled alarm,
 * and tunnel() reads the builder's static record. setUp clears that record and grants VPN consent,
 * and tearDown stops, destroys and revokes it. Every test must therefore call startService before
 * it ends, or the controller tearDown uses is still null.
 */
package com.lorrelix.dzzz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.accessibility.MyAccessibilityService;
import com.lorrelix.dzzz.main.enabled.doze.ModeBroadcaster;
import com.lorrelix.dzzz.stubs.ShadowVpnServiceBuilder;
import com.lorrelix.dzzz.stubs.ShadowVpnServiceBuilder.Tunnel;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.WhiteListStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DozeServiceTest {

    /**
     * The Robolectric application: broadcasts sent to it reach the service's receivers, and it
     * queues the intents that DozeService.start and stop ask it to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first startService and reused afterwards, so later starts and stops reach the
     * same DozeService instance.
     */
    private ServiceController<DozeService> service;

    @Before
    public void setUp() {
        // The builder's tunnel, count and failing flag are static and outlive a test, so each test
        // begins with no tunnel and a working establish().
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null); // VPN consent held
    }

    @After
    public void tearDown() { // InterfaceHandler is a singleton: leave it torn down
        // Stopping first lets the service run its own stop path before the controller destroys it.
        stopService();
        service.destroy();
        ShadowVpnServiceBuilder.reset();
        // A non-null prepare result means consent is missing, so nothing run after these tests can
        // establish a tunnel.
        ShadowVpnService.setPrepareResult(new Intent());
    }

    private void startService() {
        // getNextStartedService takes the oldest queued intent off the queue, so an intent already
        // delivered is never delivered twice.
        DozeService.start(app);
        Intent start = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(DozeService.class, start).create();
        }
        // Every start goes in as startId 1 and every stop as startId 2, both through the same
        // controller.
        service.withIntent(start).startCommand(0, 1);
    }

    private void stopService() {
        // The stop request also travels as a queued intent, delivered to the existing controller,
        // so startService must have run first.
        DozeService.stop(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private void screen(boolean on) {
        // The interactive flag is set before the broadcast, so code that asks PowerManager while
        // handling it sees the state the broadcast announces.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    private void send(Intent intent) {
        // Receivers run on the main looper, so idling it makes their work finish before the caller
        // asserts.
        app.sendBroadcast(intent);
        idleMainLooper();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void fireAlarm() {
        // Fires only the earliest pending alarm, then drains the looper so that whatever the alarm
        // triggers has also run.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        idleMainLooper();
    }

    private static Tunnel tunnel() {
        // Null until an establish() succeeds after the last reset; after that it stays the latest
        // tunnel, even once that tunnel is closed.
        return ShadowVpnServiceBuilder.getLastEstablished();
    }

    private void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p;
            // addDisallowedApplication looks each name up in the package manager and throws for
            // unknown ones, so every package a tunnel should exempt must be installed here first.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    // Job 11
    @Test
    public void normalModeDozesAMinuteAfterScreenOffUntilScreenOn() {
        startService();
        screen(false);
        screen(true); // before the alarm: cancelled, no tunnel, no toast
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals(0, ShadowToast.shownToastCount());

        screen(false);
        // The scheduled time minus now: an alarm set 60,000 ms after the service read the clock
        // and read here 40 ms later gives 59,960, inside the 55–60 s window the next line accepts.
        long delay = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 55_000 && delay <= 60_000);
        assertNull(tunnel());
        fireAlarm();
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        assertEquals("FilterVpn", tunnel.session);
        // One /32 address and the default IPv4 route, so all IPv4 traffic enters the tunnel.
        assertEquals(Arrays.asList("10.0.0.1/32", "0.0.0.0/0"), Arrays.asList(tunnel.addresses.get(0), tunnel.routes.get(0)));
        // With no whitelist, only the app's own package bypasses the tunnel.
        assertEquals(Arrays.asList(app.getPackageName()), tunnel.disallowed);

        screen(true);
        assertFalse(tunnel.isOpen());
        // A doze this short lasts under an hour, which gives the doze_a_while text (see the span
        // rules in NormalModeTest).
        assertEquals(app.getString(R.string.doze_a_while), ShadowToast.getTextOfLatestToast());

        screen(false);
        fireAlarm();
        // Stopping while dozing closes the open tunnel, and the service calls stopSelf.
        stopService();
        assertFalse(tunnel().isOpen());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        screen(false); // the chain is stopped: no alarm any more
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void screenOffAtStartOpensAtOnceAndRepeatedStartOrStopChangesNothing() {
        screen(false);
        // With the screen already off at start, the tunnel opens at once, without waiting for the
        // alarm.
        startService();
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        startService();
        // A second start keeps the same tunnel instead of building another.
        assertSame(tunnel, tunnel());
        stopService();
        // A second stop on an already stopped service changes nothing.
        stopService();
        assertFalse(tunnel.isOpen());
        startService();
        assertTrue(tunnel().isOpen());
        // Two establish() calls in all, one for the first start and one for the restart; the
        // repeated start added none.
        assertEquals(2, ShadowVpnServiceBuilder.getEstablishCount());
    }

    @Test
    public void failedEstablishWarnsWithConsentAndTurnsDozeOffWithout() {
        // From here every establish() returns null until failing is switched back off.
        ShadowVpnServiceBuilder.setFailing(true);
        screen(false);
        startService();
        assertNull(tunnel());
        assertEquals(app.getString(R.string.reboot_to_work), ShadowToast.getTextOfLatestToast());
        // The cannot-start broadcast must be the newest one sent.
        assertEquals(InterfaceHandler.ACTION_VPN_CANNOT_START,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        screen(true);
        screen(false);
        fireAlarm(); // fails again, a minute after screen off
        screen(true); // no doze to tell of
        assertEquals(app.getString(R.string.reboot_to_work), ShadowToast.getTextOfLatestToast());

        // Now consent is what fails: prepare returns an intent, so establish() returns null by
        // that path instead.
        ShadowVpnServiceBuilder.setFailing(false);
        ShadowVpnService.setPrepareResult(new Intent()); // consent revoked
        // Set beforehand so the test can see the service clear it.
        SettingStore.setBoolean(app, "dzzz_enable", true);
        screen(true);
        screen(false);
        fireAlarm();
        assertNull(tunnel());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification posted, the enable flag cleared, and a started-service intent carrying
        // start=1 queued; peek reads it without removing it.
        assertEquals(1, shadowOf(nm).size());
        assertFalse(SettingStore.getFlag(app, "dzzz_enable"));
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("start", 0));

        // With consent back and establish working, the next alarm opens a tunnel, so the earlier
        // failures left nothing that blocks later attempts.
        ShadowVpnService.setPrepareResult(null); // a later attempt may succeed
        screen(true);
        screen(false);
        fireAlarm();
        assertTrue(tunnel().isOpen());
    }

    // Job 13
    @Test
    public void wifiAndChargingExceptionsStopTheModeWhileTheyHold() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both exceptions on: connected wifi and charging each keep doze off.
        SettingStore.setBoolean(app, "pref_wifi_free", true);
        SettingStore.setBoolean(app, "pref_charging_free", true);
        screen(false);
        for (boolean wifi : new boolean[] {true, false, true}) {
            // The connection state is set before the broadcast, so the service reads it when the
            // broadcast arrives.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
            send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Only the first round starts the service, after wifi is already connected.
            if (service == null) {
                startService();
            }
            // The tunnel must be open exactly when wifi is not connected; the null check covers
            // the first round, where no tunnel has been built yet.
            assertEquals(!wifi, tunnel() != null && tunnel().isOpen());
        }
        // Wifi stays connected from the last round, so from here only the charging exception can
        // keep doze off.
        SettingStore.setBoolean(app, "pref_wifi_free", false);
        new ModeBroadcaster(app).sendWifiSettingChanged(false);
        for (boolean plugged : new boolean[] {false, true, false, true}) {
            // The sticky battery intent goes out first, so a sticky read of the plug state matches
            // the power broadcast that follows.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                    .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                            : BatteryManager.BATTERY_STATUS_DISCHARGING));
            send(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
            assertEquals(!plugged, tunnel().isOpen());
        }
        SettingStore.setBoolean(app, "pref_charging_free", false);
        // With neither exception on, the tunnel opens even though wifi is connected and the
        // charger is plugged in.
        new ModeBroadcaster(app).sendChargingSettingChanged(false);
        idleMainLooper();
        assertTrue(tunnel().isOpen());
    }

    // Job 12: the tunnel stays up and opens for the app in front, told by the accessibility service
    // while it is on (its state broadcast swaps the detector), else read from usage events every 3 s
    @Test
    public void fullModeExemptsTheForegroundApp() throws InterruptedException {
        install("com.example.mail", "com.example.maps");
        SettingStore.setBoolean(app, "pref_full_mode", true);
        startService();
        // Full mode opens a tunnel at start, and the app's own package bypasses it.
        assertTrue(exempted(app.getPackageName()));
        Tunnel first = tunnel();

        // Set before the accessibility service connects, so the state it broadcasts reads as
        // enabled.
        accessibility(1);
        ServiceController<MyAccessibilityService> a11y = Robolectric.buildService(MyAccessibilityService.class).create();
        ReflectionHelpers.callInstanceMethod(a11y.get(), "onServiceConnected"); // the system binding it
        idleMainLooper(); // state -> AccessibilityAppDetector -> register client
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.maps");
        a11y.get().onAccessibilityEvent(event);
        idleMainLooper();
        assertTrue(exempted("com.example.maps"));
        assertFalse(first.isOpen()); // the rebuilt tunnel replaced it

        accessibility(0);
        a11y.destroy(); // state -> TimerAppDetector
        idleMainLooper();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // An event stamped now, kept in the shadow's store, for the usage-event reader to find.
        shadowOf(usm).addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Polls in real time for up to 8 s, draining the looper every 100 ms; the 3 s tick needs
        // real time to pass, and 8 s leaves room for two ticks.
        for (long end = System.currentTimeMillis() + 8000; !exempted("com.example.mail") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idleMainLooper();
        }
        assertTrue(exempted("com.example.mail"));
        // The exemption follows the newest foreground app: maps, in front earlier, is no longer
        // exempted.
        assertFalse(exempted("com.example.maps"));
    }

    private static boolean exempted(String pkg) {
        // Needs a tunnel established since the last reset; before that tunnel() is null.
        return tunnel().isOpen() && tunnel().disallowed.contains(pkg);
    }

    private void accessibility(int on) {
        // Writes both secure settings, the enabled flag and the service list naming this app's
        // accessibility service component.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.lorrelix.dzzz/com.lorrelix.dzzz.accessibility.MyAccessibilityService");
    }

    // Job 14
    @Test
    public void whitelistAndModeChangesReachTheRunningService() {
        install("com.whatsapp", "com.google.android.gms", "com.android.settings");
        startService();
        // The whitelist is saved first, and the broadcast then tells the running service to read
        // it.
        WhiteListStore.saveWhitelist(app, new ArrayList<>(Arrays.asList("com.whatsapp")));
        send(new Intent("com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED"));
        screen(false);
        fireAlarm();
        Tunnel normal = tunnel(); // a messenger brings Play services; packages not installed are left out
        // Compared as sets, so the order and any repeats in the disallowed list do not matter.
        assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), "com.whatsapp",
                "com.google.android.gms", "com.android.settings")), new HashSet<>(normal.disallowed));

        SettingStore.setBoolean(app, "pref_full_mode", true);
        // The mode change reaches the running service at once: the normal tunnel closes and a new
        // one replaces it.
        new ModeBroadcaster(app).sendModeChanged(true);
        idleMainLooper();
        assertFalse(normal.isOpen());
        assertNotSame(normal, tunnel());
        screen(true); // full mode keeps the tunnel up with the screen on
        assertTrue(tunnel().isOpen());
        // The whitelist still applies in full mode.
        assertTrue(tunnel().disallowed.contains("com.whatsapp"));
    }
}

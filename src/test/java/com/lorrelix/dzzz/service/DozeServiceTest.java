package com.lorrelix.dzzz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.lorrelix.dzzz.R;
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

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DozeServiceTest {

    private Application app;
    private ServiceController<DozeService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null); // VPN consent held
    }

    @After
    public void tearDown() {
        if (service != null) { // InterfaceHandler is a singleton: leave it torn down
            DozeService.stop(app);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 9).destroy();
        }
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(new Intent());
    }

    private void startService() {
        DozeService.start(app);
        Intent start = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(DozeService.class, start).create();
        }
        service.withIntent(start).startCommand(0, 1);
    }

    private void stopService() {
        DozeService.stop(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void fireAlarm() {
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Tunnel tunnel() {
        return ShadowVpnServiceBuilder.getLastEstablished();
    }

    private void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void power(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
        send(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
    }

    // Job 11
    @Test
    public void normalModeDozesAMinuteAfterScreenOffUntilScreenOn() {
        startService();
        screen(false);
        assertNull(tunnel());
        long delay = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 55_000 && delay <= 60_000);

        fireAlarm();
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        assertEquals("FilterVpn", tunnel.session);
        assertEquals(1500, tunnel.mtu);
        assertEquals(Arrays.asList("10.0.0.1/32"), tunnel.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tunnel.routes);
        assertEquals(Arrays.asList(app.getPackageName()), tunnel.disallowed);

        screen(true);
        assertFalse(tunnel.isOpen());
        assertEquals(app.getString(R.string.doze_a_while), ShadowToast.getTextOfLatestToast());

        screen(false);
        fireAlarm();
        assertTrue(tunnel().isOpen());
        stopService();
        assertFalse(tunnel().isOpen());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        screen(false); // the chain is stopped: no alarm any more
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void screenOnBeforeTheAlarmCancelsItWithoutToast() {
        startService();
        screen(false);
        screen(true);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertNull(tunnel());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void screenOffAtStartOpensAtOnceAndRepeatedStartOrStopChangesNothing() {
        screen(false);
        startService();
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        startService();
        assertSame(tunnel, tunnel());
        assertEquals(1, ShadowVpnServiceBuilder.getEstablishCount());
        stopService();
        stopService();
        assertFalse(tunnel.isOpen());
        startService(); // the same service started again dozes again
        assertTrue(tunnel().isOpen());
        assertEquals(2, ShadowVpnServiceBuilder.getEstablishCount());
    }

    @Test
    public void whitelistGainsPlayServicesForMessengersAndSkipsUnknownPackages() {
        install("com.whatsapp", "com.google.android.gms", "com.android.settings");
        WhiteListStore.saveWhitelist(app, new ArrayList<>(Arrays.asList("com.whatsapp")));
        screen(false);
        startService();
        assertTrue(tunnel().disallowed.containsAll(Arrays.asList(
                app.getPackageName(), "com.whatsapp", "com.google.android.gms", "com.android.settings")));
        assertFalse(tunnel().disallowed.contains("com.yirga.shutapp")); // not installed
    }

    @Test
    public void failedEstablishWithConsentToastsAndBroadcastsVpnCannotStart() {
        ShadowVpnServiceBuilder.setFailing(true);
        screen(false);
        startService();
        assertNull(tunnel());
        assertEquals(app.getString(R.string.reboot_to_work), ShadowToast.getTextOfLatestToast());
        assertEquals(InterfaceHandler.ACTION_VPN_CANNOT_START,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        ShadowVpnServiceBuilder.setFailing(false); // a later attempt may succeed
        screen(true);
        screen(false);
        fireAlarm();
        assertTrue(tunnel().isOpen());
    }

    @Test
    public void failedEstablishWithoutConsentNotifiesAndTurnsDozeOff() {
        SettingStore.setBoolean(app, "dzzz_enable", true);
        ShadowVpnService.setPrepareResult(new Intent()); // consent revoked
        screen(false);
        startService();
        assertNull(tunnel());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertFalse(SettingStore.getFlag(app, "dzzz_enable"));
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("start", 0));
    }

    // Job 13
    @Test
    public void wifiExceptionStopsTheModeWhileConnected() {
        SettingStore.setBoolean(app, "pref_wifi_free", true);
        screen(false);
        wifi(true);
        startService();
        assertNull(tunnel());
        wifi(false);
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        wifi(true);
        assertFalse(tunnel.isOpen());
        SettingStore.setBoolean(app, "pref_wifi_free", false);
        new ModeBroadcaster(app).sendWifiSettingChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tunnel().isOpen());
    }

    @Test
    public void chargingExceptionStopsTheModeWhileCharging() {
        SettingStore.setBoolean(app, "pref_charging_free", true);
        screen(false);
        power(true);
        startService();
        assertNull(tunnel());
        power(false);
        Tunnel tunnel = tunnel();
        assertTrue(tunnel.isOpen());
        power(true);
        assertFalse(tunnel.isOpen());
        SettingStore.setBoolean(app, "pref_charging_free", false);
        new ModeBroadcaster(app).sendChargingSettingChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tunnel().isOpen());
    }

    // Job 14
    @Test
    public void whitelistAndModeChangesReachTheRunningService() {
        install("com.example.mail");
        startService();
        WhiteListStore.saveWhitelist(app, new ArrayList<>(Arrays.asList("com.example.mail")));
        send(new Intent("com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED"));
        screen(false);
        fireAlarm();
        Tunnel normal = tunnel();
        assertTrue(normal.disallowed.contains("com.example.mail"));

        SettingStore.setBoolean(app, "pref_full_mode", true);
        new ModeBroadcaster(app).sendModeChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(normal.isOpen());
        assertNotSame(normal, tunnel());
        screen(true); // full mode keeps the tunnel up with the screen on
        assertTrue(tunnel().isOpen());
        assertTrue(tunnel().disallowed.contains("com.example.mail"));
    }
}

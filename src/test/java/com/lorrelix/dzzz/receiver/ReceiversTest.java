/*
 * Tests of the manifest receivers for boot, package removal and package replacement. broadcast
 * builds the intent and resolves it against the package manager. It requires exactly one matching
 * receiver, creates that class by reflection and calls onReceive with the application. Each test
 * then inspects the started-service queue, the posted notifications, the stored whitelist or the
 * migrated settings.
 */
package com.lorrelix.dzzz.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorrelix.dzzz.main.MainActivity;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.WhiteListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Broadcasts resolved through the manifest's filters, as the device does (Robolectric's sendBroadcast drops their data schemes). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action, String data) throws Exception {
        // A null data string gives an intent with no data; the "package:" strings below become
        // URIs whose scheme the package filters match.
        Intent intent = new Intent(action, data == null ? null : Uri.parse(data));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, so a filter that is missing or shared by two receivers
        // fails here.
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void bootRestartsDozeOrAsksToTurnItOnAgain() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With doze disabled, boot neither starts a service nor posts a notification.
        broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Enabled, but with the prepare result still at the shadow's default: no service starts,
        // and a notification is posted instead.
        SettingStore.setBoolean(app, "dzzz_enable", true);
        broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        String text = "Doze has stopped. Tap to turn it on again.";
        assertEquals("Doze is off", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Doze is off. Turn it on again?", n.tickerText.toString());
        // The notification removes itself when tapped and opens MainActivity.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A null prepare result means VPN consent is held, so boot can start the service; the
        // finally block resets the shadow even if the broadcast throws.
        ShadowVpnService.setPrepareResult(null);
        try {
            broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        } finally {
            ShadowVpnService.reset();
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DozeService.class.getName(), started.getComponent().getClassName());
        // The default of 1 makes a missing "start" extra fail the check, so 0 must really be sent.
        assertEquals(0, started.getIntExtra("start", 1));
        // The count is still 1 (the earlier one), so this boot posted none.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void packageRemovedKeepsOnlyInstalledWhitelistedPackages() throws Exception {
        PackageInfo kept = new PackageInfo();
        kept.packageName = "com.example.kept";
        // Only "kept" is installed; "gone" is whitelisted but not installed.
        shadowOf(app.getPackageManager()).installPackage(kept);
        WhiteListStore.saveWhitelist(app, new ArrayList<>(Arrays.asList("com.example.kept", "com.example.gone")));

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "package:com.example.gone");

        ArrayList list = WhiteListStore.loadWhitelist(app);
        assertTrue(list.contains("com.example.kept"));
        assertFalse(list.contains("com.example.gone"));
        // After the prune, the whitelist also holds the app's own package and
        // com.android.settings, although this test saved neither.
        assertTrue(list.containsAll(Arrays.asList(app.getPackageName(), "com.android.settings")));
    }

    @Test
    public void ownUpgradeMigratesOnceAndRestartsDoze() throws Exception {
        // Another package being replaced triggers no migration, so the stored version code stays
        // at the default of 0.
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "package:com.example.other");
        assertEquals(0, SettingStore.getInt(app, "LastUpgradeVersionCode", 0));

        // Settings are written in the old places: the default shared preferences and the "Setting"
        // file.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_full_mode", true).commit();
        app.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("dzzz_enable", true).commit();
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "package:com.lorrelix.dzzz");

        // Migration records 35 as the last upgraded version code.
        assertEquals(35, SettingStore.getInt(app, "LastUpgradeVersionCode", 0));
        assertTrue(SettingStore.getFlag(app, "pref_full_mode"));
        // pref_wifi_free was never set before the upgrade, yet it now reads as the string "false".
        assertEquals("false", SettingStore.getString(app, "pref_wifi_free", null));
        assertTrue(SettingStore.getFlag(app, "dzzz_enable"));
        // The enable flag carried over, so the upgrade restarts DozeService.
        assertEquals(DozeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The same version again does nothing.
        SettingStore.setBoolean(app, "pref_full_mode", false);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "package:com.lorrelix.dzzz");
        assertFalse(SettingStore.getFlag(app, "pref_full_mode"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void upgradeSkipsAnOldEnableFlagOfAnotherType() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_wifi_free", true).commit();
        // The old enable flag is stored as an int rather than a boolean.
        app.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putInt("dzzz_enable", 1).commit();

        broadcast(Intent.ACTION_PACKAGE_REPLACED, "package:com.lorrelix.dzzz");

        // The boolean preference still migrates, while the int-typed enable flag is left out, so
        // nothing starts.
        assertTrue(SettingStore.getFlag(app, "pref_wifi_free"));
        assertFalse(SettingStore.getFlag(app, "dzzz_enable"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}

/*
 * Robolectric tests of MainActivity in its enabled state, where the setting and whitelist
 * MyToggleButtons each open a popup fragment in the popup layer, and closing the popup applies or
 * saves the choice. startEnabled stores the enable flag and makes the VPN prepare result null
 * before launching; tearDown puts back a non-null result. install registers fake packages with
 * labels, permissions and icons. The whitelist tests wait for the list to load, read package names
 * straight from the adapter, and drive the SideBar index with synthetic touches. Assertions cover
 * the other button's visibility, the toggle's drawn color, stored settings and the broadcasts sent
 * on close.
 */
package com.lorrelix.dzzz.main.enabled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.MainActivity;
import com.lorrelix.dzzz.main.enabled.doze.SettingFragment;
import com.lorrelix.dzzz.main.enabled.whitelist.InstallListLoader;
import com.lorrelix.dzzz.main.enabled.whitelist.WhiteListFragment;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.WhiteListStore;
import com.lorrelix.dzzz.view.MyToggleButton;
import com.lorrelix.dzzz.view.SideBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 5 and 6: the popups of the enabled screen, opened by its two MyToggleButtons. */
@RunWith(RobolectricTestRunner.class)
public class EnabledFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps the loader per process; each test is a fresh process here.
        ReflectionHelpers.setStaticField(InstallListLoader.class, "instance", null);
    }

    @After
    public void tearDown() {
        // A non-null prepare result makes VpnService.prepare ask for consent again, so the null
        // set by startEnabled does not carry into other tests.
        ShadowVpnService.setPrepareResult(new Intent());
    }

    private static void idle() {
        // Runs all work queued on the main looper, such as posted fragment transactions, so its
        // effects are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startEnabled() {
        // The stored enable flag, together with a null prepare result (VPN consent already held),
        // is what the launch needs to reach the enabled screen checked below.
        SettingStore.setBoolean(app, "dzzz_enable", true);
        ShadowVpnService.setPrepareResult(null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorrelix.dzzz", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentByTag("WhitelistFragment") instanceof WhitelistFragment);
        return activity;
    }

    /**
     * Installs a fake package in the shadow package manager; its label becomes nonLocalizedLabel,
     * and the requested permissions decide whether the app is listed (the CAMERA-only app below is
     * not).
     */
    private void install(String pkg, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The icon is a ColorDrawable whose color value is the label's length.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(label.length()));
    }

    /**
     * Reads the color of frame 0 of the AnimationDrawable drawn in state_btn_bkg; the tests
     * compare it before and after toggling.
     */
    private static int shownColor(MyToggleButton toggle) {
        AnimationDrawable shown = (AnimationDrawable) ((ImageButton) toggle.findViewById(R.id.state_btn_bkg)).getDrawable();
        return ((GradientDrawable) shown.getFrame(0)).getColor().getDefaultColor();
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((PackageInfo) adapter.getItem(i)).packageName);
        }
        return names;
    }

    private static void touch(SideBar bar, String letter) {
        // Targets the middle of the letter's band: (index + 0.5) × height / letter count. For
        // example, index 1 on a bar 300 high with 30 letters gives 1.5 × 10 = 15.
        float y = (Arrays.asList(SideBar.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        // A down and then an up at the same point, both stamped at time 0, act as one tap on that
        // letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void settingToggleOpensPreferencesAndClosingAppliesChanges() {
        MainActivity activity = startEnabled();
        MyToggleButton setting = activity.findViewById(R.id.btn_setting);
        MyToggleButton whitelist = activity.findViewById(R.id.btn_whitelist);
        // The unchecked color is taken before opening, so it can be compared once the popup
        // closes.
        int offColor = shownColor(setting);

        setting.performClick();
        idle();
        assertTrue(setting.isChecked());
        assertNotEquals(offColor, shownColor(setting));
        // While one popup is open, the other toggle is hidden.
        assertEquals(View.INVISIBLE, whitelist.getVisibility());
        SettingFragment popup = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.popup_layer);
        // The preferences live in a fragment nested in the popup's child fragment manager, not in
        // the activity's.
        PreferenceFragment prefs = (PreferenceFragment) popup.getChildFragmentManager()
                .findFragmentById(R.id.setting_fragment_content);
        assertEquals(4, prefs.getPreferenceScreen().getPreferenceCount());
        ListView list = prefs.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 0); // wifi on
        // Broadcasts sent so far are discarded, so index 0 below is the first one sent by closing.
        shadowOf(app).clearBroadcastIntents();

        // Back closes the popup, and closing applies the changed preference.
        activity.onBackPressed();
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.popup_layer));
        assertFalse(setting.isChecked());
        assertEquals(offColor, shownColor(setting));
        assertEquals(View.VISIBLE, whitelist.getVisibility());
        assertTrue(SettingStore.getFlag(app, "pref_wifi_free"));
        assertEquals("com.lorrelix.dzzz.ACTION_WIFI_SETTING_CHANGED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void whitelistToggleListsInternetAppsAndClosingSavesChoice() throws Exception {
        install("com.b.bravo", "Bravo", Manifest.permission.INTERNET);
        install("com.n.nine", "9gag", Manifest.permission.INTERNET);
        install("com.z.zero", "0day", Manifest.permission.INTERNET); // "#" as 9gag: the two keep their order
        install("com.a.alpha", "alpha", Manifest.permission.INTERNET);
        install("com.c.charlie", "Charlie", Manifest.permission.INTERNET);
        install("com.o.offline", "Offline", Manifest.permission.CAMERA);
        // This package requests INTERNET, yet it is absent from the expected rows.
        install("com.android.settings", "Settings", Manifest.permission.INTERNET);
        MainActivity activity = startEnabled();
        TextView guide = activity.findViewById(R.id.whitelist_btn_guide);
        // The guide shows before the whitelist has ever been opened; the next test hides it by
        // storing enableBefore.
        assertEquals(View.VISIBLE, guide.getVisibility());
        MyToggleButton setting = activity.findViewById(R.id.btn_setting);
        MyToggleButton whitelist = activity.findViewById(R.id.btn_whitelist);

        whitelist.performClick();
        idle();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        assertEquals(View.INVISIBLE, setting.getVisibility());
        WhiteListFragment popup = (WhiteListFragment) activity.getFragmentManager().findFragmentById(R.id.popup_layer);
        ListView list = popup.getView().findViewById(R.id.list_whitelist);
        // The list loads off the main thread: this polls for up to 250 × 20 ms = 5 s, idling the
        // main looper each time so the result can be delivered.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Lowercase "alpha" still sorts under A, and the two labels starting with digits come
        // last.
        assertEquals(List.of("com.a.alpha", "com.b.bravo", "com.c.charlie", "com.n.nine", "com.z.zero"), rows(list.getAdapter()));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Charlie", ((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
        // Clicking a row flips its ToggleButton, which marks the package as chosen.
        row.performClick();
        assertTrue(((ToggleButton) row.findViewById(R.id.toggleButton)).isChecked());

        SideBar bar = popup.getView().findViewById(R.id.sideBar);
        TextView hint = popup.getView().findViewById(R.id.index_hint);
        // Touching B shows B in the index hint and selects Bravo at position 1.
        touch(bar, "B");
        assertEquals("B", hint.getText().toString());
        assertEquals(1, list.getSelectedItemPosition());
        touch(bar, "#"); // the labels outside A to Z, listed last
        // Position 3 is 9gag, the first of the two apps under "#".
        assertEquals(3, list.getSelectedItemPosition());

        // Clears earlier broadcasts, so the check below sees only what closing sends.
        shadowOf(app).clearBroadcastIntents();
        whitelist.performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.popup_layer));
        assertEquals(View.VISIBLE, setting.getVisibility());
        // Closing saved the checked Charlie into the stored whitelist.
        assertTrue(WhiteListStore.loadWhitelist(app).contains("com.c.charlie"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED".equals(i.getAction())));
    }

    @Test
    public void whitelistReopensFromLoadedListWithChosenFirst() throws Exception {
        install("com.a.alpha", "Alpha", Manifest.permission.INTERNET);
        install("com.b.bravo", "Bravo", Manifest.permission.INTERNET);
        WhiteListStore.saveWhitelist(app, new ArrayList<>(List.of("com.b.bravo")));
        // With enableBefore stored, the first-use guide stays hidden.
        SettingStore.saveLocalBoolean(app, "enableBefore", true);
        MainActivity activity = startEnabled();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.whitelist_btn_guide).getVisibility());
        MyToggleButton whitelist = activity.findViewById(R.id.btn_whitelist);
        InstallListLoader loader = InstallListLoader.getInstance(app);
        // Polls the loader's private state field until it reads 2, for at most 5 s, running
        // main-thread work between checks.
        for (int i = 0; i < 250 && ReflectionHelpers.<Integer>getField(loader, "state") != 2; i++) {
            Thread.sleep(20);
            idle();
        }

        // The loader already holds the list: this caller is served at once.
        whitelist.performClick();
        idle();
        WhiteListFragment popup = (WhiteListFragment) activity.getFragmentManager().findFragmentById(R.id.popup_layer);
        ListView list = popup.getView().findViewById(R.id.list_whitelist);
        // The stored choice, Bravo, comes before the unchosen Alpha, although Alpha sorts first by
        // name.
        assertEquals(List.of("com.b.bravo", "com.a.alpha"), rows(list.getAdapter()));

        // A letter no listed app starts with leaves the list where it is.
        SideBar bar = popup.getView().findViewById(R.id.sideBar);
        // A selects Alpha, which now sits at position 1 because of the chosen-first order.
        touch(bar, "A");
        assertEquals(1, list.getSelectedItemPosition());
        touch(bar, "Z");
        assertEquals("Z", ((TextView) popup.getView().findViewById(R.id.index_hint)).getText().toString());
        assertEquals(1, list.getSelectedItemPosition());

        // Unchanged whitelist: closing tells nobody.
        shadowOf(app).clearBroadcastIntents();
        whitelist.performClick();
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}

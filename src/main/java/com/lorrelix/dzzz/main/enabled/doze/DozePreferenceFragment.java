/*
 * Preference screen for Doze options. It records which options change in a bit set and acts on
 * them when paused. Flags are 1 full mode, 2 wifi, 4 charging and 8 toast.
 * onSharedPreferenceChanged marks flags, and onPause runs applySettings, which copies each marked
 * value into SettingStore, reports it, broadcasts it and clears the set. Turning full mode on
 * without usage access detours through the system settings screen, and onActivityResult either
 * reverts the switch or marks it.
 */
package com.lorrelix.dzzz.main.enabled.doze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.report.ReportFacade;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.UsageAccessUtil;

public class DozePreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bit set of changed options. It is reset in onCreate and after each applySettings.
     */
    private int changedFlags = 0;

    /** Request {@link Settings#ACTION_USAGE_ACCESS_SETTINGS} to check usageAccess is permit by user. */
    private void requestUsageAccess() {
        // Returns without action when access is already granted, so nothing is started and no
        // toast is shown.
        if (UsageAccessUtil.isUsageAccessMissing(getActivity())) {
            DozeLog.debug("DozePreferenceFragment", "request usage access");

            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 1);
            Toast.makeText(getActivity(), R.string.usage_access_toast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NoopLog.warn("DozePreferenceFragment", "onActivityResult() result: " + resultCode);

        // Runs for any result code. Only the current access state decides which branch is taken.
        if (UsageAccessUtil.isUsageAccessMissing(getActivity().getApplicationContext())) {
            NoopLog.verbose("DozePreferenceFragment", "usageAccess is not permit by user");
            DozePrefs.setFullMode(getActivity().getApplicationContext(), false);
            markChanged(1); // undoes the mark setFullMode's write made: the switch-on it reverts was never marked
            // Rebuilds the screen so the switch shows the reverted false value.
            reloadPreferenceScreen();
        } else {
            // Full mode is on now: the toast option goes off as on the direct path.
            findPreference("pref_toast_disable").setEnabled(false);
            markChanged(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NoopLog.warn("DozePreferenceFragment", "onCreaet()");

        super.onCreate(savedInstanceState);

        // The resource boolean picks the layout here, while reloadPreferenceScreen picks by SDK
        // level.
        if (getResources().getBoolean(R.bool.enableFullMode)) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences_andorid_4x);
        }

        //-- 在满血模式下文字提示无需显示
        boolean isFullMode = getPreferenceScreen().getSharedPreferences().getBoolean("pref_full_mode", false);
        findPreference("pref_toast_disable").setEnabled(!isFullMode);

        // Registered in onCreate and removed in onDestroy, so changes made while paused, such as
        // during the usage-access detour, are still marked.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        changedFlags = 0;
    }

    @Override
    public void onDestroy() {
        NoopLog.warn("DozePreferenceFragment", "onDestroy()");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        NoopLog.warn("DozePreferenceFragment", "onPause");
        super.onPause();

        applySettings();
    }

    @Override
    public void onResume() {
        NoopLog.warn("DozePreferenceFragment", "onResume()");
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        NoopLog.warn("DozePreferenceFragment", "onSharedPreferenceChanged");

        if (key.equals("pref_full_mode")) {
            boolean isFullMode = prefs.getBoolean("pref_full_mode", false);
            // The unmarked branch: full mode stays unmarked until onActivityResult settles it.
            if (isFullMode && UsageAccessUtil.isUsageAccessMissing(getActivity().getApplicationContext())) {
                requestUsageAccess();
            } else {
                //当满血模式开启时，屏蔽弹Toast 选项
                findPreference("pref_toast_disable").setEnabled(!isFullMode);
                markChanged(1);
            }
        } else if (key.equals("pref_wifi_free")) {
            // Toggling the same option twice before a pause cancels out. For example, wifi on sets
            // flag 2, wifi off clears it, and applySettings then does nothing for wifi.
            markChanged(2);
        } else if (key.equals("pref_charging_free")) {
            markChanged(4);
        } else if (key.equals("pref_toast_disable")) {
            markChanged(8);
        }
    }

    private void applySettings() {
        NoopLog.warn("DozePreferenceFragment", "setting changed: " + Integer.toHexString(changedFlags));
        ModeBroadcaster modeBroadcaster = new ModeBroadcaster(getActivity().getApplicationContext());
        boolean checked = false;

        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        /* full mode */
        if (isFlagSet(1)) {
            // Values are read back from the default preferences at pause time, so only the final
            // value of each option is sent.
            checked = pre.getBoolean("pref_full_mode", false);
            saveSharedValue("pref_full_mode", checked);
            ReportFacade.reportFlag("doze_fullModeValue", checked);
            modeBroadcaster.sendModeChanged(checked);
        }

        /* Wifi performance */
        if (isFlagSet(2)) {
            checked = pre.getBoolean("pref_wifi_free", false);
            saveSharedValue("pref_wifi_free", checked);
            ReportFacade.reportFlag("doze_wifiPerfValue", checked);
            modeBroadcaster.sendWifiSettingChanged(checked);
        }

        /* Charging perfomance */
        if (isFlagSet(4)) {
            checked = pre.getBoolean("pref_charging_free", false);
            saveSharedValue("pref_charging_free", checked);
            ReportFacade.reportFlag("doze_chargedPerfValue", checked);
            modeBroadcaster.sendChargingSettingChanged(checked);
        }

        /* toast perfomance */
        if (isFlagSet(8)) {
            // The toast option is saved and reported but has no broadcast.
            checked = pre.getBoolean("pref_toast_disable", false);
            saveSharedValue("pref_toast_disable", checked);
            ReportFacade.reportFlag("doze_toastPerfValue", checked);
        }

        // Cleared after applying, so the next pause applies only changes made since this one.
        changedFlags = 0;
    }

    private void markChanged(int flag) {
        // XOR, not OR, so a second mark of the same bit clears it. For example, 0 ^ 1 = 1, then 1
        // ^ 1 = 0.
        changedFlags ^= flag;
    }

    private void saveSharedValue(String key, boolean value) {
        // Copies the value into SettingStore, which keeps its own copy of each option alongside
        // the default preferences.
        SettingStore.setBoolean(getActivity().getApplicationContext(), key, value);

        NoopLog.warn("DozePreferenceFragment", "saveForMultiProcessAccess(), key: " + key + " value: " + value);
    }

    private void reloadPreferenceScreen() {
        getPreferenceScreen().removeAll();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences_andorid_4x);
        }
    }

    private boolean isFlagSet(int flag) {
        // Any non-zero bit counts. With flags 0b0101, isFlagSet(4) gives 4 > 0 and is true, while
        // isFlagSet(2) gives 0 and is false.
        return (changedFlags & flag) > 0;
    }
}

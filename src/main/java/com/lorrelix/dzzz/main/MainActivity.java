/*
 * Hosts the main screen and switches between two state fragments: WhitelistFragment when the
 * "dzzz_enable" flag is set, and DisabledFragment otherwise. Enabling goes through startDoze,
 * which needs VPN permission; if the permission is missing, it asks with request code 11 and doze
 * is enabled when the grant returns in onActivityResult. A receiver registered in onCreate and
 * removed in onDestroy turns doze off when the service reports that the VPN cannot start. In debug
 * mode, enabling starts log collection, and disabling dumps debug info on a background thread that
 * posts back to uiHandler.
 */
package com.lorrelix.dzzz.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.tencent.feedback.a.c;
import com.lorrelix.dzzz.DozeControl;
import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.LogCollectService;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.main.disabled.DisabledFragment;
import com.lorrelix.dzzz.main.disabled.EnableListener;
import com.lorrelix.dzzz.main.enabled.EnabledCallback;
import com.lorrelix.dzzz.main.enabled.WhitelistFragment;
import com.lorrelix.dzzz.main.enabled.doze.DozePrefs;
import com.lorrelix.dzzz.main.enabled.whitelist.InstallListLoader;
import com.lorrelix.dzzz.report.ReportFacade;
import com.lorrelix.dzzz.report.ReportManager;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.MainHelper;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.VpnUtils;

public class MainActivity extends Activity implements EnableListener, EnabledCallback {
    /**
     * Created at the end of onCreate on the main thread, so anything posted to it runs there;
     * DebugInfoThread posts its follow-up task here.
     */
    Handler uiHandler;
    /**
     * Static, so it outlives this activity instance; onDestroy recycles it.
     */
    private static InstallListLoader engine;
    private BroadcastReceiver vpnFailReceiver = new VpnFailReceiver(this);

    /**
     * Not added to the back stack, so Back never returns to the previous state fragment. The tag
     * is the simple class name, which lets the fragment be found by tag later. A VPN failure can
     * arrive after the state was saved; onCreate shows the state fragment again anyway.
     */
    private void showFragment(Fragment frag) {
        NoopLog.warn("MainActivity", "fragment, name: " + frag.getClass().getName() + " simpleName: " + frag.getClass().getSimpleName());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_layer, frag, frag.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Re-reads the persisted flag on each call, so callers refresh the screen by calling this
     * after changing the doze state.
     */
    final void showStateFragment() {
        if (SettingStore.getFlag(this, "dzzz_enable")) {
            showFragment(new WhitelistFragment());
        } else {
            showFragment(new DisabledFragment());
        }
    }

    private void dumpDebugInfo() {
        new DebugInfoThread(this).start();
    }

    /**
     * When the VPN is not yet prepared, this returns false and starts the permission request; doze
     * is then enabled later in onActivityResult, not here.
     */
    private boolean startDoze() {

        DozeLog.debug("MainActivity", "startDoze");
        if (!VpnUtils.isVpnPrepared(this)) {
            VpnUtils.requestVpnPermission(this, 11);
            return false;
        }
        DozeControl.enable(getApplicationContext());
        return true;
    }

    private void initServices() {
        ReportManager.getInstance().init(this.getApplicationContext(), 12);
        c.a(this, true);
    }

    private void registerVpnReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorrelix.dzzz.service.VPN_CANNOT_START");
        // DozeService in this app sends it; other apps are kept out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(vpnFailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(vpnFailReceiver, filter);
        }
    }

    /**
     * Must stay paired with registerVpnReceiver in onCreate, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private void unregisterVpnReceiver() {
        this.unregisterReceiver(vpnFailReceiver);
    }

    @Override
    public void onDisableDozeRequested() {
        NoopLog.warn("MainActivity", "onDisableBtnClick(), debugMode: " + DebugMode.isDebugMode(getApplicationContext()));
        // The dump runs asynchronously; its thread later stops log collection and shows the
        // feedback dialog on the UI thread.
        if (DebugMode.isDebugMode(getApplicationContext())) {
            NoopLog.warn("MainActivity", "stop logCollect service()");
            dumpDebugInfo();
        }
        DozeControl.disable(getApplicationContext());
        showStateFragment();
    }

    @Override
    public void onEnableClick() {
        NoopLog.warn("MainActivity", "onEnableBtnClick(), debugMode: " + DebugMode.isDebugMode(getApplicationContext()));

        // Log collection started here keeps running until a later debug-mode disable stops it
        // through PostStartupTask.
        if (DebugMode.isDebugMode(getApplicationContext())) {
            NoopLog.warn("MainActivity", "start logCollect service()");
            LogCollectService.startCollectService(getApplicationContext());

        }
        // The result is ignored: when permission must first be granted, the screen is refreshed
        // now and again from onActivityResult.
        startDoze();
        showStateFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DozeLog.debug("MainActivity", "onActivityResult() result: " + resultCode);
        // 11 must match the request code used in startDoze. A denied or cancelled request leaves
        // doze disabled.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            DozeLog.debug("MainActivity", "vpnpermit enable");
            DozeControl.enable(getApplicationContext());
            showStateFragment();
        }
    }

    @Override
    public void onBackPressed() {
        NoopLog.warn("MainActivity", "onBackPressed");
        // Pops one back-stack entry when any exist; otherwise it falls back to the default
        // handling, which finishes the activity.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DozeLog.debug("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        initServices();
        DozePrefs.applyDefaultValues(getApplicationContext());
        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // At start, if doze is marked enabled but the service is not running, doze is restarted.
        // If VPN permission is missing, the flag is cleared so DisabledFragment is shown, and a
        // later grant re-enables doze in onActivityResult.
        if (SettingStore.getFlag(getApplicationContext(), "dzzz_enable")) {
            boolean serviceRunning = MainHelper.isServiceRunning(getApplicationContext(), DozeService.class);
            if (!serviceRunning) {
                boolean started = startDoze();
                if (!started) {
                    SettingStore.setBoolean(getApplicationContext(), "dzzz_enable", false);
                }
            }
        }
        showStateFragment();
        // The loader is started with a null argument and kept in the static field, so onDestroy
        // can recycle it.
        engine = InstallListLoader.getInstance(getApplicationContext());
        engine.load(null);

        // The local "install" flag makes the doze_appInstall report go out only on the first
        // launch that finds the flag unset.
        boolean installed = SettingStore.loadLocalBoolean(this, "install", false);
        if (!installed) {
            SettingStore.saveLocalBoolean(this, "install", true);
            ReportFacade.report("doze_appInstall");
        }
        registerVpnReceiver();
        ReportFacade.report("doze_serviceAlive");
        ReportFacade.report("doze_appStart");
        uiHandler = new Handler();
    }


    @Override
    protected void onDestroy() {
        NoopLog.warn("MainActivity", "onDestroy()");
        super.onDestroy();
        unregisterVpnReceiver();
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        }
        super.onSaveInstanceState(savedInstanceState);
    }


}

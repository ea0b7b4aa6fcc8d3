/*
 * Runs a VpnService that sends all IPv4 traffic into a VPN interface while exempting listed
 * packages. Requests arrive as startService intents with a start_flag. FLAG_START establishes the
 * interface, FLAG_RECONFIG updates the active package list and may rebuild the interface, and any
 * other flag stops it. On Lollipop and later, unless the useJniAboveLollipop resource is set,
 * packages are exempted as disallowed applications on the builder. On the other path the
 * descriptor is handed to Firewall together with this service. In full mode without accessibility,
 * a 3-second poll timer runs.
 */
package com.lorrelix.dzzz.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.Logger;
import com.lorrelix.dzzz.report.PcapNameUtil;
import com.lorrelix.dzzz.util.PrefUtil;
import com.lorrelix.dzzz.util.ScreenUtil;
import com.lorrelix.dzzz.util.WhitelistUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FilterVpnService extends VpnService
{
  public static final String KEY_WHITELIST = "white_list";
  public static final String EXTRA_START_FLAG = "start_flag";
  public static final int FLAG_START = 1;
  public static final int FLAG_STOP = 2;
  public static final int FLAG_RECONFIG = 3;
  public static final String EXTRA_CURR_APPS = "curr_apps";
  public static final String ACTION_VPN_CANNOT_START = "com.lorrelix.dzzz.VPN_CANNOT_START";
  public static final String ACTION_START_WITH_FULL_MODE = "com.lorrelix.dzzz.START_WITH_FULL_MODE";
  public static final String ACTION_STOP_WITH_FULL_MODE = "com.lorrelix.dzzz.STOP_WITH_FULL_MODE";
  public static final String EXTRA_MODE = "MODE";
  public static final int NORMAL_MODE = 0;
  public static final int FULL_MODE = 1;
  public static final int TEST_MODE = 2;
  public static final int MODE_UNKNOW = 3;
  /**
   * Changed only by a MODE extra in onStartCommand and kept between commands. It is 0,
   * NORMAL_MODE, until a mode is given.
   */
  int vpnMode;
  /**
   * Whitelisted packages, filled in onCreate. They are disallowed from the VPN, and isNeedBlock
   * returns 0 for them.
   */
  ArrayList disallowedApps = new ArrayList();
  private ParcelFileDescriptor vpnInterface;
  private boolean firewallRunning;
  /**
   * The packages currently in front. Writes and the reads in configureVpnLollipop and isNeedBlock
   * synchronize on the list itself.
   */
  private ArrayList activePackages = new ArrayList();
  /**
   * The service is constructed on the main thread, so posted ReconfigTasks run on the main looper.
   */
  private Handler handler = new Handler();
  private BroadcastReceiver modeReceiver = new VpnModeReceiver(this);

  private boolean needsReconfig(List packages)
  {
    // Skips a reconfig when switching between an empty list and one containing com.yirga.shutapp,
    // or from com.yirga.shutapp to com.android.settings. Every other change reconfigures.
    // packages must not be null.
    return !(((this.activePackages.size() == 0) && (packages.contains("com.yirga.shutapp"))) || ((this.activePackages.contains("com.yirga.shutapp")) && (packages.size() == 0)) || ((this.activePackages.contains("com.yirga.shutapp")) && (packages.contains("com.android.settings"))) || ((this.activePackages.contains("com.yirga.shutapp")) && (packages.contains("com.android.settings"))));
  }

  private BroadcastReceiver whitelistReceiver = new WhitelistChangeReceiver(this);
  private boolean receiverRegistered = false;
  boolean accessibilityOn = false;
  static long lastActiveTime = 0L;
  Timer pollTimer = null;
  TimerTask pollTask = null;
  static int restartCount = 0;

  /**
   * Outside full mode the change is only logged.
   */
  final void onAccessibilityStateChanged()
  {
    Log.d("FilterVpnService", "accesibilityStateChanged(), mAccesibilityOn: " + this.accessibilityOn);
    if (this.vpnMode == FULL_MODE)
      if (!this.accessibilityOn)
        startPollTimer();
      else
        stopPollTimer();
  }

  /**
   * needsReconfig is evaluated before the list is replaced, because it judges the move from the
   * old list to the new one. Example: old [a], new [b] gives changed, no exception clause matches,
   * reconfig is true, the list becomes [b] and a ReconfigTask is posted.
   */
  final void onActivePackagesChanged(List packages)
  {
    if (isActiveChanged(packages)) {
      Logger.info("FilterVpnService", "active changed, old: " + this.activePackages + " current: " + packages);
      boolean reconfig = needsReconfig(packages);
      synchronized (this.activePackages)
      {
        this.activePackages.clear();
        this.activePackages.addAll(packages);
      }
      Logger.info("FilterVpnService", "need reconfigVPN: " + reconfig);
      if (reconfig) {
        // Posting defers the rebuild to the handler's thread instead of running it inside
        // onStartCommand.
        this.handler.post(new ReconfigTask(this));
      }
    }
  }

  private void registerWhitelistReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.lorrelix.dzzz.main.whitelistchanged");
    filter.addAction("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(this.whitelistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(this.whitelistReceiver, filter);
    this.receiverRegistered = true;
  }

  private void unregisterWhitelistReceiver()
  {
    if (this.receiverRegistered)
    {
      unregisterReceiver(this.whitelistReceiver);
      this.receiverRegistered = false;
    }
  }

  /**
   * Both paths set vpnInterface, which is null when establish gives no interface. An
   * IllegalStateException from establish is caught by startFirewall.
   */
  private void establishVpn()
  {
    Logger.info("FilterVpnService", "establishVpn()");
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!getResources().getBoolean(R.bool.useJniAboveLollipop)))
      configureVpnLollipop();
    else
      configureVpn();
  }

  private void destroyVpn() {
    Logger.info("FilterVpnService", "destroyVpn()");
    if (this.vpnInterface != null) {
      // Interfaces from the Lollipop path or test mode are closed here. On the Firewall path,
      // Firewall is told to stop and this method does not close the descriptor.
      if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!getResources().getBoolean(R.bool.useJniAboveLollipop))) || (this.vpnMode == TEST_MODE)) {
        try {
          this.vpnInterface.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      else
        Firewall.stopFireWall();
      this.vpnInterface = null;
    }
  }

  private void configureVpn()
  {
    Logger.info("FilterVpnService", "configure()");
    Builder builder = new Builder();
    builder.addAddress("10.0.0.1", 32);
    builder.addRoute("0.0.0.0", 0);
    this.vpnInterface = builder.setSession("FilterVpn").setMtu(1500).establish();
    Logger.debug("FilterVpnService", "New interface:  " + this.vpnInterface);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void configureVpnLollipop()
  {
    Logger.info("FilterVpnService", "configureLollipop()");
    Builder builder = new Builder();
    builder.addAddress("10.0.0.1", 32);
    builder.addRoute("0.0.0.0", 0);
    // A package that is not installed is logged and skipped, so one stale entry does not stop the
    // build.
    if (this.disallowedApps != null) {
      Iterator disallowIterator = this.disallowedApps.iterator();
      while (disallowIterator.hasNext()) {
        String disallowPgk = (String)disallowIterator.next();
        try {
          Logger.info("FilterVpnService", "disallowPgk: " + disallowPgk);
          builder.addDisallowedApplication(disallowPgk);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          Logger.info("FilterVpnService", "name not found:" + disallowPgk);
        }
      }
    }
    if (this.activePackages != null) {
      // The active packages are disallowed too, which lets the app in front bypass the VPN.
      synchronized (this.activePackages) {
        Iterator activeIterator = this.activePackages.iterator();
        while (activeIterator.hasNext()) {
          String disallowPgk = (String)activeIterator.next();
          try {
            Logger.info("FilterVpnService", "disallowPgk: " + disallowPgk);
            builder.addDisallowedApplication(disallowPgk);
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.info("FilterVpnService", "name not found:" + disallowPgk);
          }
        }
      }
    }
    this.vpnInterface = builder.setSession("FilterVpn").setMtu(1500).establish();
    Logger.debug("FilterVpnService", "New interface: " + this.vpnInterface);
  }

  final void reconfigVpn()
  {
    Logger.info("FilterVpnService", "reconfigVpn  threadId: " + Thread.currentThread().getId());
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!getResources().getBoolean(R.bool.useJniAboveLollipop)))
    {
      // The new interface replaces the previous one, whose descriptor is then closed.
      ParcelFileDescriptor previous = this.vpnInterface;
      // startFirewall establishes the new interface first, so the old one stays open until it is
      // replaced. If establishing fails, vpnInterface becomes null and the old descriptor is still
      // closed.
      startFirewall();
      if (previous != null) {
        try {
          previous.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    else
      Firewall.disconnectAll();
  }

  /**
   * Synchronized together with stopFirewall. Returns false only when no interface was established,
   * after a toast and a VPN_CANNOT_START broadcast. Test mode establishes, tears the interface
   * down and stops the service, yet returns true and leaves firewallRunning false.
   */
  private synchronized boolean startFirewall()
  {
    Logger.info("FilterVpnService", "_startFirewall, isrunning: " + this.firewallRunning);
    try
    {
      establishVpn();
    }
    catch (IllegalStateException e) {
      Logger.info("FilterVpnService", "establishVpn exception");
      Logger.info("FilterVpnService", e.toString());
      this.vpnInterface = null;
    }
    if (this.vpnInterface == null) {
      notifyVpnStartFailed();
      return false;
    }
    if (this.vpnMode == TEST_MODE) {
      destroyVpn();
      stopSelf();
    } else {
      // Only the Firewall path needs the raw descriptor. On the other path nothing more is started
      // here.
      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (getResources().getBoolean(R.bool.useJniAboveLollipop)))
        Firewall.startFireWall(this.vpnInterface.getFileDescriptor(), this);
      this.firewallRunning = true;
    }
    return true;
  }

  private void notifyVpnStartFailed()
  {
    Logger.warn("FilterVpnService", "vpn start failed!");
    Toast.makeText(getApplicationContext(), getString(R.string.reboot_to_work), Toast.LENGTH_LONG).show();
    sendBroadcast(new Intent("com.lorrelix.dzzz.VPN_CANNOT_START"));
  }

  private synchronized boolean stopFirewall()
  {
    Logger.info("FilterVpnService", "_stopFirewall");
    destroyVpn();
    this.firewallRunning = false;
    return true;
  }

  final Set loadWhitelist()
  {
    Set whitelist = WhitelistUtil.getWhitelist(getApplicationContext());
    if (whitelist == null)
      return null;

    // When any of the three listed packages is whitelisted, the listed services package is added
    // if it is missing.
    if (((whitelist.contains("jp.naver.line.android")) || (whitelist.contains("com.whatsapp")) || (whitelist.contains("com.google.android.talk"))) && (!whitelist.contains("com.google.android.gms")))
      whitelist.add("com.google.android.gms");

    return whitelist;
  }

  public static void start(Context context, int mode)
  {
    Logger.info("FilterVpnService", "start(), mode: " + mode);
    // mode should be NORMAL_MODE, FULL_MODE or TEST_MODE. It becomes vpnMode in
    // onStartCommand.
    context.startService(new Intent(context, FilterVpnService.class).putExtra("start_flag", FLAG_START).putExtra("MODE", mode));
  }

  /**
   * Sends FLAG_STOP without MODE, so vpnMode keeps its last value.
   */
  public static void stop(Context context)
  {
    Logger.info("FilterVpnService", "stop()");
    Intent intent = new Intent(context, FilterVpnService.class);
    intent.putExtra("start_flag", FLAG_STOP);
    context.startService(intent);
  }

  /**
   * Same as stop(Context), but it also overwrites vpnMode before the stop runs.
   */
  public static void stop(Context context, int mode)
  {
    Logger.info("FilterVpnService", "stop()");
    Intent intent = new Intent(context, FilterVpnService.class);
    intent.putExtra("start_flag", FLAG_STOP).putExtra("MODE", mode);
    context.startService(intent);
  }

  /**
   * A timer is created only when none exists, so a second call keeps the running one. The task
   * first runs after 3 seconds and then every 3 seconds.
   */
  void startPollTimer() {
    Logger.info("FilterVpnService", "startTimer()");
    if (this.pollTimer != null) {
      Logger.warn("FilterVpnService", "timer already set, restart");
    } else {
      this.pollTimer = new Timer();
      this.pollTask = new PollTask(this);
      this.pollTimer.schedule(this.pollTask, 3000L, 3000L);
    }
  }

  boolean isActiveChanged(List currentPackages) {
    // ArrayList equality compares elements in order, so [a, b] against [b, a] counts as a change.
    return !currentPackages.equals(this.activePackages);
  }

  /**
   * Cancelling the Timer discards every task scheduled on it.
   */
  void stopPollTimer() {
    Logger.info("FilterVpnService", "stopTimer()");
    if (this.pollTimer == null) {
      Logger.warn("FilterVpnService", "timer not start!");
    } else {
      this.pollTimer.cancel();
      this.pollTimer = null;
    }
  }

  public String getPcapFileName() {
    return getExternalCacheDir() + "/" + PcapNameUtil.getName(getApplicationContext()) + ".pcap";
  }

  /**
   * Returns 1 to block and 0 to let through. A uid passes if any of its packages is whitelisted or
   * currently active, and a uid with no packages is blocked. Example: a shared uid with packages
   * [x, y] where only y is active returns 0 on the second iteration.
   */
  public int isNeedBlock(int uid) {
    if ((this.disallowedApps == null) || (this.activePackages == null)) {
      return 1;
    }
    String[] packages = getPackageManager().getPackagesForUid(uid);
    if (packages == null) {
      return 1;
    }
    for (String pkg : packages) {
      if (this.disallowedApps.contains(pkg)) {
        return 0;
      }

      synchronized (this.activePackages) {
        if (this.activePackages.contains(pkg)) {
          return 0;
        }
      }

    }

    return 1;
  }

  public void onCreate()
  {
    Logger.info("FilterVpnService", "onCreaet");
    // The whitelist is loaded once here. Later changes reach the service through
    // whitelistReceiver.
    // loadWhitelist gives null while no whitelist is stored: nothing is exempted then.
    Set whitelist = loadWhitelist();
    if (whitelist != null)
      this.disallowedApps.addAll(whitelist);
    registerWhitelistReceiver();
  }

  public void onDestroy() {
    Logger.info("FilterVpnService", "onDestroy()");
    if (this.handler != null) {
      // Pending ReconfigTasks are removed so none runs after the service is destroyed.
      this.handler.removeCallbacksAndMessages(null);
    }
    unregisterWhitelistReceiver();
    super.onDestroy();
  }

  public void onRevoke() {
    // The system calls onRevoke when VPN permission is withdrawn. The timer and the interface are
    // torn down here, but the service is not stopped.
    Logger.info("FilterVpnService", "onRevoke()");
    stopPollTimer();
    stopFirewall();
    super.onRevoke();
  }

  /**
   * A missing start_flag leaves the flag at 0, and a null intent (sticky restart) does the same.
   * Both fall through to the stop branch. vpnMode persists between calls.
   */
  public synchronized int onStartCommand(Intent intent, int flags, int startId)
  {
    Logger.info("FilterVpnService", "onStartCommand()");
    int flag = 0;
    if (intent != null) {
      if (intent.hasExtra("start_flag"))
        flag = intent.getIntExtra("start_flag", FLAG_STOP);
      if (intent.hasExtra("MODE"))
        this.vpnMode = intent.getIntExtra("MODE", MODE_UNKNOW);
    }
    Logger.info("FilterVpnService", "start: " + flag + " mode: " + this.vpnMode);
    // A reconfig never starts or stops the interface itself. Outside full mode it broadcasts
    // STOP_WITH_FULL_MODE to the accessibility service's receiver.
    if (flag == FLAG_RECONFIG) {
      if (this.vpnMode != FULL_MODE) {
        Logger.info("FilterVpnService", "full mode not start, not need to reconfig");
        sendBroadcast(new Intent("com.lorrelix.dzzz.STOP_WITH_FULL_MODE"));
      } else {
        // Reached only with a non-null intent, since the flag is FLAG_RECONFIG. A null curr_apps
        // becomes a one-element list holding null.
        String currentApp = intent.getStringExtra("curr_apps");
        ArrayList apps = new ArrayList();
        apps.add(currentApp);
        onActivePackagesChanged(apps);
      }
      return START_STICKY;
    }
    if (flag == FLAG_START) {
      // Normal mode refuses to start while the screen is on. Full and test modes start regardless
      // of the screen.
      if ((this.vpnMode != FULL_MODE) && (this.vpnMode != TEST_MODE) && (ScreenUtil.isScreenOn(getApplicationContext()))) {
        Logger.warn("FilterVpnService", "screen is on and not fullmode, don't start vpn");
        return START_NOT_STICKY;
      }
      // A repeated start while running returns without rebuilding anything.
      if (this.firewallRunning) {
        Logger.info("FilterVpnService", "already start");
        return START_REDELIVER_INTENT;
      }
      if (!startFirewall()) {
        return START_NOT_STICKY;
      }
      // With accessibility on, the broadcast reaches the accessibility service's full-mode
      // receiver. Otherwise the poll timer runs in its place.
      if (this.vpnMode == FULL_MODE)
        if (!PrefUtil.getBoolean(getApplicationContext(), "accessibilityState")) {
          startPollTimer();
        } else {
          sendBroadcast(new Intent("com.lorrelix.dzzz.START_WITH_FULL_MODE"));
        }
    }
    else
    {
      // Flag 0 and FLAG_STOP both land here. stopSelf(startId) stops the service only if no newer
      // start request has arrived.
      stopPollTimer();
      stopFirewall();
      sendBroadcast(new Intent("com.lorrelix.dzzz.STOP_WITH_FULL_MODE"));
      stopSelf(startId);
    }
    // With START_REDELIVER_INTENT, if the process is killed the system redelivers the last intent,
    // so its flag and mode are replayed.
    return START_REDELIVER_INTENT;
  }

  public boolean onUnbind(Intent intent)
  {
    Logger.info("FilterVpnService", "onUnbind()");
    return super.onUnbind(intent);
  }

  /**
   * Excludes the socket from the VPN through protect and returns 1 on success and 0 on failure.
   */
  public int protectSocket(int socket) {
    return protect(socket) ? 1 : 0;
  }
}

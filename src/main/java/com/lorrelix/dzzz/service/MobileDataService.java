/*
 * A started service that listens for screen on/off broadcasts for as long as it lives, and lets
 * other code arm or cancel a one-shot wakeup alarm whose broadcast reaches a receiver the service
 * registers on demand. start launches the service only when VpnPermission reports VPN mode, and
 * otherwise shows the denial dialog; stop stops it. Boolean flags guard each register, unregister,
 * schedule and cancel step, so repeated calls do nothing. showDozeTime turns the gap between
 * dozeStartTime and dozeEndTime into one of three toasts, and reportServiceAlive sends at most one
 * statistics event per twelve hours.
 */
package com.lorrelix.dzzz.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.stats.Statistics;
import com.lorrelix.dzzz.log.Logger;
import com.lorrelix.dzzz.setting.AppSetting;
import com.lorrelix.dzzz.setting.SettingManager;
import com.lorrelix.dzzz.util.VpnPermission;
import com.lorrelix.dzzz.view.VpnDeniedDialog;

public class MobileDataService extends Service {

    private static final String TAG = "MobileDataService";

    MobileDataHelper helper;

    /**
     * Starts at 0, so the first reportServiceAlive call always sends its event, because the
     * current epoch time is far above twelve hours.
     */
    private long lastAliveTime = 0;

    //屏幕开关睡眠的广播监听
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

    //监听执行alarm之后的广播
    private BroadcastReceiver alarmReceiver = new DisableAlarmReceiver(this);


    /**
     * Static, so this flag is shared by every instance of the service in the process, unlike the
     * two instance flags below.
     */
    private static boolean screenReceiverRegistered = false;
    private boolean alarmScheduled = false;
    private boolean alarmReceiverRegistered = false;

    /**
     * Milliseconds; showDozeTime reads only their difference.
     */
    long dozeStartTime;
    long dozeEndTime;

    //设置一个到时关闭移动数据的alarm
    final void scheduleDisableAlarm(long timeoutms) {
        // While an alarm is pending, further calls are ignored, so the first deadline stands
        // rather than being pushed back.
        if (!alarmScheduled) {
            // This action must match the one in cancelDisableAlarm and in the
            // registerAlarmReceiver filter, or cancelling and receiving will not find this alarm.
            Intent intent = new Intent("com.example.dataControl.ACTION_TIME_TO_DISABLE_MOBILEDATA");
            setAlarm(timeoutms, intent);
            alarmScheduled = true;
        }
    }

    private void setAlarm(long timeoutms, Intent intent) {
        Logger.debug(TAG, "setUpAlaram " + intent.getAction() + " timeout: " + timeoutms);

        // Absolute wall-clock deadline; for example, timeoutms 60000 fires one minute from now,
        // waking the device if it is asleep.
        long tstart = System.currentTimeMillis() + timeoutms;
        // Request code 0 plus the intent's action is what cancelAlarm rebuilds to match this
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager man = (AlarmManager) getSystemService(ALARM_SERVICE);
        // set replaces any earlier alarm that uses an equal PendingIntent.
        man.set(AlarmManager.RTC_WAKEUP, tstart, pendingIntent);

    }

    public static void start(Context context) {
        Logger.info(TAG, "start");

        //判断是否已经获得了vpn权限
        if (VpnPermission.isVpnMode(context)) {
            Logger.debug(TAG, "vpn is permit");
            context.startService(new Intent(context, MobileDataService.class));
        } else {
            Logger.debug(TAG, "vpn is not permit");

            //没有vpn权限的时候给出提示
            VpnDeniedDialog.show(context);

        }
    }

    private void cancelAlarm(Intent intent) {
        Logger.debug(TAG, "cancel alarm " + intent);
        // Built the same way as in setAlarm, so it equals the scheduled PendingIntent and the
        // cancel takes effect.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    final void cancelDisableAlarm() {
        if (alarmScheduled) {
            Intent intent = new Intent("com.example.dataControl.ACTION_TIME_TO_DISABLE_MOBILEDATA");
            cancelAlarm(intent);
            // Cleared so a later scheduleDisableAlarm arms a new alarm.
            alarmScheduled = false;
        }
    }

    public static void stop(Context context) {
        Logger.debug(TAG, "stop");

        Intent vpnService = new Intent(context, MobileDataService.class);
        context.stopService(vpnService);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");

        registerScreenReceiver();
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");

        unregisterScreenReceiver();

        super.onDestroy();
    }


    final void registerAlarmReceiver() {
        if (!alarmReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.example.dataControl.ACTION_TIME_TO_DISABLE_MOBILEDATA");
            // The alarm's broadcast comes from this app, so other apps are kept out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(alarmReceiver, filter);
            }
            // The flag also keeps unregisterAlarmReceiver from calling unregisterReceiver on a
            // receiver that was never registered, which would throw.
            alarmReceiverRegistered = true;
        }
    }

    final void unregisterAlarmReceiver() {
        if (alarmReceiverRegistered) {
            unregisterReceiver(alarmReceiver);
            alarmReceiverRegistered = false;
        }
    }

    //注册亮屏和息屏的广播监听
    private void registerScreenReceiver() {

        if (!screenReceiverRegistered) {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen on/off broadcasts reach only receivers registered at runtime like this one,
            // not ones declared in the manifest.
            registerReceiver(screenReceiver, filter);
            screenReceiverRegistered = true;
        }

    }

    //移除亮屏和息屏的广播监听
    private void unregisterScreenReceiver() {
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart()");

        // Sticky: if the system kills the service, it recreates it later with a null intent, which
        // this method never reads.
        return START_STICKY;
    }

    //计算睡眠时间
    final void showDozeTime() {
        AppSetting setting = SettingManager.getAppSetting(getApplicationContext());
        // quietMode suppresses the toast; a missing setting still shows it.
        if (setting != null && setting.quietMode) {
            return;
        }
        long time = dozeEndTime - dozeStartTime;
        Logger.debug(TAG, "dozeTime " + time / 1000 + "sec");
        String toastText;
        // Buckets are under one hour, under four hours, and longer; e.g. two hours gives
        // doze_some_time. A negative difference falls in the first bucket.
        if (time < DateUtils.HOUR_IN_MILLIS) {
            toastText = getResources().getString(R.string.doze_a_while);
        } else if (time < 4 * DateUtils.HOUR_IN_MILLIS) {
            toastText = getResources().getString(R.string.doze_some_time);
        } else {
            toastText = getResources().getString(R.string.doze_long_time);
        }
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }


    public void reportServiceAlive() {
        long now = System.currentTimeMillis();
        //每12小时统计一次
        if (now - lastAliveTime > 12 * DateUtils.HOUR_IN_MILLIS) {
            Statistics.onEvent("serviceAlive");
            lastAliveTime = now;
        }
    }

}

/*
 * Runs one callback once after a delay by pairing an AlarmManager wake-up alarm with a broadcast
 * receiver registered at runtime. schedule drops any earlier alarm, registers the receiver for an
 * action named after the callback's class, and sets the alarm to broadcast that action.
 * AlarmReceiver then unregisters, clears the callback and intent, and runs the callback. The
 * package-private callback and pendingIntent fields are the state shared with AlarmReceiver.
 */
package com.lorrelix.dzzz.util.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.dzzz.log.DozeLog;

/**
 * A timer that calls onAlarm callback after delay. This class uses AlarmManager
 */
public class AlarmTimer implements Timer{
    private final Context context;
    Callback callback;
    PendingIntent pendingIntent;
    /**
     * One receiver instance is reused for every registration; scheduled records whether it is
     * registered, so it is never registered or unregistered twice.
     */
    private BroadcastReceiver receiver = new AlarmReceiver(this);
    private boolean scheduled;

    public AlarmTimer(Context context){
        this.context = context;
    }

    private void registerReceiver(String action){
        if(scheduled) return;
        scheduled = true;
        IntentFilter intentFilter = new IntentFilter(action);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    private void clearAlarm(){
        AlarmManager alarm = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        if(pendingIntent != null){
            alarm.cancel(pendingIntent);
            pendingIntent = null;
        }
        unregisterReceiver();
        callback = null;
    }

    void unregisterReceiver(){
        if(scheduled){
            context.unregisterReceiver(receiver);
            scheduled = false;
        }
    }

    @Override
    public void cancel(){
        clearAlarm();
    }

    @Override
    public void schedule(final long delay, final Callback callback){
        if(callback == null){
            DozeLog.warn("AlarmTimer", "callback is null");
            return;
        }

        // A timer holds at most one alarm: an earlier one is cancelled, its receiver unregistered
        // and its callback dropped.
        if(pendingIntent != null) clearAlarm();
        this.callback = callback;
        final String action = callback.getClass().getName();
        registerReceiver(action);
        final Intent intent = new Intent(action);
        // Wall-clock target for RTC_WAKEUP: a delay of 60000 fires one minute after now.
        long delayInMillis = System.currentTimeMillis() + delay;
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) alarm.set(AlarmManager.RTC_WAKEUP, delayInMillis, pendingIntent);
        else{

            // From KitKat, set may defer and batch alarms, so setExact keeps the requested time.
            alarm.setExact(AlarmManager.RTC_WAKEUP, delayInMillis, pendingIntent);
        }
    }


}

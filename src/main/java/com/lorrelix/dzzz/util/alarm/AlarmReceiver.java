package com.lorrelix.dzzz.util.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlarmReceiver extends BroadcastReceiver{

    final AlarmTimer timer;

    AlarmReceiver(AlarmTimer timer){
        this.timer = timer;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Unregister the receiver when done with it.
        timer.unregisterReceiver();
        // Unregistering first makes delivery one-shot; clearing the intent lets the next schedule
        // skip cancelling. Both are cleared before the callback runs, so an alarm it schedules
        // on this timer keeps its own.
        Callback callback = timer.callback;
        timer.callback = null;
        timer.pendingIntent = null;
        if(callback != null) callback.onAlarm();

    }
}

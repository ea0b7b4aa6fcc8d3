package com.lorrelix.dzzz.service.mode;

import android.os.Build;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.util.alarm.Callback;

class VpnEstablishCallback implements Callback
{
    final ScreenReceiver receiver;

    VpnEstablishCallback(ScreenReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void onAlarm() {
        // The lock times out after 3000 ms and releases itself; nothing calls release.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && receiver.normalMode.wakeLock != null){
            // pre-Lollipop: keep the CPU awake while the vpn is set up
            receiver.normalMode.wakeLock.acquire(3000L);
        }
        DozeLog.debug("ModeNormal", "establishVpn() ");
        // Stamped only once the vpn is up; this is the start the doze toast measures from. A failed
        // start leaves 0, so screen on tells of no doze.
        if(receiver.normalMode.vpnHandler.establishVpn(receiver.normalMode.dozeService)){
            receiver.normalMode.dozeStartTime = System.currentTimeMillis();
        }
    }
}

/*
 * Turns screen broadcasts into NormalMode's doze cycle. On screen off it clears the start stamp
 * and arms the one-minute VPN timer. On screen on it cancels that timer and tears the VPN down; if
 * a VPN start was stamped, it also records the end and shows the doze toast.
 */
package com.lorrelix.dzzz.service.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lorrelix.dzzz.log.DozeLog;

class ScreenReceiver extends BroadcastReceiver
{
    final NormalMode normalMode;
    ScreenReceiver( NormalMode normalMode )
    {
        super();
        this.normalMode = normalMode;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        DozeLog.debug( "ModeNormal", "onReceive: " + action );

        if ( Intent.ACTION_SCREEN_OFF.equals( action ) )
        {
            // Cleared so that a screen on before the timer fires, or a failed VPN start, shows no
            // toast.
            normalMode.dozeStartTime = 0L;
            // One minute after screen off.
            normalMode.dozeTimer.schedule( DateUtils.MINUTE_IN_MILLIS, new VpnEstablishCallback(this) );
        }
        else if ( Intent.ACTION_SCREEN_ON.equals( action ) )
        {
            normalMode.dozeTimer.cancel();

            // disable local VPN
            normalMode.vpnHandler.destroyVpn();

            // The start stamp is set only by the timer callback after the VPN came up.
            if(normalMode.dozeStartTime>0){
                normalMode.dozeEndTime = System.currentTimeMillis();
                normalMode.showDozeToast();
            }
        }
    }

}

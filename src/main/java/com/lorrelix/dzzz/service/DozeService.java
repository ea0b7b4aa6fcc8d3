/*
 * A VpnService controlled by start and stop, which each send the service an Intent whose "start"
 * extra is 0 or 1. onCreate sets up reporting, a Handler, the Controller from ControllerFactory
 * and an AliveReporter, and onStartCommand then starts or stops that controller. getBuilder and
 * getHandler give other classes a VpnService.Builder and this Handler. onRevoke, called when VPN
 * permission is withdrawn, stops the controller and the service.
 */
package com.lorrelix.dzzz.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;

import com.tencent.feedback.a.c;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.report.ReportManager;
import com.lorrelix.dzzz.service.controller.Controller;
import com.lorrelix.dzzz.service.controller.ControllerFactory;

/**
 * use vpn tunnel and intercept the connection
 */
public class DozeService extends VpnService {

    /**
     * control the service start and shutdown
     */
    public static void start(Context context) {

        Intent regIntent = new Intent(context, DozeService.class);
        regIntent.putExtra("start", 0);
        context.startService(regIntent);
    }


    public static void stop(Context context) {

        DozeLog.debug("DozeService", "stop()");
        Intent regIntent = new Intent(context, DozeService.class);
        regIntent.putExtra("start", 1);
        context.startService(regIntent);
    }


    private AliveReporter aliveReporter;

    private Controller tunnel;

    private Handler handler;

    private boolean running;


    private void startTunnel() {
        tunnel.start();
    }

    private void stopTunnel() {

        if (tunnel != null) {
            tunnel.stop();
            // stopSelf is called only when a controller exists.
            stopSelf();
        }
    }

    /**
     * Builder is an inner class of VpnService and needs a service instance, so
     * InterfaceHandler.createBuilder gets its builder through this method.
     */
    public Builder getBuilder() {
        Builder builder = new Builder();
        DozeLog.debug("DozeService", "getBuilder(), " + builder);
        return builder;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate() {
        DozeLog.debug("DozeService", "onCreate()");
        super.onCreate();

        ReportManager.getInstance().init(getApplicationContext(), 12);
        c.a(this);

        // A Handler created with no arguments binds to the thread running onCreate, which for a
        // service is the main thread.
        handler = new Handler();
        tunnel = ControllerFactory.createController(this);

        aliveReporter = new AliveReporter(getApplicationContext());
        aliveReporter.start();
    }

    @Override
    public void onDestroy() {
        DozeLog.debug("DozeService", "onDestroy()");

        super.onDestroy();
        tunnel = null;

        if (aliveReporter != null) {
            aliveReporter.stop();
            aliveReporter = null;
        }
    }

    @Override
    public void onRevoke() {
        DozeLog.debug("DozeService", "onRevoke()");
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DozeLog.debug("DozeService", "onStartCommand()");

        int resultCode;

        // A missing extra defaults to 1, so an intent without "start" stops the tunnel.
        switch (intent.getIntExtra("start", 1)) {

            case 0:
                startTunnel();
                running = true;
                // START_REDELIVER_INTENT makes the system redeliver this start intent after
                // killing the service, which starts the tunnel again.
                resultCode = START_REDELIVER_INTENT;
                break;
            case 1:
                running = false;
                stopTunnel();
                // START_NOT_STICKY keeps a stopped service from being restarted after it is
                // killed.
                return START_NOT_STICKY;

            default:
                // Any other value leaves the tunnel and running unchanged.
                resultCode = START_REDELIVER_INTENT;
                break;
        }

        return resultCode;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DozeLog.debug("DozeService", "onUnbind()");
        return super.onUnbind(intent);
    }



}

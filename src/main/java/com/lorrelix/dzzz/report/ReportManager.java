/*
 * A process-wide singleton that passes events on to the report back ends chosen in init. report
 * and reportKeyValue reach only the proxies that were created, so calls made before init do
 * nothing. The report argument of init is a bit mask: 0x1 enables DrReportProxy, 0x4 enables
 * BeaconReportProxy and 0x8 runs the AppsFlyer tracking setup. For example, report = 5 (0x1 | 0x4)
 * creates both proxies and skips AppsFlyer.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.lorrelix.dzzz.log.NoopLog;

public class ReportManager {
    private static ReportManager instance = null;
    private Context context;
    private BeaconReportProxy beaconProxy;
    private DrReportProxy drProxy = null;
    private ContextHolder appsFlyerProxy = null;
    private ReportManager() {

    }

    /**
     * Creates the instance on first use; the second null check inside the lock keeps two threads
     * that race here from both building one.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    //init all services only when report is required.
    public void init(Context contex, int report) {
        NoopLog.error("ReportManager","init");
        context = contex;

        if ((report & 0x1) != 0) {
            drProxy = new DrReportProxy(context);
            drProxy.init();
        }

        if ((report & 0x4) != 0) {
            beaconProxy = new BeaconReportProxy(context);
            beaconProxy.init();
        }

        if ((report & 0x8) != 0) {
            appsFlyerProxy = new ContextHolder(context.getApplicationContext());
            AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
            AppsFlyerProperties.getInstance().set("collectFacebookAttrId", false);
            AppsFlyerLib.sendTracking(context.getApplicationContext());
        }

    }

    /**
     * AppsFlyer gets no events here; only the proxies that exist receive them.
     */
    public void report(String ev) {
        if (drProxy != null) {
            drProxy.report(ev);
        }

        if (beaconProxy != null) {
            beaconProxy.report(ev);
        }

    }

    public void reportKeyValue(String ev, String value){
        if (drProxy != null) {
            drProxy.reportKeyValue(ev, value);
        }

        if (beaconProxy != null) {
            beaconProxy.reportKeyValue(ev, value);
        }
    }
}

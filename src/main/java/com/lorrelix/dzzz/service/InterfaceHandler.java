/*
 * Keeps one process-wide VPN interface for DozeService and decides which apps bypass it.
 * establishVpn builds a tunnel that routes all IPv4 traffic. Depending on usesNativeFirewall, it
 * either excludes allow-listed apps through the builder or hands the tunnel descriptor and this
 * handler to the native Firewall; destroyVpn undoes this and clears the service. setAllowList,
 * disallowPackages and isNeedBlock share allowList under lock, and reconfig applies a changed list
 * by rebuilding the tunnel or calling the native reconfig. getPcapFileName, isNeedBlock,
 * protectSocket and reconfig return early while service is null.
 */
package com.lorrelix.dzzz.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.tencent.feedback.a.c;
import com.lorrelix.dzzz.DozeControl;
import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.report.GuidHelper;
import com.lorrelix.dzzz.report.ReportStats;
import com.lorrelix.dzzz.util.VpnUtils;
import com.lorrelix.dzzz.view.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * VPN configuration and management
 */
public class InterfaceHandler {


    /**
     * Broadcast by onStartFailed when VPN permission is granted but the tunnel still could not be
     * opened.
     */
    public static final String ACTION_VPN_CANNOT_START = "com.lorrelix.dzzz.service.VPN_CANNOT_START";

    private static InterfaceHandler instance = null;

    /**
     * Guards only allowList; the other fields are read and written without it.
     */
    private static final Object lock = new Object();

    /**
     * Set by establishVpn and cleared by destroyVpn.
     */
    private DozeService service;

    /**
     * Set true before the tunnel is built, so a repeated establishVpn returns at once; it goes
     * back to false when opening fails.
     */
    private boolean established;

    /**
     * Null whenever no tunnel is open.
     */
    private ParcelFileDescriptor vpnInterface;

    /**
     * Names of packages that bypass the tunnel; this is the list object passed to setAllowList,
     * not a copy.
     */
    private ArrayList allowList;

    private InterfaceHandler() {

    }





    private VpnService.Builder createBuilder(DozeService service) {
        VpnService.Builder b = service.getBuilder();
        b.addAddress("10.0.0.1", 32);
        b.addRoute("0.0.0.0", 0); // intercept all the address

        return b;
    }

    private ArrayList addRequiredPackages(ArrayList list) {

        if (list == null) {
            return null;
        }

        // Changes the list in place: when any of these three names is present, one more name is
        // appended, and only if it is missing, so repeated calls add no duplicates.
        if (list.contains("jp.naver.line.android") || list.contains("com.whatsapp")
                || list.contains("com.google.android.talk")) {

            if (!list.contains("com.google.android.gms")) {
                list.add("com.google.android.gms");
            }
        }
        return list;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void disallowPackages(VpnService.Builder builder) {

        // addDisallowedApplication needs API 21, and in native mode Firewall works with
        // isNeedBlock instead, so nothing is excluded here.
        if (usesNativeFirewall()) {
            return;
        }
        synchronized (lock) {

            if (allowList == null) {
                return;
            }

            for (String s : (ArrayList<String>) allowList) {

                try {
                    DozeLog.debug("InterfaceHandler", "disallowPgk: " + s);
                    builder.addDisallowedApplication(s);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    DozeLog.debug("InterfaceHandler", "name not found:" + s);
                }
            }
        }
    }


    private boolean usesNativeFirewall() {
        // Below API 21 the native firewall is always used; from API 21 on, the useJniAboveLollipop
        // resource decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || service.getResources().getBoolean(R.bool.useJniAboveLollipop);
    }

    private void onStartFailed() {

        DozeLog.warn("InterfaceHandler", "vpn start failed!");

        if (service != null) {
            // Without permission the user gets a notification and the feature is disabled; with
            // permission the failure is shown as a toast and ACTION_VPN_CANNOT_START is broadcast.
            if (!VpnUtils.isVpnPrepared(service)) {
                DozeLog.warn("InterfaceHandler", "   no vpn permission");
                NotificationHelper.showNotification(service.getApplicationContext());
                DozeControl.disable(service.getApplicationContext());
            } else {

                Toast.makeText(
                        service,
                        service.getString(R.string.reboot_to_work),
                        Toast.LENGTH_LONG
                ).show();
                service.sendBroadcast(new Intent(InterfaceHandler.ACTION_VPN_CANNOT_START));
            }
        }
    }

    private void openTunnel(VpnService.Builder builder) {

        try {
            // establish() returns null when the app isn't prepared or permission was revoked, and
            // both catches below also leave null, so every failure reaches onStartFailed.
            vpnInterface =  builder.setSession("FilterVpn").setMtu(1500).establish();
        }
        catch (IllegalStateException e) {
            DozeLog.debug("InterfaceHandler", "establishVpn exception");
            DozeLog.debug("InterfaceHandler", e.toString());
            vpnInterface = null;
            // The cause is wrapped with a label naming the caught type before it is passed on
            // together with debug info.
            RuntimeException e2 = new RuntimeException("CatchIllegalStateException", e);

            c.a(new Thread(), e2, ReportStats.getDebugInfo(service), null);
        }
        catch (IllegalArgumentException e) {
            DozeLog.debug("InterfaceHandler", "establishVpn exception");
            DozeLog.debug("InterfaceHandler", e.toString());
            vpnInterface = null;


            RuntimeException e2 = new RuntimeException("CatchIllegalArgumentException", e);

            c.a(new Thread(), e2, ReportStats.getDebugInfo(service), null);
        }

        if (vpnInterface == null) {
            onStartFailed();
        }
    }

    public static InterfaceHandler getInstance() {
        // Created lazily on first use and shared by every caller afterwards.
        if (instance == null) {
            synchronized (InterfaceHandler.class) {
                if (instance == null)
                    instance = new InterfaceHandler();
            }
        }
        return instance;
    }

    public void destroyVpn() {

        DozeLog.debug("InterfaceHandler", "destroyVpn()");

        // Does nothing unless a tunnel is up, so a second call, or a call before any establishVpn,
        // has no effect.
        if (!established) {

            DozeLog.warn("InterfaceHandler", "not established");
            return;
        }

        established = false;
        if (vpnInterface != null) {

            // In native mode the descriptor is handed to stopFireWall instead of being closed
            // here.
            if (usesNativeFirewall()) {
                Firewall.stopFireWall(vpnInterface.getFileDescriptor());
            } else {

                try {
                    vpnInterface.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            vpnInterface = null;
        }

        ReportStats.saveLastDisableTime(service);
        // Clearing service makes getPcapFileName, isNeedBlock, protectSocket and reconfig return
        // early afterwards.
        service = null;
    }


    public boolean establishVpn(DozeService service) {
        DozeLog.warn("InterfaceHandler", "establishVpn()");

        if (established) {

            DozeLog.warn("InterfaceHandler", "already established");
            return true;
        }

        established = true;
        this.service = service;

        VpnService.Builder builder = createBuilder(this.service);
        disallowPackages(builder);
        openTunnel(builder);

        if (vpnInterface == null) {
            established = false;
            // The success count is reset on failure and incremented on success.
            ReportStats.resetSuccessCount(this.service);
            return false;
        }

        ReportStats.incrementSuccessCount(this.service);

        // The descriptor and this handler go to native code only after establish has succeeded.
        if (usesNativeFirewall()) {
            // if vpn start successfully, start the firewall
            Firewall.startFireWall(vpnInterface.getFileDescriptor(), this);
        }

        return true;
    }


    public String getPcapFileName() {

        DozeLog.debug("InterfaceHandler", "getPcapFileName()");

        if (service == null) {
            return null;
        }

        // The file name is the GUID from GuidHelper plus ".pcap", placed in the app's external
        // cache directory.
        return service.getExternalCacheDir() + "/" +
                GuidHelper.getOrCreateGuid(service.getApplicationContext()) + ".pcap";
    }

    /**
     * Returns 1 to block and 0 to let an app through; no service, no allow list or an unknown uid
     * all count as block. If packages "a" and "b" share a uid and only "b" is allowed, the result
     * is 0.
     */
    public int isNeedBlock(int uid) {

        if (service == null) {
            return 1;
        }

        synchronized (lock){
            if (allowList == null) {
                return 1;
            }
            PackageManager pm = service.getPackageManager();

            // getPackagesForUid returns null for a uid that no installed package owns.
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) {
                return 1;
            }

            // the packages has uid, so we can use them as one app;
            for (String pkg : packages) {
                if (allowList.contains(pkg)) {
                    return 0;
                }
            }
        }

        return 1;
    }

    public int protectSocket(int socket) {

        if (service == null) {
            return 0;
        }

        // Returns 1 when VpnService.protect succeeds, so that socket's traffic goes outside the
        // tunnel, and 0 otherwise, including when there is no service.
        if (service.protect(socket)) {
            return 1;
        }
        return 0;
    }


    /**
     * rebuild the tunnel or reconfigure the native firewall
     */
    public void reconfig() {

        if (service == null) {
            return;
        }

        // This is the negation of usesNativeFirewall(): builder exclusions are fixed once a tunnel
        // is established, so a changed list needs a new tunnel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !service.getResources().getBoolean(R.bool.useJniAboveLollipop)) {

            // The old descriptor is kept so it is closed only after the new tunnel has been
            // attempted.
            ParcelFileDescriptor previous = vpnInterface;
            VpnService.Builder builder = createBuilder(service);
            disallowPackages(builder);
            openTunnel(builder);
            // The new tunnel replaces the previous one, whose descriptor is closed here; a failed
            // one leaves none, so a later establishVpn builds it again.
            established = vpnInterface != null;
            if (previous != null) {
                try {
                    previous.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // In native mode the firewall itself applies the new allow list, and the tunnel stays
            // as it is.
            Firewall.reconfig();
        }
    }

    /**
     * set the list of packages that bypass the tunnel
     */
    public void setAllowList(ArrayList list) {

        // Locked because isNeedBlock and disallowPackages read allowList under the same lock; the
        // caller's own list is stored and may gain an entry from addRequiredPackages.
        synchronized (lock) {
            allowList = list;
            addRequiredPackages(allowList);
        }
    }
}

// Stand-in for the device's VPN (the platform's VpnService.Builder and VPN manager), which Robolectric lacks.
// Registered for every run in src/test/resources/robolectric.properties. Only what the app calls.
package com.lorrelix.dzzz.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What one establish() set up: the tunnel's file descriptor and its configuration. */
    public static class Tunnel {
        public final String session;
        public final int mtu;
        public final List<String> addresses;
        public final List<String> routes;
        public final List<String> disallowed;
        public final ParcelFileDescriptor fd;

        Tunnel(ShadowVpnServiceBuilder b, ParcelFileDescriptor fd) {
            session = b.session;
            mtu = b.mtu;
            addresses = new ArrayList<>(b.addresses);
            routes = new ArrayList<>(b.routes);
            disallowed = new ArrayList<>(b.disallowed);
            this.fd = fd;
        }

        /** The tunnel is up while the app has not closed its descriptor. */
        public boolean isOpen() {
            return fd.getFileDescriptor().valid();
        }
    }

    private static Tunnel lastEstablished;
    private static int establishCount;
    private static boolean failing;

    @RealObject private VpnService.Builder realBuilder;
    private String session;
    private int mtu;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    /** The last tunnel established, or null. */
    public static Tunnel getLastEstablished() {
        return lastEstablished;
    }

    public static int getEstablishCount() {
        return establishCount;
    }

    /** Makes establish() fail (return null) as the VPN manager does when it cannot set up the interface. */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    public static void reset() {
        lastEstablished = null;
        establishCount = 0;
        failing = false;
    }

    private static String checked(String address, int prefixLength) {
        // The platform builder also refuses loopback addresses, and addAddress refuses the
        // wildcard address; this stub accepts both.
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        try {
            int bits = InetAddress.getByName(address).getAddress().length * 8;
            if (prefixLength < 0 || prefixLength > bits) {
                throw new IllegalArgumentException("Bad prefix length " + prefixLength);
            }
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
        return address + "/" + prefixLength;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(checked(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(checked(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        return realBuilder;
    }

    /** Null without the user's consent (VpnService.prepare) or while failing, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        // setFailing(true) makes this return null even with consent held; the platform builder has
        // no such switch.
        if (failing || VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            // Where the platform hands back a tun interface, this stub returns the read end of a
            // pipe whose write end is closed at once, so reads hit end of stream and no packets
            // ever arrive.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            lastEstablished = new Tunnel(this, pipe[0]);
            establishCount++;
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

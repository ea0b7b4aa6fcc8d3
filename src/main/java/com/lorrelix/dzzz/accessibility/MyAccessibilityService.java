/*
 * Hosts a list of accessibility clients and forwards each event from the system to every client in
 * the order they were added. Clients join through registerClient or leave by class name through
 * unregisterClient. A receiver, registered in onCreate for the register and unregister client
 * actions, is paired with these. The list is created in onCreate and set to null in onDestroy, so
 * event delivery and registerClient depend on running between those two calls. Connecting,
 * interrupting and destroying the service each send the same state-changed broadcast.
 */
package com.lorrelix.dzzz.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.util.MainHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MyAccessibilityService extends AccessibilityService {
    /**
     * Built with this service so it can reach the client methods; it is registered for the two
     * client actions in registerClientReceiver.
     */
    private BroadcastReceiver receiver = new ClientRegistrationReceiver(this);

    private ArrayList<AccessibilityClient> clients;
    /**
     * Keeps the receiver from being registered or unregistered twice, since both methods check and
     * flip this flag first.
     */
    private boolean receiverRegistered;

    public static boolean isServiceEnabled(Context context) {
        return MainHelper.isAccessibilityEnabled(context, MyAccessibilityService.class.getCanonicalName());
    }

    private void registerClientReceiver() {
        if (!this.receiverRegistered) {
            this.receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lorrelix.dzzz.accessibility.ACTION_REGISTER_CLIENT");
            intentFilter.addAction("com.lorrelix.dzzz.accessibility.ACTION_UNREGISTER_CLIENT");
            // From Android 13 a receiver registered at runtime must declare whether it is
            // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.receiver, intentFilter);
            }
        }
    }

    /**
     * Removes only the first client whose runtime class name equals clientClass, then calls its
     * onUnregister. A null name or a name with no match changes nothing.
     */
    void unregisterClient(String clientClass) {
        NoopLog.warn("AccesibilityService", "unRegisterClient(), client: " + clientClass);
        if (clientClass != null) {
            Iterator<AccessibilityClient> it = this.clients.iterator();
            while (it.hasNext()) {
                AccessibilityClient accessibilityClient = it.next();
                if (accessibilityClient.getClass().getName().equals(clientClass)) {
                    // Returning right after the removal means the iterator is never advanced over
                    // the changed list, so it cannot throw a ConcurrentModificationException.
                    this.clients.remove(accessibilityClient);
                    accessibilityClient.onUnregister();
                    return;
                }
            }
        }
    }

    private void unregisterClientReceiver() {
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            unregisterReceiver(this.receiver);
        }
    }

    /**
     * Each client is told before the list is dropped.
     */
    private void unregisterAllClients() {
        NoopLog.warn("AccesibilityService", "unRegisterAllClient()");
        Iterator<AccessibilityClient> it = this.clients.iterator();
        while (it.hasNext()) {
            it.next().onUnregister();
        }
        this.clients = null;
    }

    private void broadcastServiceState() {
        sendBroadcast(new Intent("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED"));
    }

    public void registerClient(AccessibilityClient accessibilityClient) {
        NoopLog.warn("AccesibilityService", "registerClient(), client: " + accessibilityClient);
        // A null client or one already in the list (by equals) is ignored, so onRegister runs
        // once per client.
        if (accessibilityClient != null && !this.clients.contains(accessibilityClient)) {
            this.clients.add(accessibilityClient);
            accessibilityClient.onRegister(this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Clients receive the event one after another, in the order they were added.
        Iterator<AccessibilityClient> it = this.clients.iterator();
        while (it.hasNext()) {
            AccessibilityClient next = it.next();
            next.onAccessibilityEvent(accessibilityEvent);
        }
    }

    @Override
    public void onCreate() {
        DozeLog.debug("AccesibilityService", "onCreate()");
        super.onCreate();
        // Made before the client receiver is registered, so a client that registers before the
        // system connects the service is kept.
        this.clients = new ArrayList<>();
        registerClientReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DozeLog.debug("AccesibilityService", "onDestroy()");
        // Observers get the state broadcast first; then each client is told and the list is
        // dropped, and the receiver is removed last.
        broadcastServiceState();
        unregisterAllClients();
        unregisterClientReceiver();
    }

    @Override
    public void onInterrupt() {
        DozeLog.debug("AccesibilityService", "onInterrupt()");
        broadcastServiceState();
    }

    @Override
    protected void onServiceConnected() {
        NoopLog.warn("AccesibilityService", "onServiceConnected()");
        super.onServiceConnected();
        broadcastServiceState();
    }
}

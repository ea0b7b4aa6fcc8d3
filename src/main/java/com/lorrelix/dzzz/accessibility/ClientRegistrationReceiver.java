/*
 * Lets broadcasts add or remove clients of the accessibility service. For the register action, it
 * creates an object of the class named in the extra through its public no-argument constructor and
 * passes it to the service. For the unregister action, it passes only the class name, so the
 * service finds and drops the client it holds by that name.
 */
package com.lorrelix.dzzz.accessibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;

/**
 * Registers a new instance of the client class named in "client_class", or unregisters that name.
 */
class ClientRegistrationReceiver extends BroadcastReceiver {

    final MyAccessibilityService service;

    ClientRegistrationReceiver(MyAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String clientClass = intent.getStringExtra("client_class");
        if ("com.lorrelix.dzzz.accessibility.ACTION_REGISTER_CLIENT".equals(intent.getAction())) {
            try {
                // Every failure is caught and only logged, so a bad broadcast never reaches the
                // service. This covers a missing extra (a null name), an unknown class, a class
                // without a usable no-argument constructor, or one that does not implement
                // AccessibilityClient.
                service.registerClient((AccessibilityClient) Class.forName(clientClass).newInstance());
            } catch (Exception e) {
                NoopLog.warn("AccesibilityService", "cannot create client " + clientClass + ": " + e);
            }
        } else if ("com.lorrelix.dzzz.accessibility.ACTION_UNREGISTER_CLIENT".equals(intent.getAction())) {
            // Any other action is ignored.
            service.unregisterClient(clientClass);
        }
    }
}

/*
 * Drives MyAccessibilityService directly through its lifecycle callbacks and checks the broadcasts
 * it sends. Clients are added and removed through AppDetectClient's broadcasts, and window events
 * are handed to the service by hand. The sent helper reads every broadcast recorded since the test
 * began, so each count is a running total over the whole test, not a count for one step.
 */
package com.lorrelix.dzzz.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so that queued broadcasts are recorded. It returns the chosen
     * extra of each matching broadcast in send order; the callers that pass a null extra only use
     * the size.
     */
    private List<String> sent(String action, String extra) {
        idleMainLooper();
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                values.add(i.getStringExtra(extra));
            }
        }
        return values;
    }

    /**
     * Builds an event of the given type and package and calls the service as the system would.
     */
    private static void window(MyAccessibilityService service, int type, String pkg) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    // Job 15
    @Test
    public void connectedServiceForwardsWindowChangesToRegisteredClient() {
        String state = "com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED";
        String current = "com.lorrelix.dzzz.accessibility.CURRENT_APP_CHANGED";
        ServiceController<MyAccessibilityService> controller =
                Robolectric.buildService(MyAccessibilityService.class).create();
        MyAccessibilityService service = controller.get();
        service.onServiceConnected();
        // Connecting sends the first state broadcast.
        assertEquals(1, sent(state, null).size());

        AppDetectClient.sendRegisterBroadcast(app);
        idleMainLooper();
        int changed = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        window(service, changed, "com.example.mail");
        window(service, changed, "com.example.mail"); // the same package twice: one broadcast
        // A window change with no package sends nothing.
        window(service, changed, null);
        // A click is not a window change, so only the change to maps on the next line counts.
        // Together with the repeated mail event, this leaves exactly two broadcasts.
        window(service, AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.maps");
        window(service, changed, "com.example.maps");
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), sent(current, "curr_app"));

        AppDetectClient.sendUnregisterBroadcast(app); // unregistered by its class name
        idleMainLooper();
        window(service, changed, "com.example.news");
        // After unregistering, the change to news adds no broadcast, so the total stays at 2.
        assertEquals(2, sent(current, "curr_app").size());

        service.onInterrupt();
        // onInterrupt sends the second state broadcast, and destroy sends the third.
        assertEquals(2, sent(state, null).size());
        controller.destroy();
        assertEquals(3, sent(state, null).size());
        AppDetectClient.sendRegisterBroadcast(app); // nobody listens any more
        // After destroy, no receiver matches the register action, so the service's receiver has
        // been removed.
        assertEquals(0, shadowOf(app).getReceiversForIntent(
                new Intent("com.lorrelix.dzzz.accessibility.ACTION_REGISTER_CLIENT")).size());
    }

    @Test
    public void clientRegisteredBeforeTheServiceIsConnectedIsKept() {
        ServiceController<MyAccessibilityService> controller =
                Robolectric.buildService(MyAccessibilityService.class).create();
        AppDetectClient.sendRegisterBroadcast(app); // the detector may ask before the system connects
        idleMainLooper();
        controller.get().onServiceConnected();
        window(controller.get(), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.mail");
        assertEquals(Arrays.asList("com.example.mail"), sent("com.lorrelix.dzzz.accessibility.CURRENT_APP_CHANGED", "curr_app"));
        controller.destroy();
    }
}

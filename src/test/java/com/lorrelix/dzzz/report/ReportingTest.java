/*
 * Tests of the reporting path. ReportManager is initialized with the application and a number, and
 * ReportFacade forwards events through it. ReportService accepts reports through its binder into
 * pendingReports and sends them on its own thread. Before each test the static ReportManager
 * instance is cleared by reflection, so every test calls init on a new one. Results are read from
 * ShadowLog entries under the stub tags.
 */
package com.lorrelix.dzzz.report;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorrelix.dzzz.IReportManager;
import com.lorrelix.dzzz.ReportManagerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The report stand-ins log what reaches them (tags BeaconStub, DrStub). */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same REPORT intent is passed to onBind later, so tests bind with the intent the service
     * was built from.
     */
    private final ServiceController<ReportService> controller = Robolectric.buildService(ReportService.class,
            new Intent("com.lorrelix.dzzz.action.REPORT").setClass(app, ReportService.class));

    @Before
    public void freshReportManager() throws Exception {
        Field instance = ReportManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the static singleton, so getInstance builds a new manager rather than one left
        // over from an earlier test.
        instance.set(null, null);
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /** Wakes the report thread as the end of its hour-long wait would, then waits for the drain. */
    private static void runReportThread(ReportService service, String expected) throws Exception {
        Field field = ReportService.class.getDeclaredField("reportThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        long end = System.currentTimeMillis() + 10000;
        while (thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.sleep(10);
        // notify must be called while holding the thread's monitor; otherwise Java throws
        // IllegalMonitorStateException.
        synchronized (thread) {
            thread.notify();
        }
        while (frequency(logs("DrStub"), expected) < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** A binder as another process sees it: no local interface, every call parceled to the stub. */
    private static IBinder remoteOf(final IBinder stub) {
        // A plain Binder has no attached interface, so asInterface on it builds the parceling
        // proxy instead of returning the stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void appInitHandsEventsToBeacon() {
        ReportManager.getInstance().init(app, 12);
        ReportFacade.report("doze_appStart");

        assertEquals("[init com.lorrelix.dzzz, event doze_appStart]", logs("BeaconStub").toString());
        assertTrue(logs("AppsFlyerStub").contains("tracking com.lorrelix.dzzz"));
        assertTrue(logs("DrStub").isEmpty());
    }

    @Test
    public void drProxyBindsReportServiceWhichSendsTheQueueOnItsThread() throws Exception {
        ReportService service = controller.create().get();
        // Binding to ReportService now yields this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReportService.class),
                service.onBind(controller.getIntent()));

        ReportManager.getInstance().init(app, 1);
        // Reported before the looper runs, so before the bind has been delivered; it still ends up
        // in the queue ahead of "late".
        ReportFacade.report("early");
        ReportFacade.reportFlag("pref_full_mode", true);
        shadowOf(Looper.getMainLooper()).idle();
        ReportFacade.report("late");

        // The flag report reaches DrStub directly as a key-value pair, without entering
        // pendingReports.
        assertTrue(logs("DrStub").contains("keyValue pref_full_mode=true"));
        assertEquals("[early, late]", service.pendingReports.toString());
        runReportThread(service, "event late");
        // Each queued event is logged twice under DrStub, and the queue is then empty.
        assertEquals(2, frequency(logs("DrStub"), "event early"));
        assertEquals(2, frequency(logs("DrStub"), "event late"));
        assertTrue(service.pendingReports.isEmpty());
        controller.destroy();
    }

    @Test
    public void callsThroughTheProxyArriveAtTheStub() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The recording stub shows that each proxy method reaches its matching stub method with
        // its arguments, in call order.
        IReportManager remote = ReportManagerStub.asInterface(remoteOf(new ReportManagerStub() {
            @Override public void reportEvent(String event) { calls.add("event " + event); }
            @Override public void reportEventWithCount(String name, int value) { calls.add("count " + name + " " + value); }
            @Override public void reportEventWithDetail(String name, String detail) { calls.add("detail " + name + " " + detail); }
        }));
        remote.reportEvent("a");
        remote.reportEventWithCount("b", 3);
        remote.reportEventWithDetail("c", "d");
        assertEquals("[event a, count b 3, detail c d]", calls.toString());

        ReportService service = controller.create().get();
        // An event sent through a remote proxy to the real service lands in pendingReports.
        ReportManagerStub.asInterface(remoteOf(service.onBind(controller.getIntent()))).reportEvent("far");
        assertEquals("[far]", service.pendingReports.toString());
        controller.destroy();
    }
}

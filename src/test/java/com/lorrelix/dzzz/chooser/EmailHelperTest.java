/*
 * Runs the feedback mail flow from MainActivity under Robolectric. A mail app is added by giving
 * the shadow package manager an activity with a mailto SENDTO filter, and the tests check the
 * dialogs, the started intents and what the chooser grid lists. The first test also joins the flow
 * to log collection. With debug mode on, each collect request the activity sends is read from the
 * started-service queue and delivered by hand to a LogCollectService built with a
 * ServiceController. Disabling doze then asks the feedback question and attaches a zip of the
 * collected log.
 */
package com.lorrelix.dzzz.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.GridView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.LogCollectService;
import com.lorrelix.dzzz.main.DebugMode;
import com.lorrelix.dzzz.main.MainActivity;
import com.lorrelix.dzzz.util.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class EmailHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void disablingDozeInDebugModeMailsTheCollectedLogs() throws Exception {
        addMailApp("com.example.mail", "Mail");
        // Debug mode is what makes switching doze on or off also start or stop log collection.
        DebugMode.setDebugMode(app, true);
        // A null prepare result means VPN consent is already held, so the main button enables doze
        // at once without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        File slot0 = new File(LogCollectService.getLogFileName(app, 0));
        MainActivity activity = launch();
        // The first collect request was sent while the launch showed the disabled screen;
        // startCommand(0, 1) runs it with flags 0 and start id 1.
        ServiceController<LogCollectService> collector = Robolectric.buildService(LogCollectService.class,
                nextCollect()).create().startCommand(0, 1);
        activity.findViewById(R.id.button).performClick();
        // Enabling doze sends another start request.
        assertTrue(nextCollect().getBooleanExtra("START", false));
        idle();
        activity.findViewById(R.id.quit_button).performClick();
        // Confirming quit disables doze, which sends the stop request and later shows the feedback
        // question.
        ShadowDialog.getLatestDialog().findViewById(R.id.diag_ok).performClick();
        // The question appears asynchronously, so this polls up to 200 × 25 ms = 5 s and idles the
        // looper on each turn.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        Intent stop = null; // the last request; the disabled screen shown again also sends START true
        // Drains every queued collect request and keeps the last one, which must be the stop.
        for (Intent i; (i = nextCollect()) != null; ) {
            stop = i;
        }
        assertFalse(stop.getBooleanExtra("START", true));
        // Waits up to 5 s until the collector has written the debug-info line to slot 0, so the
        // zip built later contains it.
        for (int i = 0; i < 200 && !(slot0.exists() && Files.readString(slot0.toPath()).contains("I/Doze_DebugInfo: Model: ")); i++) {
            Thread.sleep(25);
        }
        // Delivers the stop request with start id 2.
        collector.withIntent(stop).startCommand(0, 2);
        Log.i("Doze_Test", "after stop"); // the collecting thread ends at the next line

        // The positive answer builds and sends the mail.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(question.isShowing());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // With a single mail app, the intent targets its compose activity directly and no chooser
        // is shown.
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), mail.getComponent());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("doze Version 1.0.35 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the same app id stored under "GUID" in SettingStore.
        assertTrue(body, body.contains("Device: " + Build.DEVICE + "\nModel: " + Build.MODEL + "\nOS Version: "
                + Build.VERSION.RELEASE + "\nApp Id: " + SettingStore.getString(app, "GUID", null)
                + "\nApp Version: 1.0.35\nLanguage: en\nisRoot: false\nRom: "));
        // Each zip entry is named by the full path of its slot file, so slot0.getPath() finds the
        // entry.
        try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            assertTrue(new String(zip.getInputStream(zip.getEntry(slot0.getPath())).readAllBytes())
                    .contains("I/Doze_DebugInfo: Model: "));
        }
    }

    @Test
    public void quitOnlyClosesAndWithoutAMailAppTheChooserIsEmpty() {
        MainActivity activity = launch();
        EmailHelper.showFeedbackDialog(activity);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(question.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        EmailHelper.showFeedbackDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, grid().getAdapter().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void severalMailAppsGoThroughTheChooserSortedWithAnExpandTilePastSix() {
        // Added in the order C, A, B so the label order shown below proves the chooser sorts by
        // label.
        for (char c : "CAB".toCharArray()) {
            addMailApp("com.example." + c, c + "mail");
        }
        MainActivity activity = launch();
        EmailHelper.sendFeedback(activity);
        GridView grid = grid();
        assertEquals("Amail Bmail Cmail", labels(grid));
        // Position 1 is Bmail after sorting; choosing it closes the dialog and starts that app.
        grid.performItemClick(null, 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.example.B", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // This extra makes the chooser start its choice for result with request code 7, and the
        // extra is removed from the intent it starts.
        Intent forResult = new Intent(Intent.ACTION_SEND).putExtra("customer_extra_request_code", 7);
        new ChooserDialog(activity, forResult, app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0), "").show();
        grid().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode); // the caller gets its result
        assertFalse(started.intent.hasExtra("customer_extra_request_code"));

        // Four more apps make seven. The grid first shows five apps and an expand tile whose entry
        // has no activity, listed as "null". Clicking position 5 expands the grid to all seven,
        // and position 5 is then Fmail.
        for (char c : "GFED".toCharArray()) {
            addMailApp("com.example." + c, c + "mail");
        }
        EmailHelper.sendFeedback(activity);
        grid = grid();
        assertEquals("Amail Bmail Cmail Dmail Email null", labels(grid));
        grid.performItemClick(null, 5, 5);
        assertEquals("Amail Bmail Cmail Dmail Email Fmail Gmail", labels(grid));
        grid.performItemClick(null, 5, 5);
        assertEquals("com.example.F", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorrelix.dzzz", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * The compose activity gets the label and a SENDTO, DEFAULT, mailto filter, so a mailto SENDTO
     * query matches it.
     */
    private void addMailApp(String pkg, String label) {
        ComponentName name = new ComponentName(pkg, pkg + ".Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * Consumes started-service intents until one targets LogCollectService and discards any others
     * on the way. It returns null once the queue is empty.
     */
    private Intent nextCollect() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LogCollectService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static GridView grid() {
        // Fails unless the latest dialog is still open, so every caller also checks that the
        // chooser is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
    }

    private String labels(GridView grid) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ResolveInfo info = (ResolveInfo) grid.getAdapter().getItem(i);
            // Entries are joined by single spaces. An entry with no activity is appended as a null
            // CharSequence, which StringBuilder writes as "null".
            text.append(i == 0 ? "" : " ").append(info.activityInfo == null ? null : info.loadLabel(app.getPackageManager()));
        }
        return text.toString();
    }
}

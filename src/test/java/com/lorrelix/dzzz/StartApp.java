/*
 * Starts the app the way a launcher would, inside Robolectric with native graphics on a 360 by 640
 * dp xhdpi screen, and saves a PNG of what it shows. The activity class comes from resolving the
 * MAIN/LAUNCHER intent against the package's manifest, so it follows whichever activity is marked
 * there. After setup the main looper is drained in repeated rounds so late loading can finish.
 * Then the decor view is drawn into a bitmap and written to the path in the "screenshot" system
 * property, or to target/start-screen.png.
 */
package com.lorrelix.dzzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as a launcher does it: resolves the MAIN/LAUNCHER activity from the manifest,
 * creates and resumes it, lets its loading finish and writes a picture of the screen.
 * Run with: mvn -q test -Dtest=StartApp (the test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity in the package matches, and the next line
        // would then fail with a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty rounds of idling with 50 ms sleeps give about one second for work from other
        // threads to post its results back to the main thread before the picture is taken.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view after setup() laid it out for the configured screen;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + info.activityInfo.name + "; screen: " + out);
    }
}

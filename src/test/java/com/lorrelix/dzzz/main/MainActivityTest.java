package com.lorrelix.dzzz.main;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrelix.dzzz.main.disabled.DisabledFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensDisabledScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorrelix.dzzz", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentByTag("DisabledFragment") instanceof DisabledFragment);
    }
}

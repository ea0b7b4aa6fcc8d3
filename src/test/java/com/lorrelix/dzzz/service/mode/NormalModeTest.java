package com.lorrelix.dzzz.service.mode;

import static org.junit.Assert.assertEquals;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NormalModeTest {

    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void dozeToastNamesTheSpanUnlessDisabled() {
        DozeService service = Robolectric.setupService(DozeService.class);
        NormalMode mode = new NormalMode(service);
        long[] spans = {HOUR - 1, HOUR, 4 * HOUR - 1, 4 * HOUR};
        int[] texts = {R.string.doze_a_while, R.string.doze_some_time, R.string.doze_some_time, R.string.doze_long_time};
        for (int i = 0; i < spans.length; i++) {
            mode.dozeStartTime = 1000L;
            mode.dozeEndTime = 1000L + spans[i];
            mode.showDozeToast();
            assertEquals(service.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        SettingStore.setBoolean(service, "pref_toast_disable", true);
        mode.showDozeToast();
        assertEquals(spans.length, ShadowToast.shownToastCount());
    }
}

/*
 * Writes ints, longs, strings and booleans through SettingStore and reads them back, both through
 * SettingStore and straight from the "Setting" SharedPreferences file, showing that each value is
 * kept as a string and parsed on read. Missing keys and strings that do not parse give the
 * caller's default.
 */
package com.lorrelix.dzzz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingStore and PrefClient reach the "Setting" file through the PrefStub provider of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAreStoredAsStringsInTheSettingFile() {
        SettingStore.setInt(app, "count", 7);
        SettingStore.setLong(app, "time", 1234567890123L);
        SettingStore.setString(app, "GUID", "abc");
        SettingStore.setBoolean(app, "dzzz_enable", true);

        // The raw file, opened directly to check the stored form.
        SharedPreferences file = app.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        assertEquals("7", file.getString("count", null));
        assertEquals("1234567890123", file.getString("time", null));
        // A boolean is kept as the text "true", not as a boolean entry.
        assertEquals("true", file.getString("dzzz_enable", null));
        assertEquals(7, SettingStore.getInt(app, "count", 0));
        assertEquals(1234567890123L, SettingStore.getLong(app, "time", 0));
        assertEquals("abc", SettingStore.getString(app, "GUID", null));
        assertTrue(SettingStore.getFlag(app, "dzzz_enable"));

        // Writing null removes the key from the file instead of storing a null.
        SettingStore.setString(app, "GUID", null);
        assertFalse(SettingStore.hasKey(app, "GUID"));
        assertFalse(file.contains("GUID"));
    }

    @Test
    public void missingOrUnreadableValuesGiveTheDefault() {
        assertEquals(-1, SettingStore.getInt(app, "missing", -1));
        assertEquals(-2L, SettingStore.getLong(app, "missing", -2L));
        assertNull(SettingStore.getString(app, "missing", null));
        // getBoolean returns the given default for a missing key; getFlag takes no default and
        // returns false.
        assertTrue(SettingStore.getBoolean(app, "missing", true));
        assertFalse(SettingStore.getFlag(app, "missing"));

        // A string stored under a number key: "seven" does not parse, so both number getters
        // return their default instead of throwing.
        SettingStore.setString(app, "count", "seven");
        assertEquals(-1, SettingStore.getInt(app, "count", -1));
        assertEquals(-2L, SettingStore.getLong(app, "count", -2L));
    }
}

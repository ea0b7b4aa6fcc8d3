package com.lorrelix.dzzz.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** RomDetector runs `getprop NAME`; the stand-in reads the device properties from $GETPROP_FILE. */
@RunWith(RobolectricTestRunner.class)
public class RomDetectorTest {

    @Test
    public void namesTheFirstRomInRomsXmlWhosePropertyIsSet() throws Exception {
        Path props = Paths.get(System.getenv("GETPROP_FILE"));
        try {
            // MIUI's property (first in roms.xml) is empty, as getprop prints an unset one; Flyme's is
            // absent; CyanogenMod's is set too, but EMUI comes before it.
            Files.write(props, "ro.cm.version=16.0\nro.miui.ui.version.name=\nro.build.version.emui=EmotionUI_10.0\n".getBytes());
            assertEquals("EMUI", RomDetector.getRomName(RuntimeEnvironment.getApplication()));
        } finally {
            Files.deleteIfExists(props);
        }
    }
}

/*
 * Names the device's system build by checking system properties against the entries in the roms
 * XML resource. getRomName uses a name stored under the "device_rom_status" setting if there is
 * one. Otherwise detectRom walks the XML, runs getprop on each romInfo entry's property, checks
 * the output for that entry's value, and keeps the first matching name. The result lives in a
 * static field, so the default "unknowRom" is returned when nothing has matched.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.NoopLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RomDetector {
    /**
     * Static and shared by all calls; detectRom overwrites it only on a match.
     */
    private static String romName = "unknowRom";

    public static String getRomName(Context context) {
        // use the stored rom name if there is one, else detect it
        if(!SettingStore.hasKey(context, "device_rom_status")) {
            detectRom(context);
        } else {
            // hasKey has just seen the key, so this default is used only if the read fails in
            // between.
            romName = SettingStore.getString(context, "device_rom_status", romName);
        }

        return romName;
    }

    /**
     * Runs the getprop shell command and returns its first output line, or null when the command
     * cannot run or prints nothing.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;

        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            NoopLog.debug("RomDetector", "Unable to read sysprop " + propName);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    NoopLog.debug("RomDetector", "Exception while closing InputStream");
                }
            }
        }

        return line;
    }

    private static boolean propertyContains(String property, String textToFind) {
        final String val = getSystemProperty(property);

        // A null or empty property value never matches, while a null textToFind accepts any
        // property that is set. Only the property output is lowercased, so entries need lowercase
        // text; for example, "abc" matches an output of "v1-ABC".
        return (val != null && val.length() > 0 && (textToFind == null || val.toLowerCase(Locale.getDefault()).contains(textToFind)));
    }


    static private void detectRom(Context context)
    {
        // name, property and value tags fill the locals as they appear; nextText also moves the
        // parser to each tag's end.
        XmlResourceParser xpp = context.getResources().getXml(R.xml.roms);
        String key = null;
        String value = null;
        String romName = null;
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("name"))
                            romName = xpp.nextText();
                        if (xpp.getName().equals("property"))
                            key = xpp.nextText();
                        if (xpp.getName().equals("value"))
                            value = xpp.nextText();
                        break;
                    case XmlPullParser.END_TAG:
                        // Each romInfo entry is tested at its end tag with the name, key and value
                        // it holds (no value: the property need only be set); the first match wins
                        // and stops parsing.
                        if (xpp.getName().equals("romInfo")) {
                            if (propertyContains(key, value)) {
                                RomDetector.romName = romName;
                                return;
                            }
                            // value is reset for each entry so that an entry without one tests
                            // only that the property is set; name and key change only when a later
                            // entry supplies them.
                            value = null;
                        }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A parse or read error ends detection quietly and leaves romName as it was.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xpp.close();
        }
    }

}

/*
 * Parses the XML once, in the constructor, into a map of name to text plus the root's brand and
 * platform attributes; the getters only read that state afterwards.
 */
package com.bravimex.config;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a device configuration file once, when created. The file looks like
 * <pre>
 * &lt;config brand="walton" platform="MT6580"&gt;
 *     &lt;bool name="band_76000_108000"&gt;true&lt;/bool&gt;
 * &lt;/config&gt;
 * </pre>
 * A missing file, attribute or key gives the caller's default.
 */
public class ConfigReader {
    private static final String TAG = "ConfigReader";

    /**
     * Trimmed text of each bool element, keyed by its name attribute; a repeated name keeps the
     * last value.
     */
    private final HashMap<String, String> values = new HashMap<String, String>();
    private String brand = null;
    private String platformName = null;

    public ConfigReader(Context context, String path) {
        File file = new File(path);
        // A missing path or a directory leaves everything empty, so getBoolean returns def and the
        // other getters return null.
        if (!file.isFile()) {
            Log.d(TAG, "no config file: " + path);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Visits start tags at any depth and skips every other event.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("config".equals(parser.getName())) {
                    brand = parser.getAttributeValue(null, "brand");
                    platformName = parser.getAttributeValue(null, "platform");
                } else if ("bool".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // nextText leaves the parser on the bool's end tag, so the loop's next() moves
                    // on past it.
                    values.put(name, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            // A parse error keeps whatever was read before it.
            Log.e(TAG, "cannot read " + path + ": " + e);
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String value = values.get(key);
        // parseBoolean is true only for "true" in any case, so "1" or "yes" give false, not def.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public String getBrand() {
        return brand;
    }

    public String getPlatformName() {
        return platformName;
    }
}

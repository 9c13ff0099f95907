/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. Reads the plugin list from res/xml/config.xml:
 * <feature name="Service"><param name="android-package" value="plugin class"/></feature>.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Cordova's parser, this one reads only plugin entries, not preferences, the content start
 * page or an onload flag. It takes the class only from an "android-package" param, not from a
 * "package" param.
 */
public class ConfigXmlParser {

    private static final String TAG = "ConfigXmlParser";

    private final List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    public List<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String service = null;
            String pluginClass = null;
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if ("feature".equals(name)) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                    } else if (service != null && "param".equals(name)
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        pluginClass = xml.getAttributeValue(null, "value");
                    }
                } else if (eventType == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    if (service != null && pluginClass != null) {
                        pluginEntries.add(new PluginEntry(service, pluginClass));
                    }
                    service = null;
                    pluginClass = null;
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read config.xml", e);
        } finally {
            xml.close();
        }
    }
}

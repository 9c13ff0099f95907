/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. One <feature> of res/xml/config.xml: the service name pages call and the plugin class.
 */
package org.apache.cordova;

public final class PluginEntry {

    public final String service;
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}

/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. The served org.apache.cordova:framework needs androidx, which is not served, and its
 * CordovaInterface has no getWebActivity(), which the app's plugins call. What a plugin may ask
 * of the screen or fragment that hosts its web view.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    /** Starts an activity whose result goes to the plugin's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** The plugin that gets the next activity result. */
    void setActivityResultCallback(CordovaPlugin plugin);

    /** The activity of the host (the hosting screen, or the activity of a hosting fragment). */
    Activity getActivity();

    /** The activity that shows the web view. */
    Activity getWebActivity();
}

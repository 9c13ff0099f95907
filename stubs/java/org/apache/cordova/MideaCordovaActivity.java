/*
 * Replacement for the app maker's own addition to its Cordova fork (not in any published Cordova
 * build). Written from its subclasses (MdBaseCordovaActivity, the ModuleWebActivity screens): a
 * screen of the app (com.branoro.activity.BaseActivity: action bar, configuration, application)
 * that hosts a Cordova web view. init() makes the web view (appView) with the plugins of
 * res/xml/config.xml but leaves placing it to the subclass; loadUrl loads a page; the result of
 * an activity a plugin started goes to that plugin; endActivity closes the screen.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import com.branoro.activity.BaseActivity;

public class MideaCordovaActivity extends BaseActivity implements CordovaInterface {

    protected CordovaWebView appView;
    protected CordovaPlugin activityResultCallback;

    /** Makes appView and its plugins; the subclass adds appView.getView() to its layout. */
    protected void init() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(this);
        webView.init(this, parser.getPluginEntries());
        appView = webView;
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public void endActivity() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Activity getWebActivity() {
        return this;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        if (callback != null) {
            activityResultCallback = null;
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
        }
        super.onDestroy();
    }
}

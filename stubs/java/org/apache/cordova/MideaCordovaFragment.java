/*
 * Replacement for the app maker's own addition to its Cordova fork (not in any published Cordova
 * build). Written from its subclasses (the two com.veldevia ModuleWebFragment classes): a
 * fragment of the app (com.branoro.fragment.BaseFragment: configuration) that hosts a Cordova web
 * view. init() makes the web view (appView) with the plugins of res/xml/config.xml but leaves
 * placing it to the subclass; loadUrl loads a page; plugins see the fragment's activity as both
 * getActivity() and getWebActivity(); the result of an activity a plugin started goes to that
 * plugin; endActivity closes the hosting activity.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import com.branoro.fragment.BaseFragment;

public class MideaCordovaFragment extends BaseFragment {

    protected static final String TAG = "MideaCordovaFragment";

    protected CordovaWebView appView;
    protected CordovaPlugin activityResultCallback;

    private final CordovaInterface cordovaInterface = new CordovaInterface() {
        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            setActivityResultCallback(command);
            MideaCordovaFragment.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
            activityResultCallback = plugin;
        }

        @Override
        public Activity getActivity() {
            return MideaCordovaFragment.this.getActivity();
        }

        @Override
        public Activity getWebActivity() {
            return MideaCordovaFragment.this.getActivity();
        }
    };

    /** Makes appView and its plugins; the subclass adds appView.getView() to its layout. */
    protected void init() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        CordovaWebViewImpl webView = new CordovaWebViewImpl(getActivity());
        webView.init(cordovaInterface, parser.getPluginEntries());
        appView = webView;
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public void endActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        if (callback != null) {
            activityResultCallback = null;
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
        }
        super.onDestroy();
    }
}

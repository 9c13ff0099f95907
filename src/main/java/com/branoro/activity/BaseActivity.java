package com.branoro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.Window;

import com.branoro.CoreInjectApplication;
import com.branoro.bean.RyConfigBean_;
import com.branoro.helper.CustomActionBar;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Root of the app's screens: an AppCompat activity whose action bar is drawn by CustomActionBar
 * (menu items become its toolbar buttons), registered on the EventBus for its onEvent* methods
 * while it lives.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected BaseActivity activity;
    protected RyConfiguration configuration;
    protected CoreInjectApplication application;

    /**
     * Set before super.onCreate: the screen gets no action bar at all.
     */
    protected boolean noActionBar = false;

    /**
     * Set before super.onCreate: when true the window background is dropped once the content is
     * in place (the content paints its own); splash-like screens keep the theme background.
     */
    protected boolean clearBackgroundWhenLoaded = true;

    private CustomActionBar customActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;
        application = (CoreInjectApplication) getApplication();
        configuration = RyConfigBean_.getInstance_(this).getConfiguration();
        if (noActionBar) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        if (!noActionBar) {
            customActionBar = new CustomActionBar(this);
            customActionBar.onCreate();
        }
        registerEvent(this, false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (clearBackgroundWhenLoaded) {
            getWindow().setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent(this);
    }

    /**
     * Registers again so that sticky events already posted (a finished login, a module refresh)
     * are delivered to this screen's onEvent* methods.
     */
    protected void registerStickyEvent() {
        registerEvent(this, true);
    }

    /**
     * (Re-)registers a screen or fragment for the onEvent* methods it declares; one that declares
     * none has nothing to receive and stays unregistered.
     */
    public static void registerEvent(Object subscriber, boolean sticky) {
        EventBus bus = EventBus.getDefault();
        unregisterEvent(subscriber);
        try {
            if (sticky) {
                bus.registerSticky(subscriber);
            } else {
                bus.register(subscriber);
            }
        } catch (EventBusException e) {
            // no onEvent* method
        }
    }

    public static void unregisterEvent(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public CustomActionBar getCustomActionBar() {
        return customActionBar;
    }

    /**
     * Called when the right text of the custom action bar is tapped.
     */
    public void onRightTextClick() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (customActionBar != null) {
            customActionBar.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The items are shown as the custom bar's buttons only: they are synced there, and false keeps
     * the standard bar from showing them a second time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (customActionBar != null) {
            customActionBar.onPrepareOptionsMenu(menu);
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }
}

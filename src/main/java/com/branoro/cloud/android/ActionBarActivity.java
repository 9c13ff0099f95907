package com.branoro.cloud.android;

import android.widget.FrameLayout;

import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;

/**
 * An interface for greendroid.app.ActionBarActivity
 * <p>
 * This is a basic interface for all activities who want a graphic header bar at the top of the
 * view.
 * 
 * @see ActionBarItem
 * @see ActionBar
 */
public interface ActionBarActivity {
    /**
     * Keys naming the action bar title and visibility settings. Both strings must stay identical
     * wherever they are read.
     */
    public static final String GD_ACTION_BAR_TITLE = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE";
    public static final String GD_ACTION_BAR_VISIBILITY = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY";

    /**
     * Each addActionBarItem variant returns the same item it was given, so calls can be chained on
     * it.
     */
    int createLayout();

    FrameLayout getContentView();

    void onPreContentChanged();

    /** @return the ActionBar widget */
    ActionBar getSuActionBar();

    /** @return a <code>true</code> to consume the event */
    boolean onHandleActionBarItemClick(ActionBarItem item, int position);

    /**
     * Adds an ActionBarItem to the ActionBar at the last position.
     * 
     * @param item the item
     * @return the instance of ActionBarItem you put in parameter
     */
    ActionBarItem addActionBarItem(ActionBarItem item);

    /**
     * Adds an ActionBarItem to the ActionBar at the desired position on the bar
     * 
     * @param item the item
     * @param index the desired position
     * @return the instance of ActionBarItem you put in parameter, the instance you can use to alter
     *         its state
     */
    ActionBarItem addActionBarItem(ActionBarItem item, int index);
}

/*
 * Holds the data for one action entry: an icon, a title, an integer id and a flag for setting the
 * text color. Each constructor variant accepts resource ids, which it resolves through the
 * context's resources, or ready-made values. The getters only return these stored fields.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class QuickAction {
    public Drawable mDrawable;
    public CharSequence mTitle;
    /**
     * A WeakReference does not keep the view from being garbage collected.
     */
    WeakReference<View> mView;
    private int mID;
    /**
     * Stays false unless the five-argument constructor sets it.
     */
    private boolean mIsSetTextColor = false;

    public QuickAction(Context ctx, int drawableId, int titleId, int id) {
        mDrawable = ctx.getResources().getDrawable(drawableId);
        mTitle = ctx.getResources().getString(titleId);
        mID = id;
    }

    public QuickAction(Context ctx, int drawableId, CharSequence title, int id) {
        mDrawable = ctx.getResources().getDrawable(drawableId);
        mTitle = title;
        mID = id;
    }

    public QuickAction(Context ctx, Drawable d, int titleId, int id) {
        mDrawable = d;
        mTitle = ctx.getResources().getString(titleId);
        mID = id;
    }

    public QuickAction(Drawable d, CharSequence title, int id) {
        mDrawable = d;
        mTitle = title;
        mID = id;
    }

    public QuickAction(Drawable d, CharSequence title, int id, boolean isSetTextColor) {
        mDrawable = d;
        mTitle = title;
        mID = id;
        mIsSetTextColor = isSetTextColor;
    }

    public int getID() {
        return mID;
    }

    public Drawable getmDrawable() {
        return mDrawable;
    }

    public CharSequence getmTitle() {
        return mTitle;
    }

    /**
     * Returns the same mID as getID().
     */
    public int getmID() {
        return mID;
    }

    public boolean ismIsSetTextColor() {
        return mIsSetTextColor;
    }
}

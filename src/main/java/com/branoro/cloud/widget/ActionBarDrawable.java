/*
 * Wraps one icon in a layer drawable that claims to be stateful, so its view feeds it state
 * changes; the icon dims to half opacity while pressed or focused.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * An icon for an action bar item that dims while the item is pressed.
 */
public class ActionBarDrawable extends LayerDrawable {

    private static final int PRESSED_ALPHA = 0x80;

    public ActionBarDrawable(Context context, int drawableId) {
        // mutate keeps the alpha change off other drawables loaded from the same resource.
        super(new Drawable[] { context.getResources().getDrawable(drawableId).mutate() });
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                pressed = true;
            }
        }
        setAlpha(pressed ? PRESSED_ALPHA : 0xff);
        return true;
    }
}

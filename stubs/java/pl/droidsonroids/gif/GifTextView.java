/*
 * Stand-in for android-gif-drawable (pl.droidsonroids.gif); see GifDrawable for why the served
 * library cannot be used. A TextView: its drawables and background are shown as the platform
 * shows them (a GIF as its first frame).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

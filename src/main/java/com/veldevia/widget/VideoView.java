package com.veldevia.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform VideoView driven by this package's inline MediaController instead of the platform's
 * pop-up one.
 */
public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaController(MediaController controller) {
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }
}

package com.branoro.wallet.tool;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the pay panel (200 ms) and the number keyboard (100 ms): in moves the view
 * up from below its own bottom edge, out moves it back down.
 */
public class AnimationUtils {

    private static final long DURATION = 200;
    private static final long DURATION_SHORT = 100;

    public static Animation createTranslationInAnimation() {
        return createTranslation(1f, 0f, DURATION);
    }

    public static Animation createTranslationOutAnimation() {
        return createTranslation(0f, 1f, DURATION);
    }

    public static Animation createTranslationInAnimationShort() {
        return createTranslation(1f, 0f, DURATION_SHORT);
    }

    public static Animation createTranslationOutAnimationShort() {
        return createTranslation(0f, 1f, DURATION_SHORT);
    }

    private static Animation createTranslation(float fromY, float toY, long duration) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }
}

/*
 * Shows the image through three matrices: the base matrix fits the picture centred in the view,
 * the supplementary one holds the user's zoom and pan, and their product is set as the image
 * matrix. Pinches zoom through zoomBy, and the gesture detector pans while zoomed and handles
 * double taps. After every change applyMatrix corrects the pan so the picture is centred or covers
 * the view. A new drawable or view size resets to the fitted picture.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view for previews: the picture starts fitted to the view, can be pinched to zoom (up
 * to 4 times), dragged while zoomed, and double-tapped to zoom in or back.
 */
public class ZoomImageView extends ImageView {

    /**
     * Both zoom limits are relative to the fitted size.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch buffer for getScale, reused on each call.
     */
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView uses the image matrix only with the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, applied around the pinch
                // centre.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f) {
                    // distanceX and distanceY run from the newer touch back to the older one,
                    // hence the negation; applyMatrix then clamps the pan.
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap when zoomed returns to the fitted picture; otherwise it zooms to 2×
                // around the tap.
                if (getScale() > 1f) {
                    mSuppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mSuppMatrix != null) { // null while ImageView's constructor sets android:src
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the picture and drops any zoom.
        resetMatrix();
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // The zoom over the fitted size; X scale alone is enough because zoomBy scales both axes
        // equally.
        return mValues[Matrix.MSCALE_X];
    }

    /** Fits the picture into the view, centred, at zoom 1. */
    private void resetMatrix() {
        Drawable d = getDrawable();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        // With no drawable, no view size yet, or no intrinsic size, the base matrix stays
        // identity.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the result to 1..4: scale 3 with factor 2 gives 4, a post scale of 4/3; scale 1
        // with factor 0.5 gives 1, no change.
        float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the zoomed picture over the view (centred where it is smaller), then shows it. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
            // Maps the picture's bounds through both matrices to see where it lands in the view.
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // On an axis where the picture fits, it is centred: view 1000, picture 600 with left
            // 100 gives dx 100; where it is larger, a gap at either edge is closed.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction goes into the supplementary matrix, so the next gesture starts from
            // it.
            mSuppMatrix.postTranslate(dx, dy);
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
        } else {
            mDrawMatrix.reset();
        }
        setImageMatrix(mDrawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        // Pan and double tap are skipped during a pinch, so two-finger movement doesn't also pan.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if (getParent() != null) {
            // While zoomed, the parent may not intercept, so drags pan the picture; at the fitted
            // size a scrolling parent can take swipes.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        return true;
    }
}

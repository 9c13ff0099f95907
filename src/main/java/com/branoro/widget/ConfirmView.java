/*
 * Draws a success or fail mark whose visible share follows mProgress from 0 to 1.
 * animatedWithState sets the state and drives mProgress with a 600 ms ValueAnimator, invalidating
 * on each frame. onDraw turns the progress into a circle sweep followed by a partial tick or
 * cross, and the end of the animator notifies the listener. Before any animation mProgress is 1,
 * so a full green tick is drawn.
 */
package com.branoro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * The result mark of a submit: a circle with a tick (Success) or a cross (Fail), drawn stroke by
 * stroke; when the drawing is done the OnAnimFinishListener is told.
 */
public class ConfirmView extends View {

    public enum State {
        Success, Fail
    }

    public interface OnAnimFinishListener {
        void onAnimFinish();
    }

    private static final long DURATION = 600;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State mState = State.Success;
    private float mProgress = 1f;
    private OnAnimFinishListener mOnAnimFinishListener;

    public ConfirmView(Context context) {
        super(context);
        init();
    }

    public ConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // A stroke of 6 dp in pixels, for example 12 px at density 2.
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnAnimFinishListener(OnAnimFinishListener listener) {
        this.mOnAnimFinishListener = listener;
    }

    /**
     * Each call starts a new animator from 0, and the listener is told once for each animator that
     * ends.
     */
    public void animatedWithState(State state) {
        mState = state;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOnAnimFinishListener != null) {
                    mOnAnimFinishListener.onAnimFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mark is fitted to the smaller side and centred in the view.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = mPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Pulling the radius in by a full stroke width keeps the outer half of the stroke inside
        // the view.
        float radius = size / 2f - stroke;
        mPaint.setColor(mState == State.Success ? Color.parseColor("#2ecc71") : Color.parseColor("#e74c3c"));

        // The circle takes the first half of the animation, the mark the second.
        float circle = Math.min(1f, mProgress * 2f);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, 360 * circle, false, mPaint);

        // Example: at mProgress 0.75 the circle is complete, since min(1, 1.5) is 1, and mark is
        // 0.5, so half of the tick's length is drawn.
        float mark = Math.max(0f, mProgress * 2f - 1f);
        if (mark <= 0f) {
            return;
        }
        Path path = new Path();
        // The tick and the cross fit within half the circle's radius.
        float r = radius / 2f;
        if (mState == State.Success) {
            path.moveTo(cx - r, cy);
            path.lineTo(cx - r / 4f, cy + r * 0.7f);
            path.lineTo(cx + r, cy - r * 0.6f);
        } else {
            // The cross is two contours, one per diagonal, each begun with moveTo.
            path.moveTo(cx - r, cy - r);
            path.lineTo(cx + r, cy + r);
            path.moveTo(cx + r, cy - r);
            path.lineTo(cx - r, cy + r);
        }
        PathMeasure measure = new PathMeasure(path, false);
        Path drawn = new Path();
        // Sums the lengths of every contour, because getLength reports only the current one.
        float total = 0f;
        do {
            total += measure.getLength();
        } while (measure.nextContour());
        float remaining = total * mark;
        // setPath rewinds the measure to the first contour after the summing loop moved past it.
        measure.setPath(path, false);
        do {
            float length = measure.getLength();
            // Each contour takes as much of the remaining length as it has, and the rest carries
            // to the next. For a cross with diagonals of length L at mark 0.75, remaining starts
            // at 1.5L: the first diagonal is drawn whole, 0.5L is left, and half of the second is
            // drawn.
            measure.getSegment(0, Math.min(length, remaining), drawn, true);
            remaining -= length;
        } while (remaining > 0 && measure.nextContour());
        canvas.drawPath(drawn, mPaint);
    }
}

/*
 * Draws a ring and a percentage from one clamped value. The setter keeps the value within 0 to
 * 100, and onDraw fits a square ring into the view, paints a full background circle, then an arc
 * for the value, and writes the number centred. The setter does not call invalidate, so the new
 * value appears on the next draw.
 */
package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress meter: a ring filled clockwise up to the current value (0 to 100) with the
 * percentage written in its middle.
 */
public class RadialProgressWidget extends View {

    private static final int MAX_VALUE = 100;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mCurrentValue;

    public RadialProgressWidget(Context context) {
        super(context);
        init();
    }

    public RadialProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(8 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(18 * density);
        mTextPaint.setColor(Color.parseColor("#333333"));
    }

    public void setCurrentValue(int value) {
        // Example: 130 is stored as 100 and -5 as 0, so the arc sweeps at most a full circle.
        mCurrentValue = Math.max(0, Math.min(MAX_VALUE, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float half = mRingPaint.getStrokeWidth() / 2f;
        // The oval is inset by half the stroke width so the stroke stays inside the view; for a
        // 100 by 80 view with an 8-pixel stroke it spans 14 to 86 across and 4 to 76 down.
        float left = (getWidth() - size) / 2f + half;
        float top = (getHeight() - size) / 2f + half;
        mOval.set(left, top, left + size - 2 * half, top + size - 2 * half);

        mRingPaint.setColor(Color.parseColor("#e0e0e0"));
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        mRingPaint.setColor(Color.parseColor("#3399ff"));
        // The arc starts at -90 degrees, the top, and sweeps 3.6 degrees per percent: 25 sweeps 90
        // degrees, ending at the right side.
        canvas.drawArc(mOval, -90, 360f * mCurrentValue / MAX_VALUE, false, mRingPaint);

        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mCurrentValue + "%", getWidth() / 2f, y, mTextPaint);
    }
}

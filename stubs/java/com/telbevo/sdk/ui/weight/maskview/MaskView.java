/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. The mask over a camera preview: everything outside the
 * centre rectangle is dimmed. Subclasses size and place the rectangle.
 */
package com.telbevo.sdk.ui.weight.maskview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mCenterRect;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(Color.argb(0x99, 0, 0, 0));
        mMaskPaint.setStyle(Paint.Style.FILL);
    }

    /** Sizes the centre rectangle, in dp. */
    public void setMaskViewWidthHeight(int centerWidth, int centerHeight) {
        int w = (int) (centerWidth * getResources().getDisplayMetrics().density);
        int h = (int) (centerHeight * getResources().getDisplayMetrics().density);
        int x = getResources().getDisplayMetrics().widthPixels / 2 - w / 2;
        int y = getResources().getDisplayMetrics().heightPixels / 2 - h / 2;
        setCenterRect(new Rect(x, y, x + w, y + h));
    }

    public void setCenterRect(Rect rect) {
        mCenterRect = rect;
        postInvalidate();
    }

    public Rect getCenterRect() {
        return mCenterRect;
    }

    public void clearCenterRect(Rect rect) {
        mCenterRect = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = getCenterRect();
        int w = getWidth();
        int h = getHeight();
        if (r == null) {
            canvas.drawRect(0, 0, w, h, mMaskPaint);
            return;
        }
        canvas.drawRect(0, 0, w, r.top, mMaskPaint);
        canvas.drawRect(0, r.bottom, w, h, mMaskPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mMaskPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, mMaskPaint);
    }
}

/*
 * Mask view that keeps a center rectangle, sized in dp, converted to pixels and centered on the
 * screen. The constructor and setMaskViewWidthHeight both rebuild it through
 * createCenterScreenRect and recreate the paints. setCenterRect and clearCenterRect replace or
 * drop it directly. The face drawable is looked up by resource name at construction, and onDraw
 * draws nothing.
 */
package com.telbevo.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.telbevo.sdk.ui.weight.maskview.MaskView;
import com.telbevo.sdk.ui.weight.maskview.util.DisplayUtil;
import com.telbevo.sdk.util.ResourceUtil;

public class CustomMaskView extends MaskView {

    private Paint mAreaPaint, mLinePaint;

    private Rect mCenterRect = null;
    /**
     * Held in dp and converted with dip2px each time the rectangle is built;
     * setMaskViewWidthHeight overwrites both.
     */
    private int DST_CENTER_RECT_WIDTH = 255; // dp
    private int DST_CENTER_RECT_HEIGHT = 301; // dp
    private Drawable face;
    private Context mContext;
    private boolean hideScanLine;
    int widthScreen;
    int heightScreen;

    public CustomMaskView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        hideScanLine = true;
        // Screen size is stored here once, but createCenterScreenRect reads it again on every
        // call.
        Point point = DisplayUtil.getScreenMetrics(mContext);
        widthScreen = point.x;
        heightScreen = point.y;
        face = context.getResources().getDrawable(
                ResourceUtil.getDrawableId(mContext, "face"));
        mCenterRect = createCenterScreenRect(
                DisplayUtil.dip2px(context, DST_CENTER_RECT_WIDTH),
                DisplayUtil.dip2px(context, DST_CENTER_RECT_HEIGHT));

        initPaint();
    }

    public void setHideScanLine(boolean _hide) {
        hideScanLine = _hide;
    }

    @Override
    public void setMaskViewWidthHeight(int center_width, int center_height) {
        DST_CENTER_RECT_WIDTH = center_width;
        DST_CENTER_RECT_HEIGHT = center_height;
        mCenterRect = createCenterScreenRect(
                DisplayUtil.dip2px(mContext, DST_CENTER_RECT_WIDTH),
                DisplayUtil.dip2px(mContext, DST_CENTER_RECT_HEIGHT));

        initPaint();
        // postInvalidate requests a redraw and may be called off the UI thread.
        postInvalidate();
    }

    private Rect createCenterScreenRect(int width, int height) {
        // Centers by subtracting half the size from half the screen: a 1080-pixel-wide screen and
        // a 765-pixel rect give x = 540 - 382 = 158 and right = 923, with integer division
        // dropping the odd pixel.
        int x = DisplayUtil.getScreenMetrics(mContext).x / 2 - width / 2;
        int y = DisplayUtil.getScreenMetrics(mContext).y / 2 - height / 2;

        return new Rect(x, y, x + width, y + height);
    }

    private void initPaint() {
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 设置画笔透明度
        mLinePaint.setAlpha(0);

        mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAreaPaint.setColor(Color.parseColor("#00000000"));
        mAreaPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setCenterRect(Rect rect) {
        // Stores the rectangle as given, in pixels; the dp size fields keep their old values.
        mCenterRect = rect;
        postInvalidate();
    }

    @Override
    public Rect getCenterRect() {
        return mCenterRect;
    }

    @Override
    public void clearCenterRect(Rect rect) {
        // The argument is ignored; the rectangle becomes null, so getCenterRect returns null until
        // one is set again.
        mCenterRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    private void drawScanLight(Canvas canvas, Rect rect) {
    }

}

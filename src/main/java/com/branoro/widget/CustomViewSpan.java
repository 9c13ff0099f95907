/*
 * Draws an arbitrary View inline within text as a replacement span. Subclasses supply the view and
 * its fixed size, getSize reserves that box in the line, and draw measures, lays out and paints
 * the view onto the text canvas.
 */
package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

public abstract class CustomViewSpan extends ReplacementSpan {

    protected Context context;
    private View convertView;

    public CustomViewSpan(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fmi) {
        // Metrics are null when only the width is wanted; otherwise the box sits wholly above the
        // baseline, e.g. height 48 gives ascent and top -48, descent and bottom 0.
        if (fmi != null) {
            fmi.ascent = -getHeight();
            fmi.descent = 0;
            fmi.top = fmi.ascent;
            fmi.bottom = 0;
        }
        return getWidth();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // The previous view is handed back so a subclass can reuse it; it is null on the first
        // draw.
        convertView = getView(convertView);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeight(),
                View.MeasureSpec.EXACTLY);
        convertView.measure(widthSpec, heightSpec);
        convertView.layout(0, 0, getWidth(), getHeight());
        canvas.save();
        // The view's bottom edge lands on baseline y, and save/restore keep this shift from moving
        // later text.
        canvas.translate(x, y - convertView.getHeight());
        convertView.draw(canvas);
        canvas.restore();
    }

    public abstract View getView(View convertView);

    protected abstract int getHeight();

    protected abstract int getWidth();
}

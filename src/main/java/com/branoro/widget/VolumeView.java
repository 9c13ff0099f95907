/*
 * Draws a scrolling bar chart of volume levels: setVolume appends a sample and redraws, onDraw
 * paints a horizontal centre line and one vertical bar per stored sample, and onSizeChanged seeds
 * sample values while the list is still empty.
 */
package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * Description: 音量图
 */
public class VolumeView extends View {

    private Paint mPaint;
    private static final int MAX_VAL = 10;
    private LinkedList<Integer> volumes = new LinkedList<Integer>();
    private static final int DEFAULT_SIZE = 15;

    public VolumeView(Context context) {
        super(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVolume(int value) {
        // The oldest sample is dropped only once more than 15 are held, so the list settles at 16
        // entries.
        if (volumes.size() > DEFAULT_SIZE) volumes.removeFirst();
        volumes.add(value);
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#1E90FF"));
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mPaint);
        // Stroke width is set after the centre line is drawn, so only the bars are 3 px wide.
        mPaint.setStrokeWidth(3);
        for (int i = 0; i < volumes.size(); i++) {
            int x = getWidth() * i / DEFAULT_SIZE;
            int value = volumes.get(i);
            // Each level unit is a tenth of the height and bars are centred vertically: height 100
            // and value 4 give off 40, a bar from y 30 to 70.
            int off = getHeight() / MAX_VAL * value;
            int start = (getHeight() - off) / 2;
            int end = (getHeight() + off) / 2;
            canvas.drawLine(x, start, x, end, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Appends 15 sample values only when no samples are present yet.
        if (!volumes.isEmpty()) return;
        volumes.add(4);
        volumes.add(5);
        volumes.add(9);
        volumes.add(6);
        volumes.add(4);
        volumes.add(3);
        volumes.add(3);
        volumes.add(1);
        volumes.add(1);
        volumes.add(5);
        volumes.add(7);
        volumes.add(5);
        volumes.add(4);
        volumes.add(3);
        volumes.add(1);
    }
}

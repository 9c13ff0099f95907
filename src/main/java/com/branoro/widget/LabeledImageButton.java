package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An ImageButton that shows its content description as a word over its picture, as LabeledImageView does. */
public class LabeledImageButton extends ImageButton {

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LabeledImageView.drawWord(this, canvas);
    }
}

package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that shows its content description as a word over its picture: an icon control whose
 * picture is a plain placeholder says so what a tap on it does. It stays the ImageView that the code
 * casts, takes the taps and is hidden or shown with its word.
 */
public class LabeledImageView extends ImageView {

    /** The words' paint, shared: views draw on the UI thread only, and each draw sets its colour and size. */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

    static {
        PAINT.setTextAlign(Paint.Align.CENTER);
    }

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    /**
     * Draws the view's content description in white (grey while the control is disabled) with a dark
     * outline, centred and narrowed to fit.
     */
    static void drawWord(View view, Canvas canvas) {
        CharSequence word = view.getContentDescription();
        if (TextUtils.isEmpty(word)) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        PAINT.setColor(view.isEnabled() ? Color.WHITE : Color.LTGRAY);
        PAINT.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        PAINT.setTextSize(12 * density);
        float width = PAINT.measureText(word, 0, word.length());
        if (width > view.getWidth()) {
            PAINT.setTextSize(PAINT.getTextSize() * view.getWidth() / width);
        }
        float baseline = view.getHeight() / 2f - (PAINT.descent() + PAINT.ascent()) / 2;
        canvas.drawText(word, 0, word.length(), view.getWidth() / 2f, baseline, PAINT);
    }
}

/*
 * Divides its height evenly among the letters given to setLetter and maps touches to them. Once
 * letters exist, dispatchTouchEvent handles every event itself and returns true, so touch
 * listeners and onTouchEvent are not reached. A press or slide reports a letter only when the
 * touched index changes; it then shows the letter in the dialog view and redraws it highlighted.
 * Lifting or cancelling clears the highlight and hides the dialog.
 */
package com.branoro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a sorted list: the letters are drawn top to bottom, and
 * touching or sliding over one reports it, while the dialog view shows it large.
 */
public class Sidebar extends View {

    public interface OnTouchingChangedListener {
        void onTouchingChanged(String s);
    }

    private OnTouchingChangedListener onTouchingChangedListener;
    private String[] letters = new String[0];
    private int choose = -1;
    private final Paint paint = new Paint();
    private TextView mTextDialog;

    public Sidebar(Context context) {
        super(context);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Sidebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDialog(TextView textDialog) {
        this.mTextDialog = textDialog;
    }

    public void setLetter(String[] letters) {
        // A null array becomes empty: nothing is drawn and touches go to the default handling.
        this.letters = letters == null ? new String[0] : letters;
        choose = -1;
        invalidate();
    }

    public void setOnTouchingChangedListener(OnTouchingChangedListener listener) {
        this.onTouchingChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division: 500 pixels for 26 letters gives 19 per row, leaving 6 pixels unused at
        // the bottom.
        int singleHeight = height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                    getResources().getDisplayMetrics()));
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline is half the text size below the middle of the row, which roughly
            // centres the letter in it.
            float yPos = singleHeight * i + singleHeight / 2 + paint.getTextSize() / 2;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // reset returns the paint to its defaults, so each letter sets colour, typeface and
            // size afresh.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (letters.length == 0) {
            return super.dispatchTouchEvent(event);
        }
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        // Example: with 26 letters on a 520-pixel view, y = 130 gives 6.5, truncated to index 6. A
        // touch below the bottom gives an index at or past the count, which the range check
        // ignores.
        final int c = (int) (y / getHeight() * letters.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // A repeated index does nothing, so sliding within one row reports its letter just
                // once.
                if (oldChoose != c && c >= 0 && c < letters.length) {
                    if (onTouchingChangedListener != null) {
                        onTouchingChangedListener.onTouchingChanged(letters[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letters[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        return true;
    }
}

/*
 * TextView that claims a touch gesture only when the selected text range holds a ClickableSpan, so
 * touches elsewhere can fall through to parent views.
 */
package com.branoro.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextView extends TextView {

    private ClickableSpan[] links;

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public LinkTextView(Context context) {
        super(context);

    }

    /**
     * super always runs so link clicks and selection still work, but only a DOWN over a
     * ClickableSpan returns true; returning false on DOWN means Android sends the rest of that
     * gesture to other views.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = isClickableSpan();
                break;
            case MotionEvent.ACTION_CANCEL:
                setLongClickable(false);
                break;
            default:
                break;
        }
        return result;
    }

    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
    }

    public boolean isClickableSpan() {
        // Spans are read from a SpannableString copy of the text, between the current selection
        // bounds.
        links = new SpannableString(this.getText()).getSpans(this.getSelectionStart(), this.getSelectionEnd(), ClickableSpan.class);
        if (links != null && links.length != 0) {
            return true;
        }
        return false;
    }

}

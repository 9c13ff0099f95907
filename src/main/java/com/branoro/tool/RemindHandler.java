package com.branoro.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The @-mentions of a message being written: each "@nickname" inserted into the input box is
 * covered by a RemindDynamicDrawableSpan that carries the member's jid and is drawn as one piece.
 * Backspace after a mention removes all of it, and a mention whose text is edited stops being one.
 */
public class RemindHandler {

    private final EditText editText;

    public RemindHandler(EditText editText) {
        this.editText = editText;
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return deleteRemindBeforeCursor();
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A mention whose text no longer reads "@nickname" is plain text again.
                for (RemindDynamicDrawableSpan span : s.getSpans(0, s.length(), RemindDynamicDrawableSpan.class)) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    if (!s.subSequence(start, end).toString().equals(span.getNickname())) {
                        s.removeSpan(span);
                    }
                }
            }
        });
    }

    /**
     * Inserts the mention text at the cursor (replacing a selection) as one span for the jid.
     */
    public void insert(String text, String jid) {
        Editable editable = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editable.replace(start, end, text);
        RemindDynamicDrawableSpan span = new RemindDynamicDrawableSpan(text, jid, editText.getPaint(),
                editText.getCurrentTextColor());
        editable.setSpan(span, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setSelection(start + text.length());
    }

    /**
     * The mentions in the input box, in text order.
     */
    public List<RemindDynamicDrawableSpan> getReminds() {
        final Editable editable = editText.getText();
        RemindDynamicDrawableSpan[] spans = editable.getSpans(0, editable.length(), RemindDynamicDrawableSpan.class);
        Arrays.sort(spans, new Comparator<RemindDynamicDrawableSpan>() {
            @Override
            public int compare(RemindDynamicDrawableSpan lhs, RemindDynamicDrawableSpan rhs) {
                return editable.getSpanStart(lhs) - editable.getSpanStart(rhs);
            }
        });
        return new ArrayList<RemindDynamicDrawableSpan>(Arrays.asList(spans));
    }

    private boolean deleteRemindBeforeCursor() {
        Editable editable = editText.getText();
        int cursor = editText.getSelectionStart();
        if (cursor != editText.getSelectionEnd()) {
            return false;
        }
        for (RemindDynamicDrawableSpan span : editable.getSpans(cursor, cursor, RemindDynamicDrawableSpan.class)) {
            if (editable.getSpanEnd(span) == cursor) {
                int start = editable.getSpanStart(span);
                editable.removeSpan(span);
                editable.delete(start, cursor);
                return true;
            }
        }
        return false;
    }

    /**
     * One mention: it draws its "@nickname" text in the input box's font and colour and carries
     * the jid that the message's remind element names.
     */
    public static class RemindDynamicDrawableSpan extends DynamicDrawableSpan {

        private final String text;
        private final String jid;
        private final TextPaint paint;
        private final int color;

        public RemindDynamicDrawableSpan(String text, String jid, TextPaint paint, int color) {
            super(ALIGN_BOTTOM);
            this.text = text;
            this.jid = jid;
            this.paint = new TextPaint(paint);
            this.color = color;
        }

        public String getJid() {
            return jid;
        }

        /**
         * The mention as it reads in the message, "@" and the member's name; the remind element
         * carries it as its text.
         */
        public String getNickname() {
            return text;
        }

        @Override
        public Drawable getDrawable() {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
            int height = Math.max(1, metrics.descent - metrics.ascent);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setColor(color);
            canvas.drawText(text, 0, -metrics.ascent, paint);
            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
            drawable.setBounds(0, 0, width, height);
            return drawable;
        }
    }
}

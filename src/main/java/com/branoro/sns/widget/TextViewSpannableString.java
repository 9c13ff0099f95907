package com.branoro.sns.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branoro.connect.R;

/**
 * One comment line of a coworker post: "user: text", or "user reply target: text" for an answer
 * to a comment. The names open their owners' posts when tapped.
 */
public class TextViewSpannableString extends TextView {

    public TextViewSpannableString(Context context) {
        super(context);
    }

    public TextViewSpannableString(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSpannableString(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param position the post's position in the list (the caller's click event carries it)
     * @param user     the commenter's nickname, null when unknown
     * @param target   the nickname of the one answered, null for a comment on the post itself
     */
    public void updateUI(int position, String user, String userJid, String target, String targetJid, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(user)) {
            appendName(builder, user, userJid);
        }
        if (!TextUtils.isEmpty(target)) {
            builder.append(' ').append(getContext().getString(R.string.coworker_reply)).append(' ');
            appendName(builder, target, targetJid);
        }
        if (builder.length() > 0) {
            builder.append(": ");
        }
        builder.append(text == null ? "" : text);
        setText(builder);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void appendName(SpannableStringBuilder builder, String name, String jid) {
        int start = builder.length();
        builder.append(name);
        if (!TextUtils.isEmpty(jid)) {
            builder.setSpan(new TextUnderlineClickSpan(jid, getContext()), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}

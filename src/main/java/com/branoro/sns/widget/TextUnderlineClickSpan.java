/*
 * A clickable text span that opens the screen built by TargetDynamicActivity_ for the jid it was
 * created with, and draws its text in a fixed color without an underline.
 */
package com.branoro.sns.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.branoro.sns.activity.TargetDynamicActivity_;

/**
 * 朋友圈点赞的人的点击事件
 */

public class TextUnderlineClickSpan extends ClickableSpan {

    private String jid;
    private Context context;

    public TextUnderlineClickSpan(String jid, Context context) {

        this.jid = jid;
        this.context = context;

    }

    @Override
    public void onClick(View widget) {
        //goto 用户的朋友圈主页
        TargetDynamicActivity_.intent(context).jid(jid).start();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The color replaces the link color the widget would otherwise apply, and the underline is
        // switched off.
        ds.setColor(Color.parseColor("#4169E1"));
        ds.setUnderlineText(false);
    }
}

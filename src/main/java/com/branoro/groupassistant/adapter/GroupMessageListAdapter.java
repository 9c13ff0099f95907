/*
 * Renders the history of sent group messages as list rows. Each row shows when the message was
 * sent (relative time), how many recipients it had and their names, and the emoji-capable message
 * text. Each row also has a button that opens the group-send screen preloaded with the same
 * recipients' jids. Row views are recycled through a ViewHolder kept in each view's tag. The date
 * parser is created in afterInject, so getView relies on injection having finished first.
 */
package com.branoro.groupassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.MdBaseAdapter;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.groupassistant.activity.GroupMessageSendActivity_;
import com.branoro.rest.result.GroupMessageListResult;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * 群发消息历史列表
 */
@EBean
public class GroupMessageListAdapter extends MdBaseAdapter<GroupMessageListResult.Data.Message> {
    @App
    ConnectApplication application;
    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    /**
     * Created in afterInject with the pattern "yyyy-MM-dd HH:mm:ss" and used to parse each
     * message's createTime string.
     */
    SimpleDateFormat dateFormat;

    @AfterInject
    void afterInject() {
        // Runs after the injected fields are assigned, so getView must not run before this call or
        // dateFormat is null.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row inflates the layout and caches its child views in a holder stored as the
        // tag. A recycled row reads that tag back and skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_group_message_assistant, null);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date_time);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.names = (TextView) convertView.findViewById(R.id.names);
            holder.emojiView = (EmojiconTextView) convertView.findViewById(R.id.message_emoji);
            holder.sendAgain = (TextView) convertView.findViewById(R.id.tv_send_again);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final GroupMessageListResult.Data.Message item = getItem(position);
        try {
            // Parses createTime into epoch milliseconds and lets TimeUtil format it relative to
            // now. If the string does not match the pattern, the raw createTime text is shown
            // instead.
            holder.date.setText(TimeUtil.getRelativeTimeSpanString(context, dateFormat.parse(item.getCreateTime()).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.date.setText(item.getCreateTime());
        }
        holder.names.setText("我 发至 " + item.getrNames());
        // Counts comma-separated names, so "A,B,C" gives "3位收件人:". An empty name string still
        // splits into one element and shows 1.
        holder.number.setText(item.getrNames().split(",").length + "位收件人:");
        holder.emojiView.setText(item.getMsg());
        // The jid list is rebuilt and the listener reset on every bind, so a recycled row always
        // resends to its current item's recipients.
        final String[] rJids = item.getrJids().split(",");
        final ArrayList<String> jids = new ArrayList<>();
        for (String rJid : rJids) {
            jids.add(rJid);
        }
        //再次发送
        holder.sendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the send screen with the recipient jids and flags it as coming from
                // history.
                GroupMessageSendActivity_.intent(context).jids(jids).isFromHistory(true).start();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView date;
        TextView number;
        TextView names;
        EmojiconTextView emojiView;
        TextView sendAgain;
    }
}

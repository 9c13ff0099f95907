/*
 * Fills each row of a red-envelope details list from a RedEnvelopeDtlsList item: avatar, nickname,
 * opening time, amount, an optional best-luck badge and the claimer's message. Injected beans
 * supply avatars and nicknames. afterInject must run before getView, because it sets up the
 * nickname lookup and both date formats. setType decides whether the best-luck badge can appear at
 * all. When the signed-in user's own row has no message, tapping its prompt hands the row position
 * back to the hosting ShowActivity.
 */
package com.branoro.luckymoney.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.ShowActivity;
import com.branoro.luckymoney.model.LMType;
import com.branoro.luckymoney.model.RedEnvelopeDtlsList;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ShowListAdapter extends MdBaseAdapter<RedEnvelopeDtlsList> {

    @SystemService
    LayoutInflater inflater;
    @Bean
    RyXMPPBean xmppBean;
    /**
     * Nickname lookup taken from the XMPP bean; it stays null until afterInject runs, so getView
     * depends on that order.
     */
    RyJidProperty property;

    @Bean
    ConnectApplicationBean applicationBean;

    @RootContext
    Activity activity;

    @App
    ConnectApplication application;

    @RootContext
    Context context;

    @StringRes
    String lm_yuan;

    SimpleDateFormat format1;
    SimpleDateFormat format2;

    /**
     * List mode; only LMType.Lucky lets the best-luck badge show, and a null type hides it.
     */
    private LMType type;

    public void setType(LMType type) {
        this.type = type;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView name;
        TextView amount;
        TextView time;
        EmojiconTextView message;
        ImageView head;
        ImageView type;
        ImageView bestluck;
    }

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
        // format2 reads the full server timestamp and format1 writes the shorter month-day
        // hour:minute form shown in the row; both are built once per adapter and reused by
        // convertTime.
        format1 = new SimpleDateFormat("MM-dd HH:mm");
        format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string and reformats it as MM-dd HH:mm, dropping the year and
     * seconds; on a ParseException it prints the stack trace and returns an empty string, so the
     * time view is blanked.
     */
    private String convertTime(String str) {
        String result = "";
        try {
            result = format1.format(format2.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views cached; otherwise the cached holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_lm_listitem_show, null);

            holder.name = (TextView) convertView.findViewById(R.id.lm_show_name);
            holder.amount = (TextView) convertView.findViewById(R.id.lm_show_money);
            holder.time = (TextView) convertView.findViewById(R.id.lm_show_time);
            holder.message = (EmojiconTextView) convertView.findViewById(R.id.lm_show_message);
            holder.head = (ImageView) convertView.findViewById(R.id.lm_show_head);
            holder.type = (ImageView) convertView.findViewById(R.id.lm_show_type);
            holder.bestluck = (ImageView) convertView.findViewById(R.id.lm_show_bestluck);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RedEnvelopeDtlsList entity = getItem(position);

        // For a null item the row's views are left as they are.
        if (entity != null) {
            applicationBean.loadHeadImage(holder.head, entity.getJid(), true);
            holder.name.setText(property.getNickName(entity.getJid()));
            // The badge shows only in Lucky mode for the entry flagged best luck; the else branch
            // is needed because a recycled row may still show it.
            if (type == LMType.Lucky && entity.isBestLuck()) {
                holder.bestluck.setVisibility(View.VISIBLE);
            } else {
                holder.bestluck.setVisibility(View.GONE);
            }

            // 本人没填留言
            holder.message.setTextColor(context.getResources().getColor(com.branoro.core.R.color.darkgray));
            // Colour and clickability are reset before branching because a recycled row may still
            // carry the blue, clickable prompt from the signed-in user's row.
            holder.message.setClickable(false);
            // Only the signed-in user's own entry with an empty message gets the prompt; getJid()
            // must be non-null here since equals is called on it.
            if (entity.getJid().equals(application.getJid()) && TextUtils.isEmpty(entity.getMessage())) {
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(R.string.lm_message);
                holder.message.setTextColor(context.getResources().getColor(com.branoro.style.R.color.blue));
                holder.message.setClickable(true);
                holder.message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // activity is null when the adapter was built from a non-Activity context;
                        // the cast also requires the host to be a ShowActivity, and position is
                        // the row this view was bound for.
                        if (activity != null) {
                            ((ShowActivity) activity).showSendMessage(v, position);
                        }
                    }
                });
            } else if (!TextUtils.isEmpty(entity.getMessage())) {
                // A non-empty message from anyone is shown in the dark-gray colour set above; an
                // empty message from someone else hides the view.
                holder.message.setText(entity.getMessage());
                holder.message.setVisibility(View.VISIBLE);
            } else {
                holder.message.setVisibility(View.GONE);
            }
            holder.time.setText(convertTime(entity.getOpenTime()));
            // The amount is formatted by StringUtil.formatDecimal and suffixed with the lm_yuan
            // string resource.
            holder.amount.setText(StringUtil.formatDecimal(entity.getAmount()) + lm_yuan);
        }
        return convertView;
    }

}

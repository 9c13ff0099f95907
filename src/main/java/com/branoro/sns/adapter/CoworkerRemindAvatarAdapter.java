/*
 * Shows a row of avatars, one per list item, where each item is a jid string handed to the
 * application bean's head-image loader. Rows are recycled through a ViewHolder kept in the view's
 * tag, so only new rows run findViewById.
 */
package com.branoro.sns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class CoworkerRemindAvatarAdapter extends MdBaseAdapter<String> {

    @RootContext
    Context mContext;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @Bean
    RyXMPPBean xmppBean;
    /**
     * Filled from xmppBean in afterInject.
     */
    RyJidProperty property;

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_coworker_remind_image, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.coworkers_remind_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The item string is passed to loadHeadImage the same way CoworkerAdapter passes a post
        // owner's jid.
        mApplicationBean.loadHeadImage(holder.avatar, getItem(position), true);
        return convertView;
    }

    class ViewHolder {
        ImageView avatar;
    }
}

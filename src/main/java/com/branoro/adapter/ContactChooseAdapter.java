/*
 * List adapter rows for contacts given as JID strings, each showing avatar, nickname and a check
 * marker. The factory subclass injects the beans and then calls afterInject, which takes the JID
 * property lookup from xmppBean that getView needs for nicknames. Items come from MdBaseAdapter's
 * getItem.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class ContactChooseAdapter extends MdBaseAdapter<String> {

    @Bean RyXMPPBean xmppBean;
    @Bean ConnectApplicationBean applicationBean;
    @RootContext Context context;

    private RyJidProperty property;
    /**
     * JIDs whose row shows the check marker, matched by String equality.
     */
    private List<String> selected=new ArrayList<String>();

    @AfterInject void afterInject() {
        property = xmppBean.provideJidProperty();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated, with its holder stored as the tag, only when
        // none is passed in.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.view_contact_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.icon_iv);
            holder.nickname = (TextView) v.findViewById(R.id.name_tv);
            holder.click = (ImageView) v.findViewById(R.id.click);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        applicationBean.loadHeadImage(holder.icon, getItem(position),true);
        holder.nickname.setText(property.getNickName(getItem(position)));

        // Both branches set visibility because a recycled row may still carry the marker state of
        // another JID.
        if(selected.contains(getItem(position)))
            holder.click.setVisibility(View.VISIBLE);
        else holder.click.setVisibility(View.GONE);

        return v;
    }

    class ViewHolder {
        ImageView icon;
        TextView nickname;
        ImageView click;
    }

}

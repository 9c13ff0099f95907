/*
 * Binds MideaUserResult.User items to contact rows showing a head image, name and position. Each
 * row has chat and call buttons that act on that user's jid. The chat button starts an intent from
 * ConnectIntentBuilder, and the call button passes the activity set through setActivity to
 * systemBean.goToCall. setIsFromChoose hides both buttons for every row.
 */
package com.veldevia.chain.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.SystemBean;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.veldevia.chain.rest.result.MideaUserResult;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class MideaUserAdapter extends MdBaseAdapter<MideaUserResult.User> {

    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    MailBean mailBean;
    @Bean
    SystemBean systemBean;

    @RootContext
    Context context;

    /**
     * Only set through setActivity; the call button passes this field as it is at click time, so
     * it is null if setActivity was never called.
     */
    FragmentActivity activity;

    RyJidProperty property;

    RyConnection connection;

    Map<String,List<String>> multiHeadMap;

    @AfterInject
    void afterInject(){

        // The connection and JID property are fetched once after injection, so xmppBean must
        // already be injected.
        connection = xmppBean.provideConnection();
        property = xmppBean.provideJidProperty();

    }

    private boolean isFromChoose;

    public void setIsFromChoose(boolean isFromChoose){
        this.isFromChoose = isFromChoose;
    }

    public void setActivity(FragmentActivity activity){
        this.activity = activity;
    }

    static class ViewHolder{

        TextView contact_title;
        TextView contact_subtitle;
        ImageView head_image;
        View contact_chat, contact_tel,contact_action;
        View multi_layout;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            // Inflated with no parent, so layout params from the root of the row layout are not
            // applied to the row.
            convertView = inflater.inflate(R.layout.view_contact_list_item,null);
            holder.contact_title = (TextView) convertView.findViewById(R.id.contact_title);
            holder.contact_subtitle = (TextView) convertView.findViewById(R.id.contact_subtitle);
            holder.head_image = (ImageView) convertView.findViewById(R.id.head_image);
            holder.contact_chat = convertView.findViewById(R.id.contact_chat);
            holder.contact_tel = convertView.findViewById(R.id.contact_tel);
            holder.contact_action = convertView.findViewById(R.id.contact_action);
            holder.multi_layout = convertView.findViewById(R.id.multi_layout);
            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility on every bind so a recycled row never keeps the state of a
        // previous mode.
        if(isFromChoose){
            holder.contact_chat.setVisibility(View.GONE);
            holder.contact_tel.setVisibility(View.GONE);
        }else {
            holder.contact_chat.setVisibility(View.VISIBLE);
            holder.contact_tel.setVisibility(View.VISIBLE);
        }

        MideaUserResult.User item = getItem(position);
        // The multi layout is hidden on every bind regardless of the item.
        holder.multi_layout.setVisibility(View.GONE);

        final String jid = item.getJid();
        applicationBean.loadHeadImage(holder.head_image, jid, true);

        holder.contact_title.setText(item.getName());
        holder.contact_subtitle.setText(item.getPosition());
        holder.contact_subtitle.setVisibility(View.VISIBLE);

        // Listeners are set again on every bind and capture the final jid, so a recycled row
        // always acts on the user it currently shows.
        holder.contact_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ConnectIntentBuilder.buildChat(jid));
            }
        });

        holder.contact_tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                systemBean.goToCall(activity,jid);
            }
        });

        return convertView;
    }
}

/*
 * List adapter rows for roster entries, each showing nickname, department, avatar and an optional
 * checkbox. Every lookup is keyed by the entry's bare JID, and the checkbox is ticked when that
 * bare JID is in the list given to setJids. The factory subclass injects the beans and then calls
 * afterInject, which takes the JID property lookup that getView relies on.
 */
package com.branoro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.tool.ConnectUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class ContactChooserListAdapter extends MdBaseAdapter<RyContactEntry> {

    @SystemService LayoutInflater inflater;
    @Bean RyXMPPBean xmppBean;
    @App ConnectApplication application;
    RyJidProperty property;
    @Bean ConnectApplicationBean applicationBean;
    private boolean isShowCheckBox;
    /**
     * Bare JIDs to show as checked; held by reference, so edits by the caller show up on the next
     * getView.
     */
    private List<String> jids;

    @AfterInject void afterInject() {
        property = xmppBean.provideJidProperty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            viewHolder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            viewHolder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            viewHolder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RyContactEntry entry = getItem(position);
        if (entry != null) {
            // Strips the resource part, so user@host/phone becomes user@host. Nickname, group,
            // avatar and checked state then all match one contact, whatever resource the entry
            // carries.
            String jidNode = XMPPUtils.parseBareAddress(entry.getJid());
            viewHolder.name_tv.setText(property.getNickName(jidNode));
            // The subtitle is the department that ConnectUtil derives from the contact's group.
            viewHolder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getGroup(jidNode)));
            applicationBean.loadHeadImage(viewHolder.icon_iv, jidNode,true);
            viewHolder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
            // With no jids set the checked state is left alone, so a recycled row keeps the tick
            // of the contact it showed before.
            if (jids != null) {
                viewHolder.checkbox.setChecked(jids.contains(jidNode));
            }
        }

        return convertView;
    }

    public boolean isShowCheckBox() {
        return isShowCheckBox;
    }

    /**
     * Takes effect on rows bound after the change; the adapter is not notified here.
     */
    public void setShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
        CheckBox checkbox;
    }

    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }


}

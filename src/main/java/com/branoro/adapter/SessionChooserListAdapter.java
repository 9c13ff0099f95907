/*
 * Renders SessionInfo items for a chooser list. Each row shows a nickname, a department subtitle
 * only for contacts, a head image, and a checkbox that can be hidden and is checked when the row's
 * JID is in the jids list. Names, types and groups come from a RyJidProperty fetched once in
 * afterInject, so rows can only be bound after injection has finished.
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
import com.branoro.model.SessionInfo;
import com.branoro.tool.ConnectUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class SessionChooserListAdapter extends MdBaseAdapter<SessionInfo> {
    @App
    ConnectApplication application;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    RyJidProperty property;

    @AfterInject
    void afterInject() {
        // Fetched once; getView reads it for every row and would throw a NullPointerException if
        // afterInject had not run.
        property = xmppBean.provideJidProperty();
    }

    /**
     * Both settings are read only while binding a row, so changes show once the rows are bound
     * again.
     */
    private boolean isShowCheckBox;//是否显示勾选
    /**
     * The list is kept by reference and is not copied, so later changes to it show on the next
     * bind.
     */
    private List<String> jids;//勾选列表

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SessionInfo item = getItem(position);
        if (item != null) {
            // The value from parseBareAddress keys the nickname, group and checkbox lookups, while
            // the type and the head image use the JID as stored.
            String jid = XMPPUtils.parseBareAddress(item.getJid());

            holder.name_tv.setText(property.getNickName(jid));

            RyJidProperty.Type type = property.getType(item.getJid());
            if (type == RyJidProperty.Type.contact) {
                holder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getGroup(jid)));
                holder.subtitle_tv.setVisibility(View.VISIBLE);
            } else {
                // Hiding it for non-contacts also clears a subtitle left by a recycled contact
                // row.
                holder.subtitle_tv.setVisibility(View.GONE);
            }

            applicationBean.loadHeadImage(holder.icon_iv, item.getJid(), true);
            holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);

            if (jids != null) {
                holder.checkbox.setChecked(jids.contains(jid));
            }
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView icon_iv;
        TextView name_tv;
        TextView subtitle_tv;
        CheckBox checkbox;
    }

    public boolean isShowCheckBox() {
        return isShowCheckBox;
    }

    public void setShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}

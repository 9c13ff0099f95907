/*
 * Shows one row per member jid string of a group chat or discussion. Each row is filled from the
 * jid property source obtained after injection: nickname as title, and the department derived from
 * the member's position as subtitle. setShowCheckBox and setJids choose whether the checkbox shows
 * and which rows are checked. They take effect on the next redraw, so callers set them and then
 * call notifyDataSetChanged.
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
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * The members (jids) of a group chat or discussion: head image, nickname and department. In a
 * chooser each row also shows a checkbox, checked for the jids already picked.
 */
@EBean
public class DiscussionMemberListAdapter extends MdBaseAdapter<String> {

    @SystemService
    LayoutInflater inflater;
    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    RyJidProperty property;
    private boolean isShowCheckBox;
    private List<String> jids;

    @AfterInject
    void afterInject() {
        // Set once after injection, before any row is drawn. getView reads every nickname and
        // position through it.
        property = xmppBean.provideJidProperty();
    }

    public void setShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }

    public void setJids(List<String> jids) {
        // The caller's list is kept as given, not copied, so jids added to it or removed from it
        // later change the check marks on the next redraw. A null list checks no row.
        this.jids = jids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = getItem(position);
        // getItem gives null for a position the data no longer holds, and such a row is returned
        // unchanged.
        if (item != null) {
            // The parsed jid keys the head image, nickname, department and check state. The jids
            // passed to setJids therefore must be in this same form to be found by contains.
            String jid = XMPPUtils.parseBareAddress(item);
            applicationBean.loadHeadImage(holder.icon_iv, jid, true);
            holder.name_tv.setText(property.getNickName(jid));
            holder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getPosition(jid)));
            // Visibility and checked state are set on every bind because a reused row keeps those
            // of the member it showed before.
            holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
            holder.checkbox.setChecked(jids != null && jids.contains(jid));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
        CheckBox checkbox;
    }
}

/*
 * Shows one row per invite. The title is the nickname of the invite's jid, which is the group, and
 * the subtitle is built in three parts: a wording chosen by invite type and state, an optional
 * handled-state label, and the time stamp formatted by TimeUtil. The nicknames of inviter and
 * group come from the jid property source set after injection. Rows are reused through a
 * ViewHolder in the view's tag.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The group invites and join requests: the group's head image and name, and a line telling who
 * invited or asked whom, with the time; a handled invite also shows how it was handled.
 */
@EBean
public class InviteListAdapter extends MdBaseAdapter<RyInvite> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;

    RyJidProperty property;

    @AfterInject
    void afterInject() {
        // Set after injection so that getView and getInviteMsg can resolve nicknames.
        property = xmppBean.provideJidProperty();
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
            CheckBox checkBox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            // Rows here are never chosen, so the checkbox is hidden once at inflation and stays
            // hidden on reuse.
            checkBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RyInvite invite = getItem(position);
        if (invite != null) {
            // The head image is loaded for the invite's jid, the group, not for the inviter.
            applicationBean.loadHeadImage(holder.icon_iv, invite.getJid());
            holder.name_tv.setText(property.getNickName(invite.getJid()));
            String msg = getInviteMsg(invite);
            String state = getStateText(invite);
            String time = TimeUtil.timeTransform(context, invite.getStamp());
            // The parts are joined as msg, one space, state, two spaces, time. For example, a
            // handled invite to the user gives "<wording> <accepted label>  <time>", and a waiting
            // one gives "<wording>  <time>".
            StringBuilder subtitle = new StringBuilder(msg);
            if (state != null) {
                subtitle.append(' ').append(state);
            }
            // The time is appended only when TimeUtil returns a non-empty string, so no trailing
            // spaces are left.
            if (time != null && time.length() > 0) {
                subtitle.append("  ").append(time);
            }
            holder.subtitle_tv.setText(subtitle.toString());
        }
        return convertView;
    }

    /**
     * The same wording as the invite row of the session list: inviter (the extra jid) and group
     * (the invite jid); invites and requests read only once accepted or rejected.
     */
    private String getInviteMsg(RyInvite invite) {
        // The nickname of the extra jid fills the first placeholder of each format string and the
        // group's nickname fills the second.
        String inviterName = property.getNickName(invite.getExtraJid());
        String groupName = property.getNickName(invite.getJid());
        String msg = "";
        // Any type not listed, and an invite or request of the listed types that is neither
        // accepted nor rejected, leaves msg as the empty string.
        switch (invite.getType()) {
            case groupChat:
                msg = String.format(context.getString(R.string.message_session_invite_msg), inviterName, groupName);
                break;
            case groupChat_register:
                msg = String.format(context.getString(R.string.message_session_invite_apply_msg), inviterName, groupName);
                break;
            case groupChat_invite:
                if (invite.getState() == RyInvite.State.accept) {
                    msg = String.format(context.getString(R.string.message_session_invite_agree_msg), inviterName, groupName);
                } else if (invite.getState() == RyInvite.State.reject) {
                    msg = String.format(context.getString(R.string.message_session_invite_reject_msg), inviterName, groupName);
                }
                break;
            case groupChat_req:
                if (invite.getState() == RyInvite.State.accept) {
                    msg = String.format(context.getString(R.string.message_session_invite_agree_you_msg), inviterName, groupName);
                } else if (invite.getState() == RyInvite.State.reject) {
                    msg = String.format(context.getString(R.string.message_session_invite_reject_youe_msg), inviterName, groupName);
                }
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * How an invite to the user or a join request was handled, as the detail screen words it;
     * null while it is waiting.
     */
    private String getStateText(RyInvite invite) {
        // Only the two types groupChat and groupChat_register get a state label. For
        // groupChat_invite and groupChat_req, the wording chosen in getInviteMsg already carries
        // the outcome.
        if (invite.getType() != RyInvite.Type.groupChat && invite.getType() != RyInvite.Type.groupChat_register) {
            return null;
        }
        switch (invite.getState()) {
            case accept:
                return context.getString(com.branoro.core.R.string.request_accept);
            case reject:
                return context.getString(com.branoro.core.R.string.request_reject);
            case ignore:
                return context.getString(com.branoro.core.R.string.request_ignore);
            // A waiting invite, or any other state besides accept, reject and ignore, adds no
            // label.
            default:
                return null;
        }
    }

    /**
     * Caches the row's views in its tag, so lookups run only when a row is inflated.
     */
    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
    }
}

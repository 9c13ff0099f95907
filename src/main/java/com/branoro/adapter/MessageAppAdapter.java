/*
 * Shows the modules of a session group as swipeable rows. Each row's jid is built from the
 * module's service number and the connection's service name, and that jid keys the last message,
 * the unread count and the mute check. The muted jids are reloaded from SettingBean on each
 * notifyDataSetChanged. Tapping the row's swipe action sends the opposite subscription change on a
 * background thread. On success the mute set is flipped on the UI thread, and the list then
 * redraws with the new label.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.core.R;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.BaseResult;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

/**
 * The service-number modules of a session group that have messages: icon, name, the title of the
 * last message, its time and the unread count (or the mute mark). Swiping a row offers to
 * subscribe to or unsubscribe from the module's pushes.
 */
@EBean
public class MessageAppAdapter extends MdBaseSwipeAdapter<ModuleInfo> {

    /**
     * Told before a subscription change is sent and after the server accepted it.
     */
    public interface OnClickRemarkListener {
        /**
         * Called on the UI thread when the swipe action is tapped, before the request is sent.
         */
        void clickRemark();

        /**
         * Called only after the server accepted the change. A failed request or an exception does
         * not call it.
         */
        void completeRemark();
    }

    @RootContext
    Context mContext;
    @SystemService
    LayoutInflater mInflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ServiceNoBean mServiceNoBean;
    @Bean
    SettingBean mSettingBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    RyMessageManager mRyMessageManager;
    RyConnection mRyConnection;
    /**
     * Null until the first notifyDataSetChanged. While null, every jid counts as not muted.
     */
    private Set<String> mDisturbSet;
    private OnClickRemarkListener mOnClickRemarkListener;

    @AfterInject
    void afterInject() {
        mRyMessageManager = xmppBean.provideMessageManager();
        mRyConnection = xmppBean.provideConnection();
    }

    public void setOnClickRemarkListener(OnClickRemarkListener listener) {
        this.mOnClickRemarkListener = listener;
    }

    /**
     * Reloads the muted jids before redrawing.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            // If loading fails, the error is logged and the previously loaded set stays in use for
            // this redraw.
            mDisturbSet = mSettingBean.getDisturbSet();
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which child of the row is the SwipeLayout it slides.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The swipe library calls this only when it needs a new row, so the holder is made once
        // per row and reused by fillValues through the tag.
        ViewHolder holder = new ViewHolder();
        View convertView = mInflater.inflate(com.branoro.connect.R.layout.fragment_message_item, null);
        holder.swipe_sl = (SwipeLayout) convertView.findViewById(R.id.swipe);
        holder.icon_iv = (ImageView) convertView.findViewById(com.branoro.connect.R.id.message_item_icon);
        holder.title_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_title);
        holder.subtitle_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_subtitle);
        holder.date_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_date);
        holder.times_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_times);
        holder.mute_tv = (ImageView) convertView.findViewById(com.branoro.connect.R.id.message_item_mute);
        holder.right_ll = (LinearLayout) convertView.findViewById(com.branoro.connect.R.id.message_item_right_ll);
        holder.uninstall_iv = (TextView) convertView.findViewById(com.branoro.connect.R.id.uninstall_iv);
        holder.remark_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.remark_tv);
        holder.multi_layout = convertView.findViewById(com.branoro.connect.R.id.multi_layout);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // These are reset before the null check because a reused row may carry another item's
        // state.
        holder.icon_iv.setVisibility(View.VISIBLE);
        holder.multi_layout.setVisibility(View.GONE);
        final ModuleInfo module = getItem(position);
        if (module == null) {
            return;
        }
        // For example, service number "ABC" on service name "host" gives "abc@host". The same
        // lowercased jid is used for every lookup on this row and is passed to updateRemark.
        final String jid = (module.getServiceNo() + "@" + mRyConnection.getServiceName()).toLowerCase();
        holder.title_tv.setText(module.getName());
        applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(module.getIcon()), com.branoro.style.R.drawable.appicon);

        // The subtitle of a service message is the "title" of its extras.
        RyMessage message = mRyMessageManager.getLastMessage(jid);
        String title = null;
        if (message != null && message.getExtra() != null) {
            title = message.getExtra().get("title");
        }
        holder.subtitle_tv.setText(TextUtils.isEmpty(title) ? "" : title);
        holder.date_tv.setText(message == null ? "" : TimeUtil.timeTransform(mContext, message.getStamp()));

        // A muted module shows the mute mark instead of any unread count.
        if (isDisturb(jid)) {
            holder.mute_tv.setVisibility(View.VISIBLE);
            holder.times_tv.setVisibility(View.GONE);
        } else {
            holder.mute_tv.setVisibility(View.GONE);
            int count = mRyMessageManager.getUnread(jid);
            // A zero or negative count keeps the badge's space with INVISIBLE. For example, 7
            // unread shows "7" at size 11, while 150 shows "99+" at the smaller size 9 so it fits.
            if (count <= 0) {
                holder.times_tv.setVisibility(View.INVISIBLE);
            } else {
                holder.times_tv.setVisibility(View.VISIBLE);
                holder.times_tv.setText(count > 99 ? "99+" : String.valueOf(count));
                holder.times_tv.setTextSize(count > 99 ? 9 : 11);
            }
        }

        holder.uninstall_iv.setVisibility(View.GONE);
        holder.remark_tv.setVisibility(View.VISIBLE);
        // The label offers the opposite of the current state: subscribe for a muted module,
        // unsubscribe otherwise.
        holder.remark_tv.setText(isDisturb(jid) ? R.string.message_subscribe : R.string.message_unsubscribe);
        holder.right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickRemarkListener != null) {
                    mOnClickRemarkListener.clickRemark();
                }
                // The open row is closed before the request goes out, so it is not left slid open
                // while the background call runs.
                if (isOpen(position)) {
                    closeItem(position);
                }
                updateRemark(module, jid);
            }
        });
        holder.swipe_sl.setSwipeEnabled(true);
    }

    /**
     * Reads the set loaded by the last notifyDataSetChanged, not the stored settings directly.
     */
    private boolean isDisturb(String jid) {
        return mDisturbSet != null && mDisturbSet.contains(jid);
    }

    /**
     * Turns the module's pushes on when muted, off otherwise; the local mute set follows once the
     * server accepted.
     */
    @Background
    void updateRemark(ModuleInfo module, String jid) {
        try {
            String[] scheme = new String[]{module.getIdentifier()};
            // A muted module's identifier goes in the first argument, and otherwise in the second.
            // The module's current mute state thus picks which way the setting changes.
            BaseResult result = isDisturb(jid)
                    ? mServiceNoBean.upateWidgetPostSetting(scheme, null)
                    : mServiceNoBean.upateWidgetPostSetting(null, scheme);
            refreshRemarkUI(result, jid);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @UiThread
    void refreshRemarkUI(BaseResult result, String jid) {
        // isDisturb is checked again here, against the set as it stands when the result arrives.
        // That decides whether the jid is removed from or added to the stored mute set.
        if (mdRestErrorHandler.checkResult(result)) {
            if (isDisturb(jid)) {
                mSettingBean.removeDistuibSet(jid);
            } else {
                mSettingBean.addDistuibSet(jid);
            }
            if (mOnClickRemarkListener != null) {
                mOnClickRemarkListener.completeRemark();
            }
            // notifyDataSetChanged reloads the mute set first, so the row's label and badge flip
            // to the new state.
            notifyDataSetChanged();
        } else {
            applicationBean.showToast(R.string.tips_set_update_widget_post_error);
        }
    }

    static class ViewHolder {
        SwipeLayout swipe_sl;
        LinearLayout right_ll;
        ImageView icon_iv;
        TextView title_tv, subtitle_tv, times_tv, date_tv, remark_tv, uninstall_iv;
        ImageView mute_tv;
        View multi_layout;
    }
}

/*
 * Binds meetings to rows grouped by start day. Each row shows the decoded title, the host nickname
 * from a jid built with the "sys_domain" value read in afterInject, a month-day header, a status
 * badge and a relative start time. The header is shown only when the item's day differs from the
 * previous item's, so the list must be ordered with same-day meetings next to each other. Fields
 * set before a failure stay unless the catch clears them, and the time line is set after the try
 * from the parsed start.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.rest.result.MeetingResult;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class MeettingTimeAdapter extends MdBaseAdapter<MeetingResult> {

    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    RyConfigBean configBean;
    /**
     * Date of the row bound last. Grouping compares against the item at the previous position.
     */
    private String prevdate;

    RyJidProperty property;

    static class ViewHolder {
        TextView meetting_name;
        TextView name;
        TextView state;
        TextView time;
        TextView date;
    }

    String domain;

    @AfterInject
    void afterInject() {
        property = xmppBean.provideJidProperty();
        domain = configBean.getConfiguration().getString("sys_domain");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_meetting_tiem_item, null);
            holder.meetting_name = (TextView) convertView.findViewById(R.id.meetting_name);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MeetingResult meetingResult = getItem(position);
        if (meetingResult != null) {
            // Zero marks a start that was not parsed.
            long start = 0;
            try {
                holder.meetting_name.setText(URLDecoder.decode(meetingResult.getTitle(), "UTF-8"));
                String id = meetingResult.getEmceeLoginName();
                String jid = id + "@" + domain;
                String name = property.getNickName(jid);
                holder.name.setText(name);
                // For a value shaped "yyyy-MM-dd HH:mm:ss" the text between the first '-' and the
                // first space is the "MM-dd" part. Without a space indexOf gives -1, substring
                // throws and the catch clears the row.
                String str = meetingResult.getFdStartDateTime();
                int first = str.indexOf("-");
                int last = str.indexOf(" ");
                String date = str.substring(first + 1, last);

                // The first row always has a header; for later rows dayOf returns null on a
                // malformed previous item, which never equals a parsed day, so the header is
                // shown.
                if (position == 0)
                    holder.date.setText(date);
                else {
                    if (!TextUtils.equals(dayOf(getItem(position - 1)), date)) {
                        holder.date.setText(date);
                    } else {
                        // The header is cleared, not hidden, so a recycled row drops its old date.
                        holder.date.setText("");
                    }
                }
                // Updated on every bound row.
                prevdate = date;

                String state = meetingResult.getStatusName();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // start is assigned before the finish date is parsed, so a bad finish date still
                // leaves a relative time on the row.
                start = df.parse(str).getTime();
                long end = df.parse(meetingResult.getFdFinishDateTime()).getTime();
                long nowsTime = System.currentTimeMillis();
                // Badge rules match the other meeting adapter: the status name picks the label,
                // the join flag picks init versus join, and for a started meeting the finish time
                // decides between active and over.
                int joinT = meetingResult.getFdStartQuanShiFlag();
                if (state.equals("未开") && joinT == 0) {
                    holder.state.setText(R.string.init_meeting);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                } else if (state.equals("未开") && joinT != 0) {
                    holder.state.setText(R.string.meeting_join);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                } else if (state.equals("废弃") || state.equals("草稿") || state.equals("驳回") || state.equals("待审")) {
                    holder.state.setText(R.string.meeting_approval);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                } else if (state.equals("过期") || state.equals("取消")) {
                    holder.state.setText(R.string.meeting_is_over);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                } else if (state.equals("已开")) {
                    if (joinT == 0 && nowsTime < end) {
                        holder.state.setText(R.string.init_meeting);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                    } else if (joinT != 0 && nowsTime < end) {
                        holder.state.setText(R.string.meeting_join);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                    } else if (nowsTime > end) {
                        holder.state.setText(R.string.meeting_is_over);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                    }
                }
            } catch (Exception e) {
                // The time line is not cleared here; the check after the try blanks it when start
                // was never parsed.
                e.printStackTrace();
                holder.meetting_name.setText("");
                holder.name.setText("");
                holder.date.setText("");
                holder.state.setText("");
                holder.state.setBackground(null);
            }
            // Runs for every item whether or not the try completed, so a recycled row never keeps
            // the previous meeting's time.
            holder.time.setText(start == 0 ? "" : TimeUtil.getRelativeTimeSpanString(context, start));
        }
        return convertView;
    }

    /**
     * Repeats the day extraction with guards: returns null for a null item or start time, or when
     * the first space does not come after the first '-'; a value with no space gives -1 and
     * returns null instead of throwing.
     */
    private static String dayOf(MeetingResult item) {
        if (item == null || item.getFdStartDateTime() == null) {
            return null;
        }
        String str = item.getFdStartDateTime();
        int first = str.indexOf("-");
        int last = str.indexOf(" ");
        if (last < first + 1) {
            return null;
        }
        return str.substring(first + 1, last);
    }
}

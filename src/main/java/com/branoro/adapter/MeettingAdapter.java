/*
 * Binds meeting items to list rows through a view holder. afterInject must run first: it fetches
 * the jid property lookup and the "sys_domain" value that getView uses to turn a host login name
 * into a jid for the nickname and head image. Each row shows the decoded title, host, relative
 * start time and a status badge chosen from the status name, the join flag and, for started
 * meetings, the current time against the finish time. All of this runs inside one try block, so a
 * failure stops binding at that step.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
public class MeettingAdapter extends MdBaseAdapter<MeetingResult> {

    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyConfigBean configBean;
    @Bean
    RyXMPPBean xmppBean;

    RyJidProperty property;

    static class ViewHolder {
        TextView meetting_name;
        TextView name;
        ImageView head_image;
        TextView state;
        TextView time;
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
        // Inflated rows keep their holder in the tag, so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_meetting_item, null);
            holder.meetting_name = (TextView) convertView.findViewById(R.id.meetting_name);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.head_image = (ImageView) convertView.findViewById(R.id.head_image);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MeetingResult meetingResult = getItem(position);
        if (meetingResult != null) {
        	// Stays 0 until the start time is read. The time line is set only once that parse
        	// succeeds.
        	long start=0;
            // Name, head image and time are cleared first so a recycled row does not keep the
            // previous item's values if a later step throws.
            holder.name.setText("");
            holder.head_image.setImageDrawable(null);
            holder.time.setText("");
            try {
                // The raw title is set before decoding so it stays visible if URLDecoder throws on
                // malformed escapes.
                holder.meetting_name.setText(meetingResult.getTitle());
                holder.meetting_name.setText(URLDecoder.decode(meetingResult.getTitle(), "UTF-8"));
                String id = meetingResult.getEmceeLoginName();
                // For example a login name "abc" with domain "dom" gives the jid "abc@dom".
                String jid = id + "@" + domain;
                String name = property.getNickName(jid);
                applicationBean.loadHeadImage(holder.head_image, jid);
                holder.name.setText(name);
                String state = meetingResult.getStatusName();
                // Both dates must match this pattern; a ParseException jumps to the catch, and if
                // only the finish date is bad the start time has already been shown.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                start = df.parse(meetingResult.getFdStartDateTime()).getTime();
                holder.time.setText(TimeUtil.getRelativeTimeSpanString(context, start));
                long end = df.parse(meetingResult.getFdFinishDateTime()).getTime();
                long nowsTime=System.currentTimeMillis();
                // A zero flag selects the init label, any other value the join label, for meetings
                // not yet started and for started ones still before their finish time.
                int joinT = meetingResult.getFdStartQuanShiFlag();
                if (state.equals("未开") && joinT == 0) {
                    holder.state.setText(R.string.init_meeting);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                } else if(state.equals("未开") && joinT != 0){
                    holder.state.setText(R.string.meeting_join);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                } else if (state.equals("废弃") || state.equals("草稿") || state.equals("驳回") || state.equals("待审")) {
                    holder.state.setText(R.string.meeting_approval);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                } else if (state.equals("过期") || state.equals("取消")) {
                    holder.state.setText(R.string.meeting_is_over);
                    holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                } else if (state.equals("已开")) {
                	if(joinT == 0  && nowsTime < end ){
                		holder.state.setText(R.string.init_meeting);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                	} else if( joinT != 0 && nowsTime < end){
                		holder.state.setText(R.string.meeting_join);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state_on));
                	} else if (nowsTime > end){
                		holder.state.setText(R.string.meeting_is_over);
                        holder.state.setBackground(context.getResources().getDrawable(R.drawable.shap_metting_state));
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.state.setText("");
                holder.state.setBackground(null);
            }
        }
        return convertView;
    }
}

/*
 * Renders the message history of one subscribed service in four row layouts: sent text, received
 * text, a single news card and a list of several news items. getItemViewType picks the layout from
 * the message type and direction, and getView inflates it only for a new row and then binds the
 * fields of that type. News cards and multi-news entries route taps through handleJumpUrl. That
 * method opens either an in-app module or a web page, and adds the user's credentials to web links
 * on the back end's own host. Callers set the current service with setCurSubscribeInfo and step
 * through pages with fristPagNo and nextPageNo.
 */
package com.branoro.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.database.ServiceRichTextDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.widget.LinearListView;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 订阅号聊天信息展示类，可展示普通聊天信息，图文信息，多图文信息
 *
 */
@EBean
public class ServiceHistoryListAdapter extends MdBaseAdapter<ServiceMessageInfo>{
    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    RyConfigBean configBean;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ServiceRichTextDao serviceRichTextDao;
    @RootContext
    Context context;
    /**
     * Taken from xmppBean in afterInject; its jid identifies the current user for the sent-message
     * avatar and profile link.
     */
    RyConnection connection;
    /**
     * Supplies the icon and name for received messages, and its service id is passed as "sid" by
     * handleJumpUrl, which reads it without a null check, so it must be set before any rich-text
     * link is tapped.
     */
    ServiceSubscribeInfo curSubscribeInfo;
    /**
     * Page counter: fristPagNo resets it to 0, and each nextPageNo call returns one more, giving
     * 1, 2, 3 and so on.
     */
    int pageNo;
    RyJidProperty property;
    /**
     * Height of the news cover image, half the display width, e.g. a 1080-pixel-wide screen gives
     * 540.
     */
    int imageHeight;
    /**
     * These view types must stay within 0 to getViewTypeCount() - 1, because the list recycles
     * rows per type.
     */
    public static final int LAYOUT_TYPE_TO = 0;
    public static final int LAYOUT_TYPE_FROM = 1;
    public static final int LAYOUT_TYPE_NEWS = 2;
    public static final int LAYOUT_TYPE_MULT = 3;

    @AfterInject
	void afterInject(){
        connection = xmppBean.provideConnection();
        property = xmppBean.provideJidProperty();
        imageHeight = ScreenUtil.getDisplayWidth(context) / 2;
	}

    public void setCurSubscribeInfo(ServiceSubscribeInfo curSubscribeInfo){
        this.curSubscribeInfo = curSubscribeInfo;
    }

    public int fristPagNo(){
        pageNo = 0;
        return pageNo;
    }

    public int nextPageNo(){
        pageNo += 1;
        return pageNo;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four LAYOUT_TYPE constants.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        ServiceMessageInfo item = getItem(position);
        // message type 1 is news, 2 is multi news
        if(item.getType() == 1)
            return LAYOUT_TYPE_NEWS;
        if(item.getType() == 2)
            return LAYOUT_TYPE_MULT;
        else{
            // Every other type, including plain text type 0, is split only by direction.
            if(item.isSend())
                return LAYOUT_TYPE_TO;
            else
                return LAYOUT_TYPE_FROM;
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder;
		// A recycled convertView already carries the layout for this view type, so inflation and
		// view lookups happen only for new rows.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (viewType) {
			case LAYOUT_TYPE_TO:
				convertView = inflater.inflate(R.layout.view_chat_message_to, null);
				break;
			case LAYOUT_TYPE_FROM:
				convertView = inflater.inflate(R.layout.view_chat_message_from, null);
				break;
            case LAYOUT_TYPE_NEWS:
                convertView = inflater.inflate(R.layout.view_service_chat_news_item, null);
                break;
            case LAYOUT_TYPE_MULT:
				convertView = inflater.inflate(R.layout.view_service_chat_mult_item, null);
				break;
			default:
				break;
			}
			// All ids are looked up whatever layout was inflated; ids missing from that layout
			// leave their holder fields null, so each branch below uses only its own layout's
			// fields.
			holder.nickNameView = (TextView) convertView.findViewById(R.id.nick_name);
			holder.messageView = (TextView) convertView.findViewById(R.id.message_emoji);
			holder.datetimeView = (TextView) convertView.findViewById(R.id.date_time);
			holder.imageView = (ImageView) convertView.findViewById(R.id.head_image);
			holder.stateView = (ImageView) convertView.findViewById(R.id.message_state);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.message_progress);

            holder.news_layout = convertView.findViewById(R.id.news_layout);
            holder.news_date_time = (TextView) convertView.findViewById(R.id.news_date_time);
            holder.news_title_tv = (TextView) convertView.findViewById(R.id.news_title_tv);
            holder.news_time_tv = (TextView) convertView.findViewById(R.id.news_time_tv);
            holder.news_face_iv = (ImageView) convertView.findViewById(R.id.news_face_iv);
            holder.news_intro_tv = (TextView) convertView.findViewById(R.id.news_intro_tv);

            holder.mult_date_time = (TextView) convertView.findViewById(R.id.mult_date_time);
            holder.mult_listview = (LinearListView) convertView.findViewById(R.id.mult_listview);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
        ServiceMessageInfo message = getItem(position);
        if(message != null) {
            switch (message.getType()){
                case 0://normal
                    holder.datetimeView.setVisibility(View.GONE);

                    holder.messageView.setText(message.getContent());
                    // Formats the update time as year-month-day and 24-hour time to the second.
                    String time = DateFormatUtils.format(message.getUpdateTime().getTime(), "yyyy-MM-dd HH:mm:ss");
                    holder.datetimeView.setText(time);
                    // Sent messages show the user's own avatar, which opens their profile card;
                    // received ones show the service icon with a default-head fallback, which
                    // opens the service detail.
                    if(message.isSend()){
                        applicationBean.loadHeadImage(
                                holder.imageView, connection.getJid(), true);
						holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(ConnectIntentBuilder.buildVCard(connection.getJid()));
                            }
                        });
                    }else {
                        if(curSubscribeInfo != null) {
                            applicationBean.loadUrlImageRound(
                                    holder.imageView, curSubscribeInfo.getIcon(),
                                    com.branoro.core.R.drawable.default_head);
                            holder.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    context.startActivity(ConnectIntentBuilder.buildServiceDetail(curSubscribeInfo.getServiceId()));
                                }
                            });

                            holder.nickNameView.setText(curSubscribeInfo.getServiceName());
                        }
                    }
                    // Tapping the state icon shows a resend confirmation dialog with cancel and ok
                    // buttons.
                    holder.stateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(context)
                                    .setTitle(com.branoro.core.R.string.resend_tip)
                                    .setMessage(com.branoro.core.R.string.resend_tip_message)
                                    .setNegativeButton(com.branoro.style.R.string.cancel, null)
                                    .setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                    holder.stateView.setTag(position);
                    break;
                case 1://news
                    holder.news_date_time.setVisibility(View.GONE);
                    refreshNews(message, holder);
                    break;
                case 2://mult
                    holder.mult_date_time.setVisibility(View.GONE);
                    refreshMult(message, holder);
                    break;
            }
        }
		return convertView;
	}

    static class ViewHolder{
        /** 接受时间 */
        TextView datetimeView;
        /** 消息内容 */
        TextView messageView;
        /** 接受人 */
        TextView nickNameView;
        /** 头像 */
        ImageView imageView;
        /** 状态标识 */
        ImageView stateView;

        ProgressBar progressBar;

        //news
        View news_layout;
        TextView news_date_time;
        TextView news_title_tv;
        TextView news_time_tv;
        ImageView news_face_iv;
        TextView news_intro_tv;

        //mult
        TextView mult_date_time;
        LinearListView mult_listview;
    }

    /**
     * Only the first rich text is shown; an empty or missing list returns before anything is
     * bound.
     */
    void refreshNews(ServiceMessageInfo message, ViewHolder holder){
        if(message.getRichTexts() == null || message.getRichTexts().isEmpty())
            return;
        final ServiceRichTextInfo info = message.getRichTexts().get(0);
        String time = DateFormatUtils.format(message.getUpdateTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        holder.news_date_time.setText(time);
        holder.news_title_tv.setText(info.getTitle());
        time = DateFormatUtils.format(info.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        holder.news_time_tv.setText(time);
        holder.news_intro_tv.setText(info.getIntro());
        // Stretches the cover to full width at imageHeight; these LinearLayout params assume the
        // cover's parent is a LinearLayout.
        holder.news_face_iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, imageHeight));
        applicationBean.loadUrlImage(holder.news_face_iv, info.getThumb_b(), com.branoro.core.R.drawable.ic_picture);
        holder.news_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info != null)
                    handleJumpUrl(info.getTitle(), info.getJumpUrl(), info.getShareRange(), info.getIntro());
            }
        });
    }

    void refreshMult(ServiceMessageInfo message, ViewHolder holder){
        if(message.getRichTexts() == null || message.getRichTexts().isEmpty())
            return;

        String time = DateFormatUtils.format(message.getUpdateTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        holder.mult_date_time.setText(time);

        // A new adapter is built on each bind and given every rich text, and a tap reads its entry
        // back from that adapter by position.
        ServiceMessageMultAdapter multAdapter = ServiceMessageMultAdapter_.getInstance_(context);
        multAdapter.setData(message.getRichTexts());
        holder.mult_listview.setAdapter(multAdapter);
        holder.mult_listview.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                ServiceRichTextInfo textInfo = (ServiceRichTextInfo) parent.getAdapter().getItem(position);
                if(textInfo != null)
                    handleJumpUrl(textInfo.getTitle(), textInfo.getJumpUrl(), textInfo.getShareRange(), textInfo.getIntro());
            }
        });
    }

    /**
     * Chooses the target from the url: a url containing the widget marker opens the named module,
     * any other non-empty url opens a web page, and an empty url does nothing.
     */
    void handleJumpUrl(String title, String url, int shareRange, String content){
        String uri_tag = "mc_widget_identifier=";
        if(!TextUtils.isEmpty(url) && url.contains(uri_tag)){
            // Everything after the marker becomes the identifier, e.g.
            // "...mc_widget_identifier=abc" gives "abc" and "...mc_widget_identifier=abc&k=v"
            // gives "abc&k=v".
            String identifier = url.substring(url.indexOf(uri_tag)+uri_tag.length());
            context.startActivity(ConnectIntentBuilder.buildModuleWeb(identifier)
                    .putExtra("sid", curSubscribeInfo.getServiceId())
                    .putExtra("content", content));
        }else if(!TextUtils.isEmpty(url)){
            // the token and session key go only to pages on the app's own back end host
            if(Uri.parse(context.getString(R.string.base_ws)).getHost().equalsIgnoreCase(Uri.parse(url).getHost())){
                // Credentials come from the "user_ssotoken" and "user_sessionkey" configuration
                // values.
                String ssoToken = configBean.getConfiguration().getString("user_ssotoken");
                String sessionkey = configBean.getConfiguration().getString("user_sessionkey");
                String params = "username="+ application.getUid() +"&token="+ssoToken+"&sessionKey="+sessionkey;
                // Appends with "?" when the url has no query yet and with "&" otherwise, so the
                // added parameters extend any existing query.
                if(!url.contains("?"))
                    url += "?"+params;
                else
                    url += "&"+params;
            }
            // The page gets the service id as "sid", plus the share range and intro text; the host
            // check above decides only whether the credentials are added.
            context.startActivity(ConnectIntentBuilder.buildModuleWebUrl(title, url, true)
                    .putExtra("sid", curSubscribeInfo.getServiceId())
                    .putExtra("shareRange", shareRange)
                    .putExtra("content", content));
        }
    }
}

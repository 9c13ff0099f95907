/*
 * Binds the message rows of one service conversation to four layouts: sent text, received text, a
 * single article, and a group of articles. Text rows are bound at once in getView, with their
 * links rerouted to the in-app web view. Article rows tag a child view with the message and start
 * a DAO lookup, which ServiceMessageListAdapter_ runs off the UI thread before posting refreshNews
 * or refreshMult back to it. The refresh methods drop results whose tag no longer matches. Article
 * taps read curSubscribeInfo, so setCurSubscribeInfo must come first.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.database.ServiceRichTextDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.widget.LinearListView;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

/**
 *  服务消息列表适配器
 *
 */
@EBean
public class ServiceMessageListAdapter extends MdBaseAdapter<ServiceMessageInfo> {

    /**
     * Row view types. getItemViewType returns only these four values, 0 to 3, and getViewTypeCount
     * must stay equal to their number.
     */
    public final static int LAYOUT_TYPE_TO = 0;

    public final static int LAYOUT_TYPE_FROM = 1;

    /**
     * Used for messages of type 1: a single article record loaded from the rich-text DAO.
     */
    public final static int LAYOUT_TYPE_NEWS = 2;

    /**
     * Used for messages of type 2: several article records shown in a nested LinearListView.
     */
    public final static int LAYOUT_TYPE_MULT = 3;

    private static final long DELAY_TIME = 1000L;

    private long lastRefreshTime = -1;

    private boolean needScroll = true;

    private Set<String> hasLoadedList = new HashSet<String>();

    @SystemService
    LayoutInflater inflater;

    @App
    ConnectApplication application;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    RyConfigBean configBean;

    @Bean
    ServiceRichTextDao serviceRichTextDao;

    @RootContext
    Context context;

    @RootContext
    Activity activity;

    /**
     * Taken from xmppBean in afterInject. Its JID identifies the user, both for sent-message
     * avatars and for the user's own profile card.
     */
    RyConnection connection;

    @Bean
    RyXMPPBean xmppBean;

    private ListView chat_list;

    /**
     * Supplies the title and the service id for every article jump in handleJumpUrl. It is read at
     * tap time, so it must be set before the user can tap a news or group row.
     */
    ServiceSubscribeInfo curSubscribeInfo;

    RyJidProperty property;

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;
    }

    public void setCurSubscribeInfo(ServiceSubscribeInfo curSubscribeInfo) {
        this.curSubscribeInfo = curSubscribeInfo;
    }

    /**
     * Height in pixels for news cover images, half the display width; for example, a
     * 1080-pixel-wide screen gives 540.
     */
    int imageHeight;

    /**
     * Runs after injection, so xmppBean and context are already available here. rebind in
     * ServiceMessageListAdapter_ runs it again.
     */
    @AfterInject
    void afterInject() {
        connection = xmppBean.provideConnection();
        property = xmppBean.provideJidProperty();
        imageHeight = ScreenUtil.getDisplayWidth(context) / 2;
    }

    /**
     * Paging counter that stays -1 until fristPagNo is called. It is only advanced and returned
     * here, not used to load anything.
     */
    int pageNo = -1;

    /**
     * 回到第一页
     */
    public int fristPagNo() {
        pageNo = 0;
        return pageNo;
    }

    /**
     * 向后翻页
     */
    public int nextPageNo() {
        // Has no upper bound; for example, after fristPagNo returns 0, two calls return 1 and then
        // 2.
        pageNo++;
        return pageNo;
    }

    /**
     * ListView keeps a separate recycle pool per type. This count must therefore match the four
     * LAYOUT_TYPE constants, and every getItemViewType result must be below it.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * For example, type 1 gives LAYOUT_TYPE_NEWS (2) and type 2 gives LAYOUT_TYPE_MULT (3). Any
     * other type gives 0 if the user sent the message and 1 if it was received.
     */
    @Override
    public int getItemViewType(int position) {
        ServiceMessageInfo item = getItem(position);
        if (item.getType() == 1) {
            return LAYOUT_TYPE_NEWS;
        } else if (item.getType() == 2) {
            return LAYOUT_TYPE_MULT;
        } else {
            return item.isSend() ? LAYOUT_TYPE_TO : LAYOUT_TYPE_FROM;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder = null;
        // ListView only hands back convert views of the same type. A layout is therefore inflated
        // once per view, and its holder always matches that layout.
        if (convertView == null) {
            holder = new ViewHolder();

            switch (viewType) {
                case LAYOUT_TYPE_TO:// 发的消息
                    convertView = inflater.inflate(R.layout.view_service_message_to, null);
                    break;
                case LAYOUT_TYPE_FROM:// 收到的消息
                    convertView = inflater.inflate(R.layout.view_service_message_from, null);
                    break;
                case LAYOUT_TYPE_NEWS:
                    convertView = inflater.inflate(R.layout.view_service_chat_news_item, null);
                    break;
                case LAYOUT_TYPE_MULT:
                    convertView = inflater.inflate(R.layout.view_service_chat_mult_item, null);
                    break;
            }
            // Every holder field is looked up whatever the layout. findViewById returns null for
            // ids the inflated layout lacks, so only the fields belonging to the row's own type
            // may be used.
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
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ServiceMessageInfo message = getItem(position);
        if (message != null) {
            final ServiceSubscribeInfo subscribe = message.getSubscribe();
            // The switch keys on the raw message type, matching the mapping in getItemViewType.
            switch (message.getType()) {
                case 0:
                    // Newlines become <br> so they survive Html.fromHtml, which would otherwise
                    // collapse them like other HTML whitespace.
                    String mestr = message.getContent().replace("\n", "<br>");
                    mestr = mestr.replace("\"", "'");
                    holder.messageView.setText(Html.fromHtml(mestr));
                    // Needed so the clickable spans set below respond to taps.
                    holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    CharSequence text = holder.messageView.getText();
                    // Replaces each URLSpan produced by the HTML with a MyURLSpan over the same
                    // range. Tapping a link then opens it in the in-app web view, titled with the
                    // service name, instead of through the plain URLSpan handling.
                    if (text instanceof Spannable) {
                        int end = text.length();
                        Spannable sp = (Spannable) holder.messageView.getText();
                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                        style.clearSpans();// should clear old spans
                        for (URLSpan url : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), subscribe);
                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.messageView.setText(style);
                        // Afterwards, any plain web addresses, emails, phone numbers and map
                        // addresses in the text are also made into links.
                        Linkify.addLinks(holder.messageView, Linkify.ALL);
                    }

                    holder.datetimeView.setText(TimeUtil.getRelativeTimeSpanString(context, message.getUpdateTime().getTime()));

                    // Sent messages show the user's own avatar, looked up by the connection JID,
                    // and open the user's profile card. Received ones show the service icon and
                    // open the service detail page. Listeners are reset on each bind because the
                    // view may be recycled from another message.
                    if (message.isSend()) {
                        applicationBean.loadHeadImage(holder.imageView, connection.getJid(),true);

                        holder.imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 发送者头像
                                context.startActivity(ConnectIntentBuilder.buildVCard(connection.getJid()));
                            }
                        });

                    } else {
                        applicationBean.loadUrlImageRound(holder.imageView, subscribe.getIcon(), com.branoro.core.R.drawable.default_head);

                        holder.imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 发送者头像
                                context.startActivity(ConnectIntentBuilder.buildServiceDetail(subscribe.getServiceId()));
                            }
                        });

                        holder.nickNameView.setText(subscribe.getServiceName());
                    }
                    holder.stateView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(context).setTitle(com.branoro.core.R.string.resend_tip).setMessage(com.branoro.core.R.string.resend_tip_message)
                                .setNegativeButton(com.branoro.style.R.string.cancel, null).setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();

                        }

                    });

                    holder.stateView.setTag(position);
                    break;
                case 1:
                    // Tags the layout with this message before the background load starts.
                    // refreshNews compares against this tag to tell whether the view was recycled
                    // for another message in the meantime.
                    holder.news_layout.setTag(message);
                    handleNewsData(message, holder);
                    break;
                case 2:
                    // The same guard against stale results as the news row, checked in
                    // refreshMult.
                    holder.mult_listview.setTag(message);
                    hanldeMultData(message, holder);
                    break;
            }
        }
        return convertView;
    }

    /**
     * 设置listView
     */
    public void setListView(ListView chat_list) {
        this.chat_list = chat_list;
    }

    /**
     * Runs off the UI thread through ServiceMessageListAdapter_, and only the first rich-text
     * record for the message is used. A failed query or an empty result leaves info null.
     * refreshNews is called from finally, so the row is always updated, falling back to its empty
     * state.
     */
    @Background
    void handleNewsData(ServiceMessageInfo message, ViewHolder holder) {
        List<ServiceRichTextInfo> lists = null;
        ServiceRichTextInfo info = null;
        try {
            lists = serviceRichTextDao.queryForMessageId(message.getMessage_id());
            if (lists != null && !lists.isEmpty()) {
                info = lists.get(0);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshNews(message, info, holder);
        }

    }

    /**
     * Same flow as handleNewsData, but it passes the whole list, which stays null if the query
     * throws.
     */
    @Background
    void hanldeMultData(ServiceMessageInfo message, ViewHolder holder) {
        List<ServiceRichTextInfo> lists = null;
        try {
            lists = serviceRichTextDao.queryForMessageId(message.getMessage_id());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshMult(message, lists, holder);
        }
    }

    /**
     * ServiceMessageListAdapter_ posts this to the UI thread. The identity check drops the result
     * when the tagged view now shows a different message, so a slow query cannot overwrite a
     * recycled row.
     */
    @UiThread
    void refreshNews(ServiceMessageInfo message, final ServiceRichTextInfo info, ViewHolder holder) {
        if (holder.news_layout.getTag() != message) {
            return;
        }
        if (info != null) {
            holder.news_date_time.setText(TimeUtil.getRelativeTimeSpanString(context, message.getUpdateTime().getTime()));

            holder.news_title_tv.setText(info.getTitle());

            // Formats the article's creation date as a two-digit month and day; for example, the
            // fifth of March gives 03月05日.
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");

            holder.news_time_tv.setText(sdf.format(info.getCreateTime()));

            holder.news_intro_tv.setText(info.getIntro());

            // The cover spans the full width and is imageHeight pixels tall, which is half the
            // screen width.
            holder.news_face_iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
            applicationBean.loadUrlImage(holder.news_face_iv, info.getThumb_b(), com.branoro.core.R.drawable.ic_picture);

            holder.news_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The title comes from curSubscribeInfo at tap time, not from the message's
                    // own subscription.
                    handleJumpUrl(curSubscribeInfo.getServiceName(), info.getJumpUrl(), info.getShareRange(), info.getIntro(), info.getThumb_s(), info.getTitle());

                }

            });
        } else {
            // Without a record, the recycled row is reset and its click listener removed. This
            // stops it from opening the article of the message it showed before.
            holder.news_date_time.setText(TimeUtil.getRelativeTimeSpanString(context, message.getUpdateTime().getTime()));
            holder.news_title_tv.setText("");
            holder.news_time_tv.setText("");
            holder.news_intro_tv.setText("");
            holder.news_face_iv.setImageResource(com.branoro.core.R.drawable.ic_picture);
            holder.news_layout.setOnClickListener(null);
        }

    }

    /**
     * Same stale-view guard as refreshNews. A new ServiceMessageMultAdapter is built on each bind
     * and given the list exactly as the DAO returned it.
     */
    @UiThread
    void refreshMult(ServiceMessageInfo message, List<ServiceRichTextInfo> lists, ViewHolder holder) {
        if (holder.mult_listview.getTag() != message) {
            return;
        }
        holder.mult_date_time.setText(TimeUtil.getRelativeTimeSpanString(context, message.getUpdateTime().getTime()));

        ServiceMessageMultAdapter multAdapter = ServiceMessageMultAdapter_.getInstance_(context);
        multAdapter.setData(lists);
        holder.mult_listview.setAdapter(multAdapter);
        holder.mult_listview.setOnItemClickListener(new LinearListView.OnItemClickListener() {

            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // The tapped record is read back from the nested adapter by position; a null item
                // is ignored.
                ServiceRichTextInfo popupItem = (ServiceRichTextInfo) parent.getAdapter().getItem(position);
                if (popupItem != null) {
                    handleJumpUrl(curSubscribeInfo.getServiceName(), popupItem.getJumpUrl(), popupItem.getShareRange(), popupItem.getIntro(), popupItem.getThumb_s(), popupItem.getTitle());
                }
            }

        });
    }

    /**
     * Shorthand with no image URL or default title; both extras are then passed as null.
     */
    void handleJumpUrl(String title, String url, int shareRange, String content) {
        handleJumpUrl(title, url, shareRange, content, null, null);
    }

    /**
     * Takes one of two routes. A URL carrying the widget marker opens a module page by its id, and
     * any other URL opens as a web page. For example, "…?mc_widget_identifier=abc" gives the id
     * "abc", because everything after the marker up to the end of the string is taken.
     */
    void handleJumpUrl(String title, String url, int shareRange, String content, String imageUrl, String defTitle) {
        String pre = "mc_widget_identifier=";
        if (!TextUtils.isEmpty(url) && url.contains(pre)) {
            String id = url.substring(url.indexOf(pre) + pre.length());
            context.startActivity(ConnectIntentBuilder.buildModuleWeb(id).putExtra("imageUrl", imageUrl).putExtra("sid", curSubscribeInfo.getServiceId())
                .putExtra("content", content));
        } else {
            // the token and session key go only to pages on the app's own back end host
            if (url != null && !TextUtils.isEmpty(configBean.getConfiguration().getUserJid())
                    && Uri.parse(context.getString(R.string.base_ws)).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                // Reached only when url is non-null, a user JID is configured and both hosts match
                // ignoring case. A URL with no host never matches, since equalsIgnoreCase(null) is
                // false. The credentials are read from the stored configuration at tap time.
                final String ssoToken = configBean.getConfiguration().getString("user_ssotoken");
                final String sessionkey = configBean.getConfiguration().getString("user_sessionkey");
                String parms = "username=" + application.getUid() + "&token=" + ssoToken + "&sessionKey=" + sessionkey;
                if (!url.contains("?")) {
                    url = url + "?" + parms;
                } else {
                    url = url + "&" + parms;
                }
            }
            // shareRange and defTitle are passed only on this route, not to module pages.
            context.startActivity(ConnectIntentBuilder.buildModuleWebUrl(title, url, true).putExtra("imageUrl", imageUrl).putExtra("sid", curSubscribeInfo.getServiceId())
                .putExtra("content", content).putExtra("defTitle", defTitle).putExtra("shareRange", shareRange));
        }
    }

    /**
     * Holds the child views of every layout type; fields absent from a row's layout stay null.
     */
    static class ViewHolder {
        TextView nickNameView;

        ImageView imageView;

        TextView messageView;

        TextView datetimeView;

        ImageView stateView;

        ProgressBar progressBar;

        View news_layout;

        TextView news_date_time;

        TextView news_title_tv;

        TextView news_time_tv;

        ImageView news_face_iv;

        TextView news_intro_tv;

        TextView mult_date_time;

        LinearListView mult_listview;

    }

    /**
     * 自定义span类继承ClickableSpan
     */
    private class MyURLSpan extends ClickableSpan {

        private String url;

        private ServiceSubscribeInfo subscribe;

        /**
         * Keeps the subscription of the message it was built for, so the link title follows that
         * message rather than curSubscribeInfo.
         */
        MyURLSpan(String url, ServiceSubscribeInfo subscribeInfo) {
            this.url = url;
            this.subscribe= subscribeInfo;
        }

        @Override
        public void onClick(View widget) {
            // Starts the page from activity, which ServiceMessageListAdapter_ sets only when the
            // root context is an Activity.
            activity.startActivity(ConnectIntentBuilder.buildModuleWebUrl(subscribe.getServiceName(), url, true));
        }
    }

}

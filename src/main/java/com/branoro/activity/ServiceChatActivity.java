/*
 * Runs the chat screen for one subscribed service, identified by the sid extra. The screen first
 * shows a locally cached subscription. Background methods then load the subscription, its messages
 * and its menu, and hand each result to a @UiThread method that updates the views. Stored messages
 * are read page by page into a pull-to-refresh list. Typed text or menu keywords go to a REST
 * matcher, and each reply is saved as a message with optional rich-text items. curSubscribeInfo is
 * shared by the background and UI threads, and sending does nothing until it is set.
 */
package com.branoro.activity;

import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.adapter.ServiceMessageListAdapter;
import com.branoro.adapter.ServiceSubMenuAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.ServiceBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.database.ServiceMessageDao;
import com.branoro.database.ServiceRichTextDao;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceMenuInfo;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.KeywordResult;
import com.branoro.rest.result.MenuResult;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_service_chat)
@OptionsMenu(R.menu.service_chat)
public class ServiceChatActivity extends MdBaseActivity {
    @App
    ConnectApplication application;
    @Bean
    RyConfigBean configBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    ServiceMessageListAdapter messageAdapter;
    @Bean
    ServiceBean serviceBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ServiceMessageDao serviceMessageDao;
    @Bean
    ServiceRichTextDao serviceRichTextDao;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @Bean
    ServiceSubMenuAdapter subMenuAdapter;
    /**
     * Used in every DAO query, REST call, chat address and started intent on this screen.
     */
    @Extra
    String sid;
    @ViewById(R.id.menu1)
    View menu1;
    @ViewById(R.id.menu2)
    View menu2;
    @ViewById(R.id.menu3)
    View menu3;
    @ViewById(R.id.chat_add)
    ImageView chat_add;
    @ViewById(R.id.chat_text)
    ImageView chat_text;
    @ViewById(R.id.chat_send)
    Button chat_send;
    @ViewById(R.id.chat_menu_layout)
    LinearLayout chat_menu_layout;
    @ViewById(R.id.chat_keybord_layout)
    View chat_keybord_layout;
    @ViewById(R.id.chat_text_layout)
    View chat_text_layout;
    @ViewById(R.id.chat_content)
    EditText chat_content;
    @ViewById(R.id.pullToRefreshListView)
    PullToRefreshListView pullToRefreshListView;
    @StringRes(R.string.pullrefresh_history_data)
    String pullrefresh_history_data;
    /**
     * The ListView inside pullToRefreshListView, taken in afterViews; it is null before that.
     */
    ListView chat_list;
    /**
     * Shared by initPopuptWindow, the submenu item listener and the popup touch listener, so any
     * of them can dismiss the current popup.
     */
    PopupWindow popupWindow;
    /**
     * Starts from the local cache in afterViews, then is replaced on a background thread by
     * handleData.
     */
    ServiceSubscribeInfo curSubscribeInfo;
    /**
     * Page size for queryPageForSid; a pull asks for 10 more rows, starting at the adapter's
     * current count.
     */
    int pageCount = 10;

    @AfterViews
    void afterViews(){
        chat_list=pullToRefreshListView.getRefreshableView();
        // Only pulling down at the top loads older history, which is why onPullUpToRefresh is left
        // empty.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.getLoadingLayoutProxy().setPullLabel(pullrefresh_history_data);
        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(pullrefresh_history_data);
        messageAdapter.setListView(chat_list);
        // An empty drawable as selector means a tapped row shows no highlight.
        chat_list.setSelector(new BitmapDrawable());
        chat_list.setBackgroundDrawable(null);
        chat_list.setAdapter(messageAdapter);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                messageAdapter.setNeedScroll(false);
                // isLoadMore true makes handleMessage use the adapter's count as the offset, so an
                // older page is fetched and prepended.
                handleMessage(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        chat_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the field has text.
                if(s.length()>0){
                    chat_send.setVisibility(View.VISIBLE);
                }else{
                    chat_send.setVisibility(View.GONE);
                }
            }
        });
        //TODO 先隐藏菜单
        menu1.setVisibility(View.GONE);
        menu2.setVisibility(View.GONE);
        menu3.setVisibility(View.GONE);
        // Shows the title from the local database before the network fetch returns; null if there
        // is no row or the query fails.
        curSubscribeInfo=getServiceInfoCache(sid);
        if(curSubscribeInfo!=null){
            // refreshView also calls handleMessage(false), so the stored messages load here as
            // well.
            refreshView(curSubscribeInfo);
        }
        // Both calls queue separate background tasks, so the order in which they finish is not
        // fixed.
        handleData();
        handleMenuData();
    }

    /**
     * For a sid not yet handled under stored DB version 9, fetches server history from offset 0
     * and saves at most five messages: num reaches 5 after the fifth save, and 5 > 4 breaks the
     * loop. The saved count goes into resultSize and the newPhone flag is cleared before the
     * subscription row is updated.
     */
    @Background
    public void handlerPorblemVersion(ServiceSubscribeInfo serviceSubscribeInfo,Set<String> sids){
        List<ServiceMessageInfo> savedMessages = new ArrayList<ServiceMessageInfo>();
        try {
            List<ServiceMessageInfo> lists=serviceBean.fetchHistory(sid, 0);
            int num = 0;
            for(ServiceMessageInfo message:lists){
                serviceBean.saveMessage(message, serviceSubscribeInfo);
                message.getRichTexts();
                savedMessages.add(message);
                num++;
                if(num > 4) {
                    break;
                }
            }
            serviceSubscribeInfo.setNewPhone(false);
            serviceSubscribeInfo.setResultSize(num);
            serviceSubscribeDao.getDao().update(serviceSubscribeInfo);
        }catch(Exception e){
            FxLog.e(e.getMessage());
        }finally{
            // Runs in finally, so the sid is marked as loaded and persisted even when the fetch or
            // a save throws, and this path will not run again for it.
            sids.add(sid);
            configBean.getConfiguration().edit().putStringSet("sys_problem_service_has_loaded_set",sids).apply();
            // isLoadMore false clears the adapter, so the list shows only the saved messages, or
            // nothing if the fetch failed.
            refreshMessage(savedMessages, false);
        }
    }

    @Background
    void handleData(){
        // Replaces the cached subscription with the one from serviceBean. refreshView below still
        // runs if this returns null.
        curSubscribeInfo=serviceBean.fetchSubscribe(sid);
        int oldVersion = configBean.getConfiguration().getInt("sys_connect_db_version");
        Set<String> sids = configBean.getConfiguration().getStringSet("sys_problem_service_has_loaded_set");
        // The repair runs only when the stored DB version is exactly 9 and this sid is not yet in
        // the loaded set.
        if(oldVersion == 9 && !sids.contains(sid)){
            // This is a @Background call, so its work is queued separately and not awaited before
            // fetchMessage runs.
            handlerPorblemVersion(curSubscribeInfo,sids);
        }
        serviceBean.fetchMessage(curSubscribeInfo);
        refreshView(curSubscribeInfo);
    }

    @Background
    void handleMenuData() {
        // Stays null when the call throws or checkResult rejects the result. refreshMenuView then
        // shows the text input instead of the menu bar.
        List<ServiceMenuInfo> lists=null;
        try{
            String sessionKey = configuration.getString("user_sessionkey");
            MenuResult result = application.getServiceRestClient().getMenuById(sessionKey, sid);
            if(mdRestErrorHandler.checkResult(result)){
                lists=result.getContent();
            }
        }catch(Exception e){
            FxLog.e(e.getMessage());
        }finally{
            refreshMenuView(lists);
        }
    }

    @Background
    void handleMessage(boolean isLoadMore){
        try{
            // Offset 0 reloads the newest page. A load-more starts after the rows already shown,
            // for example rows 20 to 29 when 20 are listed.
            List<ServiceMessageInfo> lists=serviceMessageDao.queryPageForSid(sid, isLoadMore ? messageAdapter.getCount() : 0, pageCount);
            // The list is updated before read-marking starts, so a failure while marking does not
            // affect what is shown.
            refreshMessage(lists, isLoadMore);
            // Builds this service's chat address from sid and the stored domain, then marks as
            // read any unread message among the first 100 returned for it.
            String userBareJid="ser_no_"+sid+"@"+configuration.getString("sys_domain");
            List<RyMessage> messages=messageManager.getMessages(userBareJid,0,100);
            for(RyMessage message:messages){
                if(!message.isRead()){
                    messageManager.read(message.getJid(), true);
                }
            }
        }catch(Exception e){
            FxLog.e(e.getMessage());
        }
    }

    @Background
    void handleSend(String keyword,boolean isMenu) {
        // Ignores sends before a subscription is known and empty keywords, which covers a menu
        // entry without a keyword.
        if(curSubscribeInfo==null || TextUtils.isEmpty(keyword)){
            return;
        }
        // Only typed text is echoed as a sent bubble (type 0, send true); menu keywords go to the
        // matcher without a local copy.
        if(!isMenu){
            ServiceMessageInfo myInfo=new ServiceMessageInfo();
            myInfo.setSubscribe(curSubscribeInfo);
            myInfo.setContent(keyword);
            myInfo.setSend(true);
            myInfo.setType(0);
            try {
                myInfo.setDao(serviceMessageDao.getDao());
                myInfo.create();
                // If storing the echo throws, it is not shown, but the keyword is still sent to
                // the matcher below.
                refreshMessageList(myInfo);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }

        String sessionKey = configuration.getString("user_sessionkey");
        // Matches against the subscription's service id, not sid.
        KeywordResult result = application.getServiceRestClient().matchKeyword(sessionKey,curSubscribeInfo.getServiceId(), keyword);
        if (mdRestErrorHandler.checkResult(result)) {
            try {
                GsonBuilder builder = new GsonBuilder();
                // Sets the date pattern used when rich-text JSON is parsed into
                // ServiceRichTextInfo.
                builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
                Gson gson = builder.create();
                // The reply type maps text to 0 with plain content, news to 1 with one rich-text
                // item, and mult to 2 with a list of items.
                String type=result.getContent().getType();
                ServiceMessageInfo replyInfo=new ServiceMessageInfo();
                replyInfo.setSubscribe(curSubscribeInfo);
                replyInfo.setSend(false);
                ArrayList<ServiceRichTextInfo> richTextList=new ArrayList<>();
                if(result.getContent().getResult()!=null){
                    JsonElement resultJson=result.getContent().getResult();
                    if(type.equals("text")){
                        replyInfo.setType(0);
                        JsonElement textJson = resultJson.getAsJsonObject().get("text");
                        // A JSON null text gets a fixed fallback reply instead of an empty bubble.
                        if(textJson.isJsonNull()){
                            replyInfo.setContent("亲，不明白你的意思哦！");
                        }else{
                            replyInfo.setContent(textJson.getAsString());
                        }

                    }else if(type.equals("news")){
                        replyInfo.setType(1);
                        replyInfo.setContent("");
                        ServiceRichTextInfo richTextInfo = gson.fromJson(resultJson, ServiceRichTextInfo.class);
                        richTextList.add(richTextInfo);
                    }else if(type.equals("mult")){
                        replyInfo.setType(2);
                        replyInfo.setContent("");
                        richTextList = gson.fromJson(resultJson, new TypeToken<List<ServiceRichTextInfo>>(){}.getType());
                    }
                    // The reply is created first so that each rich-text row can point at a stored
                    // message.
                    replyInfo.setDao(serviceMessageDao.getDao());
                    replyInfo.create();
                    for (int i = 0; i < richTextList.size(); i++) {
                        ServiceRichTextInfo item = richTextList.get(i);
                        item.setMessage(replyInfo);
                        // Indices are 1-based: the first item gets 1, the second 2.
                        item.setIndex(i+1);

                        item.setDao(serviceRichTextDao.getDao());
                        item.create();
                    }

                    refreshMessageList(replyInfo);
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
    }


    /**
     * REUSE runs the method at once when already on the UI thread and posts it otherwise, as for
     * calls from handleSend. setSelection(Integer.MAX_VALUE) aims the list at its end.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshMessageList(ServiceMessageInfo message){
        messageAdapter.addData(message);
        messageAdapter.notifyDataSetChanged();
        chat_list.setSelection(Integer.MAX_VALUE);
    }

    @UiThread
    void refreshView(ServiceSubscribeInfo info) {
        // With null info the title is left alone, but the first page of messages is still
        // reloaded.
        if(info!=null){
            messageAdapter.setCurSubscribeInfo(info);
            getCustomActionBar().setTitle(info.getServiceName());
            getCustomActionBar().showBottomLine(true);
        }
        handleMessage(false);
    }

    @UiThread
    void refreshMessage(Collection<ServiceMessageInfo> messages,boolean isLoadMore){
        // A fresh load replaces the adapter's contents; a load-more keeps them.
        if(!isLoadMore){
            messageAdapter.clearData();
        }
        if(messages!=null){
            for (ServiceMessageInfo message:messages){
                // Each message is inserted at position 0, so the rows end up in reverse of the
                // collection's order, and a loaded page sits above the rows already shown.
                messageAdapter.addData(0, message);
            }
        }else{
            // Only a null collection turns off pulling; an empty one keeps it on.
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        messageAdapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete(false);
        if(!isLoadMore){
            // The 100 ms delay lets the list lay out the new rows before it is scrolled.
            chat_list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chat_list.setSelection(chat_list.getBottom());
                }
            }, 100);
        }
    }

    @UiThread
    void refreshMenuView(List<ServiceMenuInfo> lists) {
        // With a menu, the menu bar is shown and the text input hidden. Entries map to menu1 to
        // menu3 by index; from the fourth on the view is null and showMenu ignores them.
        if(lists!=null && !lists.isEmpty()){
            chat_keybord_layout.setVisibility(View.VISIBLE);
            chat_text_layout.setVisibility(View.GONE);
            View view;
            for(int i=0;i<lists.size();i++){
                view=null;
                switch(i){
                    case 0:view=menu1;
                        break;
                    case 1:view=menu2;
                        break;
                    case 2:view=menu3;
                        break;
                    default:
                        break;
                }
                showMenu(lists.get(i), view);
            }
        }else{
            chat_keybord_layout.setVisibility(View.GONE);
            chat_text_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the entry as the view's tag for clickMenu. The arrow appears whenever a submenu list
     * exists, even an empty one.
     */
    void showMenu(ServiceMenuInfo info,View convertView){
        if(convertView!=null){
            ImageView arrow_iv=(ImageView)convertView.findViewById(R.id.arrow_iv);
            TextView name_tv=(TextView)convertView.findViewById(R.id.name_tv);
            if(info!=null){
                convertView.setTag(info);
                convertView.setVisibility(View.VISIBLE);
                name_tv.setText(info.getTile());
                arrow_iv.setVisibility(info.getSubmenu()!=null?View.VISIBLE:View.GONE);
            }else{
                convertView.setVisibility(View.GONE);
            }
        }
    }

    @Click(R.id.chat_keybord)
    void clickKeybord(){
        // Switches from the menu bar to text input; clickText below switches back.
        chat_keybord_layout.setVisibility(View.GONE);
        chat_text_layout.setVisibility(View.VISIBLE);
    }

    @Click(R.id.chat_text)
    void clickText(){
        chat_keybord_layout.setVisibility(View.VISIBLE);
        chat_text_layout.setVisibility(View.GONE);
    }

    @Click(R.id.chat_add)
    void clickAdd(){
        //TODO 更多
    }

    @Click(R.id.chat_send)
    void clickSend(){
        handleSend(chat_content.getText().toString(),false);
        // Clearing is safe here because handleSend already got the text as a String.
        chat_content.setText("");
    }

    /**
     * click entries send their keyword. view entries open a native module when the url starts with
     * the app's package prefix, and a web page otherwise. none entries with a non-empty submenu
     * open a popup list as wide as the pressed tab.
     */
    @Click({R.id.menu1,R.id.menu2,R.id.menu3})
    void clickMenu(View view){
        if(view.getTag()!=null && view.getTag() instanceof ServiceMenuInfo){
            ServiceMenuInfo info=(ServiceMenuInfo)view.getTag();
            if(info!=null && curSubscribeInfo!=null){
                String identifier = info.getUrl();
                if(info.getType().equals("click")){
                    handleSend(info.getKeyword(),true);
                }else if(info.getType().equals("view")){
                    if(!TextUtils.isEmpty(identifier) && identifier.startsWith("com.branoro")){
                        ModuleNativeActivity_.intent(this).identifier(application.getApp(identifier)).start();
                    }else{
                        handleJumpUrl(info.getTile(), info.getUrl(), curSubscribeInfo.getSummary());
                    }
                }else if(info.getType().equals("none")){
                    if(info.getSubmenu()!=null && !info.getSubmenu().isEmpty()){
                        subMenuAdapter.setData(info.getSubmenu());
                        View popView = getLayoutInflater().inflate(R.layout.view_common_poplistview, null, false);
                        ListView listView = (ListView) popView.findViewById(R.id.listView);
                        listView.setLayoutParams(new FrameLayout.LayoutParams(view.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
                        listView.setAdapter(subMenuAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The popup is dismissed before the chosen item is handled.
                                popupWindow.dismiss();
                                ServiceMenuInfo info = (ServiceMenuInfo)parent.getAdapter().getItem(position);
                                if(info!=null){
                                    handleMenuClick(info,view);
                                }
                            }
                        });
                        popView.setOnTouchListener(new View.OnTouchListener(){
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(popupWindow!=null&&popupWindow.isShowing()){
                                    popupWindow.dismiss();
                                }
                                // Returning false lets the touch continue to the popup's views
                                // after the popup is dismissed.
                                return false;
                            }
                        });
                        initPopuptWindow(popView,view);
                    }
                }
            }
        }
    }

    /**
     * Acts as a toggle: if a popup is showing, it is only dismissed and no new one opens.
     * Otherwise a focusable popup is placed from the bottom-right corner. With display width 1080,
     * menu layout left 0, anchor right 360 and anchor height 120, the offsets are x 688 and y 88.
     */
    protected void initPopuptWindow(View popView,View atView) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }else{
            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.update();
            popupWindow.showAtLocation(atView, Gravity.BOTTOM | Gravity.RIGHT, ScreenUtil.getDisplayWidth(context)-chat_menu_layout.getLeft()-atView.getRight()-32, atView.getHeight()-32);
        }
    }

    /**
     * Handles a submenu item. Unlike the top-level menu, view always opens a web page, and none
     * does nothing.
     */
    void handleMenuClick(ServiceMenuInfo info,View view){
        if(info!=null){
            if(info.getType().equals("click")){
                handleSend(info.getKeyword(),true);
            }else if(info.getType().equals("view")){
                handleJumpUrl(info.getTile(), info.getUrl(), curSubscribeInfo.getSummary());
            }else if(info.getType().equals("none")){

            }
        }
    }

    /**
     * A url containing the widget marker opens a module by the text after it, to the end of the
     * url; a url ending in mc_widget_identifier=abc gives id abc. Any other url opens in the web
     * view.
     */
    void handleJumpUrl(String title, String url, String defTitle){
        String pre = "mc_widget_identifier=";
        if(!TextUtils.isEmpty(url) && url.contains(pre)){
            String id = url.substring(url.indexOf(pre) + pre.length());
            startActivity(ConnectIntentBuilder.buildModuleWeb(id).putExtra("sid", sid));
        }else {
            // the token and session key go only to pages on the app's own back end host
            if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())
                    && Uri.parse(getString(R.string.base_ws)).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                String ssoToken = configBean.getConfiguration().getString("user_ssotoken");
                String sessionkey = configBean.getConfiguration().getString("user_sessionkey");
                String parms = "username=" + application.getUid() + "&token=" + ssoToken + "&sessionKey=" + sessionkey;
                // Appends the credentials with ? when the url has no query and with & when it
                // does, so an existing query is kept.
                if (!url.contains("?")) {
                    url = url + "?" + parms;
                } else {
                    url = url + "&" + parms;
                }
            }
            startActivity(ConnectIntentBuilder.buildModuleWebUrl(title, url, true, defTitle).putExtra("sid", sid));
        }
    }

    @OptionsItem(R.id.serviceInfo)
    void clickMore(){
        // Opens the detail screen for this service.
        startActivity(ConnectIntentBuilder.buildServiceDetail(sid));
    }

    /**
     * ADD and REFRESH reload the subscription and messages through handleData; DELETE closes the
     * chat.
     */
    public void onEventMainThread(ConnectEvent.SerivceSubscribeChangeEvent event) {
        switch (event.getAction()) {
            case ADD:
            case REFRESH:
                // 重新取最新的一条数据更新至消息列表
                handleData();
                break;
            case DELETE:
                finish();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ConnectEvent.SerivceMessageChangeEvent event) {
        // Reloads the newest page, which clears any older pages loaded by pulling.
        handleMessage(false);
    }

    /**
     * Returns null both when no row exists for sid and when the query throws SQLException; the
     * error is only printed.
     */
    private ServiceSubscribeInfo getServiceInfoCache(String sid){
        ServiceSubscribeInfo info = null;
        try {
            info = serviceSubscribeDao.queryForSid(sid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }
}

/*
 * Searches dictionary records of the kinds chosen by the searchType extra as the user types, lists
 * the hits and acts on a tap. afterViews turns searchType into a list of numeric type codes and
 * wires the list, scroll, text and speech listeners. Each text change raises a counter and
 * schedules handleDelay a second later on the UI thread. Only the last pending call runs search on
 * a background thread, which sorts the hits and passes them to refreshView back on the UI thread.
 * A tap either returns the chosen jid to the caller or opens a contact card or chat, and EventBus
 * events keep avatars and names in the list current.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.ContactSearchAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Description: 组织架构搜索/联系人搜索/会话搜索Activity<br>
 */
@EActivity(R.layout.activity_contact_search)
public class ContactSearchActivity extends MdBaseActivity {

    @App
    ConnectApplication application;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    ContactSearchAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    /**
     * When true, speech input starts on searchView as soon as the views are ready, without waiting
     * for the user to tap the drawable.
     */
    @Extra
    boolean isAutoSpeakMode;
    @Bean
    SpeakBean mSpeakBean;
    /**
     * When true, a tapped result goes back to the caller as a "jid" extra with RESULT_OK and this
     * screen closes, instead of opening a card or chat.
     */
    @Extra
    boolean isLm;
    /**
     * Expected to be one of the TYPE_ constants below; any other value leaves types empty, so no
     * type code is passed to the search.
     */
    @Extra
    String searchType;
    /**
     * Type codes filled once in afterViews and read by search on a background thread to build the
     * filter array.
     */
    private List<Integer> types;
    /**
     * Number of debounce calls still waiting; raised in afterTextChanged and lowered in
     * handleDelay, both on the UI thread.
     */
    private int count;
    @ViewById
    ListView listView;
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText searchView;
    @ViewById
    View empty_layout;
    public static final String TYPE_ALL = "all"; // 所有类型
    public static final String TYPE_DISCUSSION = "discussion"; // 类型为会话
    public static final String TYPE_GROUP = "group"; // 类型为群组
    public static final String TYPE_ROSTER = "roster"; // 类型为联系人
    public static final String TYPE_ORG = "org"; // 类型为组织架构

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class creates
        // the screen.
        noActionBar = true; // 自定义actionbar
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech helper after the base teardown; it may have been started from
        // afterViews or from the drawable click.
        mSpeakBean.destroy();
    }

    /**
     * 控件初始化
     */
    @AfterViews
    void afterViews() {
        // Codes are added in the order shown, e.g. the org search sends {10, 20, 50}; only the
        // codes themselves are passed on to dictionary.search.
        types = new ArrayList<>();
        if (searchType.equals(TYPE_ORG)) { // 组织架构搜索
            types.add(10);
            types.add(20);
            types.add(50);
        } else if (searchType.equals(TYPE_ROSTER)) { // 联系人搜索
            types.add(20);
        } else if (searchType.equals(TYPE_GROUP)) { // 群聊搜索
            types.add(30);
        } else if (searchType.equals(TYPE_DISCUSSION)) { // 讨论组搜索
            types.add(40);
        } else if (searchType.equals(TYPE_ALL)) { // 查询所有类型
            // Copies every code from RyDictionary.DICTIONARY_TYPE_ALL in its array order.
            for (int type : RyDictionary.DICTIONARY_TYPE_ALL) {
                types.add(type);
            }
        }

        adapter.setActivity(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are dictionary records, and each record's keyword is used as
                // the jid to act on.
                RyDictionary.Record item = (RyDictionary.Record) parent.getAdapter().getItem(position);
                if (item != null) {
                    String jid = item.getKeyword();
                    if (!TextUtils.isEmpty(jid)) {
                        // The jid's type decides what a tap does; a record whose type lookup gives
                        // null does nothing.
                        RyJidProperty.Type type_parent = property.getType(jid);
                        if (type_parent != null) {
                            if (isLm) {
                                setResult(RESULT_OK, new Intent().putExtra("jid", jid));
                                finish();
                            } else {
                                // Contacts open their card, group chats and discussions both open
                                // the chat screen, and any other type is ignored.
                                switch (type_parent) {
                                    case contact:
                                        startActivity(ConnectIntentBuilder.buildVCard(jid));
                                        break;
                                    case groupchat:
                                        startActivity(ConnectIntentBuilder.buildChat(jid));
                                        break;
                                    case discuss:
                                        startActivity(ConnectIntentBuilder.buildChat(jid));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused during any scroll or fling and resumed only once the
                // list stops, so loads do not compete with scrolling.
                if (scrollState == SCROLL_STATE_IDLE) { // 恢复下载
                    applicationBean.getImageLoader().resume();
                } else { // 暂停下载
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts pending calls so only the last keystroke searches: typing "a" then "ab"
                // within a second makes count 2, the first handleDelay drops it to 1 and returns,
                // the second drops it to 0 and searches "ab".
                count++;  //延时模式
                handleDelay(s.toString());
            }
        });

        searchView.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                // Only drawable position 2 reacts, starting speech input whose text goes into
                // searchView; taps on other drawables are ignored.
                switch (position) {
                    case 2:
                        mSpeakBean.start(activity, searchView);
                        break;
                }
            }
        });
        if (isAutoSpeakMode) {
            mSpeakBean.start(this, searchView);
        }
        // Seeds the adapter's discussion avatar map for the signed-in user; later
        // RefreshMessageEvents replace it.
        adapter.setMultiHeadMap(ConnectUtil.getDiscussHeadMap(application.getJid()));
    }

    /**
     * Runs on the UI thread one second after being called; since count is only touched on that
     * thread, each delayed call sees the count left by the calls before it.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String s) {
        count--;
        if (count > 0) {
            return;
        }
        // An empty box clears the results without searching; the empty layout's visibility is left
        // as it was.
        if (TextUtils.isEmpty(s)) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
        } else {
            search(s);
            count = 0;
        }

    }

    /**
     * 搜索
     *
     * @param key 搜索关键字
     */
    @Background
    void search(String key) {
        List<RyDictionary.Record> lists = null;
        try {
            int[] arr = new int[types.size()];
            for (int i = 0; i < types.size(); i++) {
                arr[i] = types.get(i);
            }
            // Asks for at most 100 records matching key among the chosen type codes; an empty
            // result skips the sort.
            lists = dictionary.search(key, 100, arr);
            if (!lists.isEmpty()) {
                final List<String> listFriend = new ArrayList<>();
                // Collects jids of subscribed contacts other than the signed-in user, which the
                // comparator below uses to push those records to the end.
                for (RyContactEntry contactEntry : contactManager.getEntries()) {
                    if (!XMPPUtils.sameJid(contactEntry.getJid(), connection.getJid(), false) && contactEntry.isSubscription()) {
                        listFriend.add(contactEntry.getJid());
                    }
                }
                // Records whose keyword is in listFriend sort after the others. Within each group
                // records follow the declared order of the type enum, unknown types last, and
                // records of the same type compare as equal.
                Collections.sort(lists, new Comparator<RyDictionary.Record>() {
                    @Override
                    public int compare(RyDictionary.Record lhs, RyDictionary.Record rhs) {
                        RyJidProperty.Type type_lhs = property.getType(lhs.getKeyword());
                        RyJidProperty.Type type_rhs = property.getType(rhs.getKeyword());
                        boolean friend_lhs = listFriend.contains(lhs.getKeyword());
                        boolean friend_rhs = listFriend.contains(rhs.getKeyword());
                        if(friend_lhs != friend_rhs){
                            return friend_lhs ? 1 : -1;
                        }else if(type_lhs == type_rhs){
                            return 0;
                        }else if(type_lhs == null || type_rhs == null){
                            return type_lhs == null ? 1 : -1;
                        }

                        return type_lhs.compareTo(type_rhs);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure in the search or the sort is only logged; lists may then still be null
            // or unsorted.
            FxLog.e(e.getMessage());
        } finally {
            // Runs whatever happened above, so refreshView is called after every search request.
            refreshView(lists);
        }
    }

    /**
     * Replaces the discussion avatar map when a RefreshMessageEvent arrives on the main thread;
     * failures are only logged.
     */
    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event){
        try {
            adapter.setMultiHeadMap(event.getMutilHeadMap());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Called from the background search; REUSE runs it directly when already on the UI thread and
     * posts it there otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<RyDictionary.Record> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout is shown exactly when the adapter ends up with no rows.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Click(R.id.cancel)
    void cancel() {
        finish();
    }


    /**
     * 属性更改事件回调
     *
     * @param event 属性更改事件event
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Only changes to avatar, nickname, group or number matter, and only when the changed jid
        // is among the current results; the break stops at the first match so the adapter is
        // refreshed once.
        if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isGroupChanged() || event.isNumberChanged()) {
            for (RyDictionary.Record item : adapter.getDatas()) {
                if (item.getKeyword().equals(event.getJid())) {
                    adapterBean.refreshView(adapter, true);
                    break;
                }
            }
        }
    }

}

/*
 * Shows a search screen over the user's message sessions. After the views are bound, a background
 * task snapshots the displayed sessions and builds a parallel list of display names, one entry per
 * session. Each edit in the search box is debounced on the UI thread and then matched in the
 * background against that name list, and the matching sessions are pushed back to the adapter on
 * the UI thread. Tapping a result opens a chat, notice, invite or service-number page according to
 * the session type. Speech input can fill the search box, either when the screen starts or when
 * its drawable is tapped.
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

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.adapter.SessionListAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.ServiceNoBean_;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceNoInfo;
import com.branoro.model.SessionInfo;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_search)
public class MessageSearchActivity extends MdBaseActivity{

    @ViewById(R.id.listView)
    ListView listView;

    @ViewById(R.id.search)
    DrawableEditText search;

    @ViewById(R.id.empty_layout)
    View empty_layout;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    SessionListAdapter adapter;

    /**
     * When true, speech input starts as soon as the views are ready.
     */
    @Extra
    boolean isAutoSpeakMode;//是否自动开启语音输入

    @Bean
    SessionBean sessionBean;

    @Bean
    SpeakBean mSpeakBean;

    @Bean
    ServiceNoBean mServiceNoBean;

    @App
    ConnectApplication application;

    /**
     * Number of delayed handleDelay calls still pending, used to debounce typing.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is in place when the base activity's creation
        // logic runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews(){

        // Synchronized because it is filled on a background thread while search may read it from
        // another.
        mSearchNameList = Collections.synchronizedList(new ArrayList<String>());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SUBSCRIBE sessions need a lookup off the UI thread before their page can be
                // chosen, so they go through gotoServiceNoPage.
                SessionInfo session = (SessionInfo)parent.getAdapter().getItem(position);
                if (session == null) return;
                switch (session.getType()) {
                    case CHAT:
                        startActivity(ConnectIntentBuilder.buildChat(session.getJid()));
                        break;
                    case SYS_NOTICE:
                    case NOTICE:
                        startActivity(ConnectIntentBuilder.buildNoticeActivity(session.getJid()));
                        break;
                    case SUBSCRIBE:
                        gotoServiceNoPage(session);
                        break;
                    case INVITE:
                        startActivity(ConnectIntentBuilder.buildInviteList());
                        break;
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused during flings and resumed when the list settles, so
                // images are not fetched for rows that scroll past.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change adds one pending call; only the call that brings the counter back to
                // zero acts.
                count++;
                handleDelay(s.toString());
            }
        });

        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {
            @Override
            public void onClick(int position, Drawable drawable) {
                switch (position) {
                    // A tap on the drawable that DrawableEditText reports as position 2 starts
                    // speech input into the search box.
                    case 2:
                        mSpeakBean.start(MessageSearchActivity.this, search);
                        break;
                }
            }
        });

        if (isAutoSpeakMode) {
            mSpeakBean.start(this, search);
        }

        //update list search name list
        createSessionNameList();

    }

    /**
     * Looks up the service-number info off the UI thread, then hands it to gotoServiceNoIntent; a
     * failed lookup is only logged, so nothing opens.
     */
    @Background
    void gotoServiceNoPage(SessionInfo session) {
        if (session == null) return;
        try{
            gotoServiceNoIntent(session, mServiceNoBean.getServiceNoInfoByJid(session.getJid()));
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }

    }

    /**
     * REUSE runs the body at once when already on the UI thread, otherwise it is posted there.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void gotoServiceNoIntent (SessionInfo session, ServiceNoInfo ser) {
        // The "Group message" group opens the module screen with a fixed identifier instead of a
        // message list.
        if (ser != null && TextUtils.equals(ser.getGroupNameEN(), "Group message")) {
            //打开管家
            String identify = "com.branoro.assistant";
            if (identify != null) {
                ModuleNativeActivity_.intent(MessageSearchActivity.this).identifier(identify).start();
            }
        } else {
            //判断该服务号是否只包含公众号
            if (ser == null ? true : ser.isSingleType()) {
                String title = (ser == null ? "" : ServiceNoBean_.getInstance_(this).getServiceNoName(ser));
                Intent intent = new Intent(ConnectIntentBuilder.buildMessageList(session.getJid(), title));
                startActivity(intent);
            } else {
                // Groups with several types open an app list titled with the group's CN name.
                Intent intent = new Intent(ConnectIntentBuilder.buildMessageAppList(session, ser.getGroupNameCN()));
                startActivity(intent);
            }
        }
    }

    /**
     * Parallel to mSearchSessionList: entry i is the searchable name of session i, or null when it
     * has none.
     */
    private List<String> mSearchNameList;

    /**
     * Volatile so the snapshot assigned on the build thread is seen by the search thread.
     */
    private volatile List<SessionInfo> mSearchSessionList;

    /**
     * Matches the key as a substring of each name and collects the session at the same index.
     * Example: names ["Ann", null, "Joanna"] with key "nn" yield sessions 0 and 2.
     */
    @Background
    void search(String key) {
        List<SessionInfo> list;
        List<SessionInfo> result = null;
        try {
            list = mSearchSessionList;
            result = new ArrayList<SessionInfo>();
            // Locking the synchronized list keeps it from changing mid-loop; taking the smaller
            // size covers a name list still being filled while the search runs.
            synchronized (mSearchNameList) {
                int size = Math.min(mSearchNameList.size(), list.size());
                for (int i = 0; i < size; i++) {
                    if (mSearchNameList.get(i) != null && mSearchNameList.get(i).contains(key)) {
                        result.add(list.get(i));
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // In finally, so the list and empty view are updated even when matching throws; a
            // search before the snapshot exists fails on the null list and shows an empty result.
            refresh(result, ConnectUtil.getDiscussHeadMap(application.getJid()));
        }

    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refresh(Collection<SessionInfo> list, Map<String, List<String>> map) {
        adapter.setData(list);
        adapter.setMultiHeadMap(map);
        adapter.notifyDataSetChanged();
        // The empty layout is shown only when no session matched.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Click(R.id.cancel)
    void cancel(){
        finish();
    }

    /**
     * Runs on the UI thread one second after each edit. Example: typing "a" then "b" quickly
     * raises count to 2; the first delayed call lowers it to 1 and does nothing, the second lowers
     * it to 0 and searches "ab".
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String name) {
        count--;
        if (count <= 0) {
            // Clearing the box empties the results without starting a search.
            if (TextUtils.isEmpty(name)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(name);
                count = 0;
            }
        }
    }

    /**
     * Builds the name list once per screen; a null or empty session list returns early, leaving
     * mSearchSessionList unset.
     */
    @Background
    void createSessionNameList() {
        try {
            adapter.setMultiHeadMap(ConnectUtil.getDiscussHeadMap(application.getJid()));

            List<SessionInfo> sessionList = sessionBean.getShowSessionList();

            if (sessionList == null || sessionList.isEmpty()) return;

            // A private copy, so later changes to the bean's list cannot shift indexes away from
            // the name list.
            sessionList = new ArrayList<SessionInfo>(sessionList);
            mSearchSessionList = sessionList;
            for (SessionInfo session : sessionList) {
                int before = mSearchNameList.size();
                if (session == null) {
                    mSearchNameList.add(null);
                    continue;
                }
                switch(session.getType()) {
                    case CHAT:
                    case SYS_NOTICE:
                    case NOTICE:
                    case SER_NO:
                        // Sessions without a nickname get a null entry below.
                        String name = property.getNickName(session.getJid());
                        if (!TextUtils.isEmpty(name)) {
                            mSearchNameList.add(name);
                        }
                        break;
                    case INVITE:
                        // Invite sessions are named after the jid of the latest group-chat invite,
                        // not the session's own jid.
                        RyInvite invite = inviteManager.getLastInvite(new RyInvite.Type[]{
                                RyInvite.Type.groupChat, RyInvite.Type.groupChat_register});
                        if (invite != null) {
                            String inviteName = property.getNickName(invite.getJid());
                            if (!TextUtils.isEmpty(inviteName)) {
                                mSearchNameList.add(inviteName);
                            }
                        }
                        break;
                    case SUBSCRIBE:
                        if (!TextUtils.isEmpty(session.getExtra())) {
                            Gson gson = new Gson();
                            // The extra is a JSON object whose "extra_service_no_info" value is
                            // itself JSON for a ServiceNoInfo; its CN group name is the searchable
                            // name.
                            Map<String, String> extraMap = gson.fromJson(session.getExtra(), Map.class);
                            ServiceNoInfo ser = new Gson().fromJson(extraMap.get("extra_service_no_info"), ServiceNoInfo.class);
                            mSearchNameList.add(ser.getGroupNameCN());
                        }
                        break;
                    default:
                        break;
                }
                // Any branch that added nothing gets a null placeholder, keeping exactly one entry
                // per session so indexes stay aligned.
                if (mSearchNameList.size() == before) {
                    mSearchNameList.add(null);
                }
            }
        }catch (Exception e) {
            FxLog.e(e.getMessage());
        }


    }

    /**
     * Refresh events only replace the adapter's head map; the result list itself is unchanged.
     */
    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        try{
            adapter.setMultiHeadMap(event.getMutilHeadMap());
        }catch (Exception e) {
            FxLog.e(e.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after the base teardown so speech input does not outlive the screen.
        mSpeakBean.destroy();
    }
}

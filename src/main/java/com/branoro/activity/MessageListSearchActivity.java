/*
 * Lets the user search the stored messages of one jid by text and open the module a found message
 * belongs to. After the views are bound, getAllMessage loads every message for the lowercased jid
 * on a background thread into mMessageList. Each edit of the search field raises a counter and
 * schedules handleDelay one second later, so only the last edit of a quick burst starts a search.
 * search filters mMessageList off the UI thread and hands the matches to refresh, which fills the
 * adapter and shows the empty layout when nothing matched. Scrolling pauses the image loader, and
 * the field's drawable with target 2 starts speech input.
 */
package com.branoro.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.PushMessageListAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_search)
public class MessageListSearchActivity extends MdBaseActivity {
    @Bean
    PushMessageListAdapter adapter;

    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;
    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText search;
    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;
    @Extra("jid")
    String mJid;
    @Extra("title")
    String mTitle;

    @Bean
    ApplicationBean applicationBean;
    @Bean
    SpeakBean mSpeakBean;
    @Bean
    ModuleDao mModuleDao;
    @Bean
    PluginBean mPluginBean;

    /**
     * Set by getAllMessage only after its list is fully built; volatile so the background search
     * thread sees that finished list. Before it is set it is null, and a search that runs then
     * ends in its catch block.
     */
    private volatile List<RyMessage> mMessageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpeakBean.destroy();
    }

    @AfterViews
    void afterViews() {
        // Both come from the base class's xmppBean and must be set here, before the click listener
        // marks messages read and before getAllMessage queries messageManager.
        property = xmppBean.provideJidProperty();
        messageManager = xmppBean.provideMessageManager();

        // Color 0 is fully transparent, so rows get no visible divider or pressed highlight.
        listView.setDivider(new ColorDrawable(0));
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RyMessage item = (RyMessage) adapterView.getAdapter().getItem(position);
                if (item != null) {
                    // 将消息置为已读.
                    if (!item.isRead()) {
                        messageManager.read(item.getId(), true);
                    }

                    // Any exception from parsing the jid, createExtra or the module lookup is only
                    // logged, so a tap on such a message leaves the screen as it is.
                    try {
                        // The local part of the message jid, upper-cased, is the service number
                        // for the module lookup; when no module matches, nothing is opened.
                        String serviceNo = XMPPUtils.parseName(item.getJid()).toUpperCase();
                        mPluginBean.createExtra(item.getExtra());
                        // 打开服务详情
                        ModuleInfo moduleInfo = mModuleDao.queryByServiceNo(serviceNo);
                        if (moduleInfo != null) {
                            startActivity(ConnectIntentBuilder.buildModuleWeb("main",
                                    moduleInfo.getIdentifier()));
                        }
                    } catch (Exception e) {
                        FxLog.e(e.getMessage());
                    }

                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list is dragged or flinging and resumed once
                // it stops, saving work on rows that only scroll past.
                if (scrollState == SCROLL_STATE_IDLE) {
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
                // Each edit raises count before scheduling its own delayed handleDelay, which
                // lowers it again; handleDelay uses this pair to act only on the last edit.
                count++;
                handleDelay(s.toString());
            }
        });

        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {

            @Override
            public void onClick(int target, Drawable drawable) {
                // Only target 2 is handled, starting speech input that writes into the search
                // field; any other target is ignored.
                switch (target) {
                    case 2:
                        mSpeakBean.start(MessageListSearchActivity.this, search);
                        break;
                    default:
                        break;
                }
            }
        });

        // A missing jid becomes the empty string so toLowerCase cannot fail; the lowercased value
        // is what getAllMessage queries with.
        if (mJid == null)
            mJid = "";

        mJid = mJid.toLowerCase();
        getAllMessage();
    }

    /**
     * Number of edits whose delayed handleDelay has not run yet; read and written only on the UI
     * thread.
     */
    private int count;

    /**
     * Runs on the UI thread one second after each edit. Example: typing "a" then "ab" within a
     * second sets count to 2; the first call lowers it to 1 and does nothing, the second lowers it
     * to 0 and searches "ab". An empty keyword clears the list instead of searching.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String keyword) {
        count--;
        if (count <= 0) {
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(keyword);
                count = 0;
            }
        }
    }

    /**
     * Scans mMessageList on a background thread in stored order, so matches keep the message
     * order. The finally block runs refresh even when the scan throws, passing whatever list
     * exists, null if the failure came before it was created.
     */
    @Background
    void search(String key) {
        List<RyMessage> searchList = null;

        try {
            int size = mMessageList.size();
            searchList = new ArrayList<RyMessage>(size);

            RyMessage ryMessage = null;

            for (int i = 0; i < size; i++) {
                ryMessage = mMessageList.get(i);
                if (searchMessage(ryMessage, key))
                    searchList.add(ryMessage);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refresh(searchList);
        }

    }

    /**
     * A message matches when its non-empty subject or body contains key as a case-sensitive
     * substring; a null message never matches.
     */
    private boolean searchMessage(RyMessage message, String key) {
        if (message != null) {
            String subject = message.getSubject();
            String body = message.getBody();

            if ((!TextUtils.isEmpty(subject) && subject.contains(key)) || (!TextUtils.isEmpty(body) && body.contains(key)))
                return true;
        }
        return false;
    }

    /**
     * Replaces the adapter data with the matches and shows the empty layout when the adapter has
     * no rows.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refresh(Collection<RyMessage> searchList) {
        adapter.setData(searchList);
        adapter.notifyDataSetChanged();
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
     * Copies every message for mJid, asking messageManager from 0 with Integer.MAX_VALUE as the
     * bound, and publishes the copy to mMessageList only once it is complete.
     */
    @Background
    void getAllMessage() {
        List<RyMessage> allMessages = new ArrayList<>();
        List<RyMessage> messages = messageManager.getMessages(mJid, 0, Integer.MAX_VALUE);

        allMessages.addAll(messages);
        mMessageList = allMessages;
    }

}

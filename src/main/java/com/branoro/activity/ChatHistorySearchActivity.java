/*
 * Searches one conversation's messages as the user types and returns the tapped message's id to
 * the caller. Text changes are debounced through the shared count field and the one-second delayed
 * handleDelay, so only the last pending call starts searchMessage. searchMessage queries
 * messageManager off the UI thread and passes the results to refreshView. Tapping a row ends the
 * screen with RESULT_OK and a messageId extra, which ChatHistoryActivity uses to open the matching
 * page.
 */
package com.branoro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.ChatHistorySearchAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_chat_history_search)
public class ChatHistorySearchActivity extends MdBaseActivity {

    @Bean
    RichTextStringBuilder stringBuilder;
    @Bean
    ApplicationBean applicationBean;

    @Bean
    AdapterBean adapterBean;

    @ViewById(com.branoro.core.R.id.search)
    DrawableEditText searchEditText;

    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    @Bean
    ChatHistorySearchAdapter adapter;

    @Extra("jid")
    String jid;

    private RyJidProperty.Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterView() {
        type = property.getType(jid);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit adds one pending handleDelay call, scheduled a second later with the
                // text as it is now.
                count += 1;
                handleDelay(s.toString());
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RyMessage message = (RyMessage) parent.getAdapter().getItem(position);
                // A null item is ignored and the screen stays open.
                if (message != null) {
                    Intent intent = new Intent();
                    intent.putExtra("messageId", message.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Click(R.id.cancel)
    void cancel() {
        finish();
    }

    /**
     * Number of handleDelay calls still pending; it is changed only from UI-thread callbacks.
     */
    int count;

    @Background
    void searchMessage(String highlightStr) {
        showLoading();
        Collection<RyMessage> lists = null;
        try {
            lists = messageManager.search(jid, "", highlightStr, 0, 100);//异步去搜索信息
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Called in finally so the list and the empty view update even after an exception,
            // with null results.
            refreshView(lists);
        }
        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyMessage> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout shows whenever the adapter has no rows.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @UiThread(delay = 1000)
    void handleDelay(String keyword) {
        // Example: typing three characters within a second raises count to 3. The first two
        // delayed calls bring it to 2 and 1 and do nothing, and the third reaches 0 and acts on
        // the final text.
        count -= 1;
        if (count <= 0) {         //优化只跑最后一个任务
            // An empty keyword clears the results and the highlight instead of searching.
            if (TextUtils.isEmpty(keyword)) {
                adapter.clearData();
                adapter.setHighlightStr(keyword);
                adapter.notifyDataSetChanged();
            } else {
                searchMessage(keyword);
                count = 0;
            }
        }
    }
}

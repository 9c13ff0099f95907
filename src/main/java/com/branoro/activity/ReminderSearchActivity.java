/*
 * Filters a list of member jids, passed in as the `members` extra, by the text typed in the search
 * field, matching on jid or nickname substrings. Tapping a result returns its jid as the "jid"
 * extra with RESULT_OK. Each edit bumps `count` and schedules handleDelay one second later, and
 * only the last pending call of a burst acts, so searching waits until typing pauses. search scans
 * on a background thread and refresh installs the matches on the UI thread, toggling the empty
 * view. Tapping the drawable at position 2 of the field hands it to SpeakBean.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.DiscussionMemberListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.SpeakBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.widget.DrawableEditText;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 选择提醒搜索
 */
@EActivity(R.layout.activity_contact_search)
public class ReminderSearchActivity extends MdBaseActivity {
    /**
     * Both flags are true, so a member is kept if either its jid or its nickname contains the key.
     */
    private static final boolean IS_MATCH_NICKNAME = true;
    private static final boolean IS_MACTH_JID = true;
    @Extra
    ArrayList<String> members;
    @ViewById
    DrawableEditText search;
    @ViewById
    ListView listView;
    @ViewById
    View empty_layout;
    @Bean
    DiscussionMemberListAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    SpeakBean mSpeakBean;
    /**
     * Number of delayed handleDelay calls still pending; shared between the text watcher and
     * handleDelay.
     */
    private int count = 0;

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Reuses the launching intent, so the `members` extra travels back to the caller
                // along with the chosen "jid".
                Intent intent = getIntent();
                intent.putExtra("jid", adapter.getItem(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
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
                // Example: typing "ab" quickly makes count 2; the first delayed call drops it to 1
                // and does nothing, and the second drops it to 0 and searches "ab".
                count++;
                handleDelay(s.toString());
            }
        });
        search.setOnCompoundDrawableClick(new DrawableEditText.DrawableClickListener() {

            @Override
            public void onClick(int position, Drawable drawable) {
                // Only a click on the drawable reported at position 2 starts voice input; other
                // positions are ignored.
                switch (position) {
                    case 2:
                        mSpeakBean.start(activity, search);
                        break;
                    default:
                        break;
                }
            }

        });
    }

    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay(String key) {
        count--;
        // A positive count means a newer edit is still waiting, so this call is skipped.
        if (count <= 0) {
            // An empty key clears the results instead of searching, because an empty string is a
            // substring of every jid; the empty view keeps its last visibility.
            if (TextUtils.isEmpty(key)) {
                adapter.clearData();
                adapter.notifyDataSetChanged();
            } else {
                search(key);
                // Resets the counter once a search has been started.
                count = 0;
            }
        }
    }

    @Background
    void search(String key) {
        List<String> searchList = new ArrayList<>();
        try {
            if (members != null && !members.isEmpty()) {
                for (String member : members) {
                    // The nickname is fetched for every member even when the jid already matches;
                    // any exception here or in the match ends the scan.
                    String nickname = property.getNickName(member);
                    if (IS_MACTH_JID && member.contains(key)) {
                        searchList.add(member);
                    } else if (IS_MATCH_NICKNAME && nickname.contains(key)) {
                        searchList.add(member);
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // In finally, so matches found before a failure are still shown.
            refresh(searchList);
        }

    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refresh(List<String> searchList) {
        adapter.setData(searchList);
        adapter.notifyDataSetChanged();
        // The empty view appears when no member matched.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws only when the changed jid is in the current results.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        if (change.isHeadImageChanged() || change.isNickNameChanged() || change.isGroupChanged()) {
            if (adapter.getDatas().contains(change.getJid())) {
                adapterBean.refreshView(adapter, true);
            }
        }
    }
}

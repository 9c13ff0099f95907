/*
 * Lets the user pick one member of the group chat or discussion named by the `jid` extra, and
 * returns that member's jid to the caller as the "jid" extra with RESULT_OK. afterViews wires the
 * list and starts loadMembers on a background thread. loadMembers fills the shared `members` list
 * and hands it to refreshView on the UI thread. The search button passes the same list to
 * ReminderSearchActivity, whose pick comes back through onActivityResult and the same setResult
 * path.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.DiscussionMemberListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 选择提醒
 */
@EActivity(R.layout.activity_choose_reminder)
public class ReminderChooseActivity extends MdBaseActivity {
    /**
     * Request code that ties the search screen's result to onActivityResult below.
     */
    private static final int REQUEST_MEMBER = 1;
    @StringRes
    String choose_reminder;
    @Extra
    String jid;
    @ViewById
    ListView contact_list;
    @Bean
    DiscussionMemberListAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    /**
     * Member jids of the chat; filled by loadMembers, shown by the adapter and passed to the
     * search screen.
     */
    ArrayList<String> members;

    @AfterViews
    void afterViews() {
        // Created before the jid check, so search() still passes a non-null, empty list when no
        // jid was given.
        members = new ArrayList<>();
        // Without a target jid no title, adapter or load is set up, and the list stays empty.
        if (!TextUtils.isEmpty(jid)) {
            getCustomActionBar().setTitle(choose_reminder);
            contact_list.setAdapter(adapter);
            contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Adapter items are member jid strings, so the tapped item can be returned as
                    // is.
                    String item = (String) parent.getItemAtPosition(position);
                    if (!TextUtils.isEmpty(item)) {
                        setResult(item);
                    }
                }
            });
            loadMembers();
        }
    }

    @Background
    void loadMembers() {
        showLoading();
        // Cleared first so a repeated load does not append the same members twice.
        members.clear();
        try {
            // Group chats give Member objects whose jids are copied one by one, while discussions
            // give jid strings directly; any other jid type leaves the list empty.
            if (property.getType(jid) == RyJidProperty.Type.groupchat) {
                RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
                if (groupChat != null) {
                    Collection<RyGroupChat.Member> lists = groupChat.getMembers();
                    if (lists != null && !lists.isEmpty()) {
                        for (RyGroupChat.Member list : lists) {
                            members.add(list.getJid());
                        }
                    }
                }
            } else if (property.getType(jid) == RyJidProperty.Type.discuss) {
                RyDiscussion discussion = discussionManager.getDiscussion(jid);
                if (discussion != null) {
                    Collection<String> lists = discussion.getMembers();
                    if (lists != null && !lists.isEmpty()) {
                        members.addAll(JavaUtils.collectionToList(lists));
                    }
                }
            }
        } catch (RyXMPPException e) {
            // An XMPP failure keeps whatever members were added before it.
            e.printStackTrace();
        } finally {
            // Runs in finally so the adapter is refreshed even after a failure, showing a partial
            // or empty list.
            refreshView();
        }
        hideLoading();
    }

    @UiThread
    void refreshView() {
        adapter.setData(members);
        adapter.notifyDataSetChanged();
    }

    @Click(R.id.search)
    void search() {
        ReminderSearchActivity_.intent(activity).members(members).startForResult(REQUEST_MEMBER);
    }

    @OnActivityResult(REQUEST_MEMBER)
    void onActivityResult(int resultCode, Intent data) {
        // A cancelled search or an empty jid leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            String jid = data.getStringExtra("jid");
            if (!TextUtils.isEmpty(jid)) {
                setResult(jid);
            }
        }
    }

    /**
     * Reuses the launching intent, so the incoming "jid" extra (the chat) is overwritten by the
     * chosen member's jid and any other caller extras are sent back unchanged.
     */
    private void setResult(String jid) {
        Intent intent = getIntent();
        intent.putExtra("jid", jid);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        if (change.isHeadImageChanged() || change.isNickNameChanged() || change.isGroupChanged()) {
            // Redraws only when the changed jid is one of the listed members.
            if (adapter.getDatas().contains(change.getJid())) {
                adapterBean.refreshView(adapter, true);
            }
        }
    }
}

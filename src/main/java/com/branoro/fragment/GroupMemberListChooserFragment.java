/*
 * Lists the members of one group chat, named by the jid fragment argument, either so the user can
 * tick members for a contact chooser or so a tap opens that member's vCard. afterViews checks that
 * the jid is a group chat, sets the adapter up from the host activity's selection state and wires
 * the click and scroll listeners. It then calls handleData, which loads and sorts the members on a
 * background thread and hands them to refreshView on the UI thread. The selection lives in the
 * host ContactChooserActivity, and the private helpers read and write it there; under any other
 * host they do nothing or return null or false. A property-change event about a listed member
 * triggers a list refresh.
 */
package com.branoro.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.GroupMemberListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.sidebar.GroupMemberSortModel;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.view_common_listview)
public class GroupMemberListChooserFragment extends MdBaseChooserFragment {

    @FragmentArg
    String jid;

    @ViewById
    ListView listView;

    @ViewById
    View empty_layout;

    @Bean
    GroupMemberListAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @Bean
    ConnectApplicationBean applicationBean;

    private List<GroupMemberSortModel> groupMemberSortModelList;

    /**
     * Kept from afterViews; only a groupchat value lets the rest of setup run.
     */
    private RyJidProperty.Type type;

    @AfterViews
    void afterViews() {
        type = property.getType(jid);
        // A non-group jid shows a toast and leaves by popping the back stack, so no adapter or
        // listeners are ever attached.
        if (type != RyJidProperty.Type.groupchat) {
            applicationBean.showToast("Jid类型不是群类型");
            popBackStack();
            return;
        }
        // Checkbox mode follows the host's choose flag, which is false under any host that is not
        // ContactChooserActivity.
        adapter.setShowCheckBox(getIsChoonse());
        // Gives the adapter the host's current jid list so rows can show which members are already
        // selected.
        adapter.setJids(getJids());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final RyGroupChat.Member member = (RyGroupChat.Member) adapterView.getAdapter().getItem(position);
                if (member != null) {
                    if (getIsChoonse()) {
                        // This branch is only reached under ContactChooserActivity, so
                        // getOriginalJids does not take its null path here. Members that were
                        // already selected when the chooser opened stay locked unless the host
                        // allows cancelling.
                        if (!getOriginalJids().contains(member.getJid()) || getCancelAble()) {
                            // The row's own checkbox is flipped, and its new state decides whether
                            // the jid is added to or removed from the host's selection.
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                            checkBox.toggle();
                            if (checkBox.isChecked()) {
                                addJid(member.getJid());
                            } else {
                                removeJid(member.getJid());
                            }
                            // Lets the host update its display of the selection after each toggle.
                            refreshSelected();
                        }
                    } else {
                        // Outside choose mode a tap opens the member's vCard and closes the host
                        // activity, so this list is not returned to.
                        startActivity(ConnectIntentBuilder.buildVCard(member.getJid()));
                        getActivity().finish();
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused while the list moves and resumed once it is idle, which
                // keeps head-image loads from running during a fling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        handleData();
    }

    @Background
    void handleData() {
        // showLoading posts to the main looper, so it can be called from this background thread.
        showLoading();
        List<RyGroupChat.Member> lists = null;
        try {
            // If anything here throws, lists keeps whatever it held (null if the failure came
            // before the copy) and the finally block still passes it to refreshView.
            RyGroupChat chat = groupChatManager.getGroupChat(jid);
            lists = JavaUtils.collectionToList(chat.getMembers());
            if (!lists.isEmpty()) {
                // The Collator compares nick names under Chinese locale rules rather than by raw
                // char values.
                final Collator collator = Collator.getInstance(Locale.CHINESE);
                // Sort by nick name; members without a nick name are treated as equal
                Collections.sort(lists, new Comparator<RyGroupChat.Member>() {
                    @Override
                    public int compare(RyGroupChat.Member m1, RyGroupChat.Member m2) {
                        String name1 = property.getNickName(m1.getJid());
                        String name2 = property.getNickName(m2.getJid());
                        int result = 0;
                        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                            result = collator.compare(name1, name2);
                        } else if (TextUtils.isEmpty(name1) != TextUtils.isEmpty(name2)) {
                            // A member without a nick name sorts after one that has it. For
                            // example, with name1 empty and name2 "Li" this returns 1, so m1 goes
                            // after m2. Only two members who both lack a nick name compare equal.
                            result = TextUtils.isEmpty(name1) ? 1 : -1;
                        }
                        return result;
                    }
                });
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Running in finally means the adapter and the empty view are updated even after a
            // failed load.
            refreshView(lists);
        }
        // Not in finally, but the catch above swallows load errors, so it is still reached after
        // them.
        hideLoading();
    }

    /**
     * REUSE runs the body at once when already on the UI thread and posts it otherwise, as happens
     * from handleData.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyGroupChat.Member> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout is shown only when the adapter ends up with no rows.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    private void addJid(String jid) {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).addJid(jid);
        }
    }

    private void removeJid(String jid) {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).removeJid(jid);
        }
    }

    private List<String> getJids() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getJidList();
        }
        return null;
    }

    private List<String> getOriginalJids() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getOriginalJids();
        }
        return null;
    }

    /**
     * True when the host's from value is exactly "invite_colleague", or when it does not contain
     * "notdel". It is false under any other host.
     */
    private boolean isDel() {
        if (getActivity() instanceof ContactChooserActivity) {

            return (!TextUtils.isEmpty(((ContactChooserActivity) getActivity()).getFrom())
                    && ((ContactChooserActivity) getActivity()).getFrom().equals("invite_colleague"))
                    || !((ContactChooserActivity) getActivity()).getFrom().contains("notdel");
        }
        return false;
    }

    private boolean getIsChoonse() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getIsChoonse();
        }
        return false;
    }

    private void refreshSelected() {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).refreshSelected();
        }
    }

    private boolean getCancelAble() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).cancelAble();
        }
        return false;
    }

    @Override
    public void refresh() {
        // Passes false to adapterBean.refreshView, whereas a property change about a listed member
        // passes true.
        adapterBean.refreshView(adapter, false);
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Only head-image, group or nick-name changes matter here, and the list is refreshed only
        // if the changed jid is one of its members.
        if (event.isHeadImageChanged() || event.isGroupChanged() || event.isNickNameChanged()) {
            for (RyGroupChat.Member member : adapter.getDatas()) {
                if (XMPPUtils.sameJid(member.getJid(), event.getJid(), false)) {
                    adapterBean.refreshView(adapter, true);
                    // One refresh covers the whole list, so the scan stops at the first match.
                    break;
                }
            }
        }
    }
}

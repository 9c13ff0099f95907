/*
 * Shows the user's contacts in a pull-to-refresh, expandable list with sticky group headers. Above
 * the list sits a header row of shortcuts to the group, roster, organization and service screens.
 * handleData runs in the background and turns each subscribed contact of custom and other groups
 * into a ContactGroupInfo row. It sorts the rows and counts online members per group name, then
 * refreshView hands rows and counts to the adapter on the UI thread. Contact and connection events
 * rebuild the list, presence and property events only redraw it, and organization events re-run
 * checkOrg. Message events set the unread badge on the service shortcut from service-number
 * sessions.
 */
package com.veldevia.chain.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableStickyListHeadersListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.activity.RosterActivity_;
import com.branoro.activity.ServiceGroupActivity_;
import com.branoro.adapter.ContactGroupAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.SearchBarBean;
import com.branoro.bean.SessionBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ContactGroupInfo;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactGroup;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.fragment_contact_group)
public class ContactGroupFragment extends MdBaseFragment {
    @App
    ConnectApplication application;

    @Bean
    ContactGroupAdapter adapter;
    @Bean
    RoleBean roleBean;
    @Bean
    PluginBean mPluginBean;
    @ViewById
    PullToRefreshExpandableStickyListHeadersListView pullToRefreshListView;
    @ViewById
    View empty_layout;
    @Bean
    AdapterBean adapterBean;
    @Bean
    SessionBean sessionBean;
    @Bean
    SearchBarBean searchBarBean;
    @Bean
    ConnectApplicationBean applicationBean;

    @StringRes(R.string.contact_group_common)
    String contact_group_common;
    @SystemService
    LayoutInflater inflater;

    /**
     * Inner list of pullToRefreshListView, kept from afterViews on so the header click listener
     * and refreshView can expand and collapse its sections.
     */
    ExpandableStickyListHeadersListView expandableListView;

    /**
     * Injected from the fragment layout, then replaced in afterViews by the copy inside the list
     * header; all later code uses the header copy.
     */
    @ViewById
    RelativeLayout service_layout;
    /**
     * Badge views inside the list header: organization_update is hidden by refreshSyn, and
     * service_update shows when service-number sessions have a count above zero.
     */
    View organization_update;
    View service_update;
    @ViewById
    View contact_add_function;

    /**
     * Builds the list header, wires its shortcuts and the list listeners, then starts the first
     * load through handleData.
     */
    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(getView(), R.string.mc_home_contact);
        adapter.setActivity(mActivity);
        // Inflated with no parent because the list becomes its parent once it is added as a header
        // view.
        View header = inflater.inflate(R.layout.view_contact_header, null);
        organization_update = header.findViewById(R.id.organization_update);
        service_update = header.findViewById(R.id.service_update);
        service_layout = (RelativeLayout) header.findViewById(R.id.service_layout);
        searchBarBean.handleContactSearchBar(header);

        header.findViewById(R.id.group_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupAndDiscussionActivity_.intent(getActivity()).start();
            }
        });
        header.findViewById(R.id.special_focus_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RosterActivity_.intent(getActivity()).start();
            }
        });
        header.findViewById(R.id.organization_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrganizationActivity_.intent(getActivity()).start();
            }
        });
        // The CONNECT_OUT pack type hides the service shortcut; every other pack type keeps it.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                service_layout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        service_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceGroupActivity_.intent(getActivity()).start();
            }
        });

        // The header goes in before setAdapter, the order older ListView versions require for
        // header views.
        expandableListView = pullToRefreshListView.getRefreshableView();
        expandableListView.addHeaderView(header);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView listView, View header, int itemPosition, long headerId, boolean currentlySticky) {
                ImageView group_icon = (ImageView) header.findViewById(R.id.group_icon);
                // Toggles the clicked section and swaps the arrow icon to match: pointing down
                // when expanded, pointing right when collapsed.
                if (expandableListView.isHeaderCollapsed(headerId)) {
                    expandableListView.expand(headerId);
                    group_icon.setImageResource(com.branoro.core.R.drawable.ic_expand_bottom);
                } else {
                    expandableListView.collapse(headerId);
                    group_icon.setImageResource(com.branoro.core.R.drawable.ic_expand_right);
                }
            }
        });
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses during any scroll or fling and resumes once the list is
                // idle, so images load only while the list stands still.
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

        // Only a pull from the top is allowed; a pull calls fetchData, which ends the refresh
        // animation when the fetch returns.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(mContext.getString(R.string.pull_release));
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getString(R.string.release_ing));
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableStickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableStickyListHeadersListView> refreshView) {
                fetchData();
            }
        });
        pullToRefreshListView.setOnSmoothScrollingListener(new PullToRefreshBase.OnSmoothScrollingListener() {
            @Override
            public void onSmoothScrolling() {
            }
        });
        handleData();
    }

    /**
     * Runs off the UI thread. Removes the roster entry only when the contact exists and is
     * subscribed, so an unknown jid does nothing. Any failure is logged and a toast reports that
     * removal failed.
     */
    @Background
    void deleteContact(String jid) {
        try {
            RyContactEntry entry = contactManager.getEntry(jid);
            if (entry != null && entry.isSubscription())
                contactManager.removeRoster(jid, true);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(com.branoro.core.R.string.remove_friend_failed);
        }
    }

    /**
     * Builds rows off the UI thread. Each subscribed contact other than the connection's own jid
     * becomes one row. groupCount is the size of the whole group, so it also counts the own jid
     * and unsubscribed entries, which get no row.
     */
    @Background
    void handleData() {
        ArrayList<ContactGroupInfo> listFriend = new ArrayList<>();
        ArrayList<ContactGroupInfo> listOther = new ArrayList<>();
        HashMap<String, Integer> onlineMap = new HashMap<>();
        try {
            for (RyContactGroup group : contactManager.getGroups()) {
                if (group.getGroupType() == RyContactGroup.GroupType.other) {
                    for (RyContactEntry contact : group.getEntries()) {
                        if (!XMPPUtils.sameJid(contact.getJid(), connection.getJid(), false) && contact.isSubscription()) {
                            // Every other-type group is merged into one section under this name,
                            // so their online counts also add up under one key in onlineMap.
                            String groupName = contact_group_common;
                            ContactGroupInfo info = new ContactGroupInfo();
                            info.setGroupName(groupName);
                            info.setGroupCount(group.getEntries().size());
                            info.setContactEntry(contact);
                            listOther.add(info);
                            //计数器
                            countOnline(onlineMap, info, contact);
                        }
                    }
                }
                if (group.getGroupType() == RyContactGroup.GroupType.custom) {
                    for (RyContactEntry contact : group.getEntries()) {
                        if (!XMPPUtils.sameJid(contact.getJid(), connection.getJid(), false) && contact.isSubscription()) {
                            // Custom groups keep their own name as the section name, so two custom
                            // groups with the same name share a section and an online count.
                            String groupName = group.getName();
                            ContactGroupInfo info = new ContactGroupInfo();
                            info.setGroupName(groupName);
                            info.setGroupCount(group.getEntries().size());
                            info.setContactEntry(contact);
                            listFriend.add(info);
                            //计数器
                            countOnline(onlineMap, info, contact);
                        }
                    }
                }
            }

            // Each list is sorted on its own, then the common section is appended after all custom
            // groups, so it follows them whatever its name.
            sortContact(listOther);
            sortContact(listFriend);
            listFriend.addAll(listOther);
            // checkOrg is a background call of its own, so the organization check runs as a
            // separate task and does not hold up the list.
            checkOrg();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs even after a failure, so the refresh spinner stops. The view then gets whatever
            // rows were collected, and the common section is missing if the failure came before it
            // was appended.
            refreshView(listFriend, onlineMap);
        }
    }

    /**
     * Keeps, per group name, the number of online contacts seen so far; the first contact of a
     * group adds the key with 1 or 0. Example: contacts online, offline, online in group A give 1,
     * then 1, then 2. A group whose members are all offline still gets an entry of 0.
     */
    void countOnline(HashMap<String, Integer> onlineMap, ContactGroupInfo info, RyContactEntry contact) {
        boolean isOnline = presenceManager.isOnline(contact.getJid());
        if (!onlineMap.containsKey(info.getGroupName())) {
            onlineMap.put(info.getGroupName(), isOnline ? 1 : 0);
        } else {
            int online = onlineMap.get(info.getGroupName());
            if (isOnline) {
                online++;
            }
            onlineMap.put(info.getGroupName(), online);
        }
    }

    /**
     * Rows of different groups are ordered by group name with String.compareTo, which compares
     * UTF-16 code units rather than using the Chinese collator. Inside one custom group, online
     * contacts come first, then contacts with nicknames in collator order, then those without.
     * Rows of the common group compare as equal, and Collections.sort is stable, so they keep
     * their collected order.
     */
    void sortContact(ArrayList<ContactGroupInfo> lists) {
        final Collator collator = Collator.getInstance(Locale.CHINESE);
        Collections.sort(lists, new Comparator<ContactGroupInfo>() {

            @Override
            public int compare(ContactGroupInfo lhs, ContactGroupInfo rhs) {
                if (rhs.getGroupName().equals(lhs.getGroupName()) && !rhs.getGroupName().equals(contact_group_common)) {
                    Boolean lIsOnline = presenceManager.isOnline(lhs.getContactEntry().getJid());
                    Boolean rIsOnline = presenceManager.isOnline(rhs.getContactEntry().getJid());
                    if (lIsOnline == rIsOnline) {
                        String leftNickName = property.getNickName(lhs.getContactEntry().getJid());
                        String rightNickName = property.getNickName(rhs.getContactEntry().getJid());
                        // A contact without a nickname comes after one with a nickname. Two without
                        // count as equal and keep their input order.
                        if (!TextUtils.isEmpty(leftNickName) && !TextUtils.isEmpty(rightNickName))
                            return collator.compare(leftNickName, rightNickName);
                        if (TextUtils.isEmpty(leftNickName) != TextUtils.isEmpty(rightNickName))
                            return TextUtils.isEmpty(leftNickName) ? 1 : -1;
                        return 0;
                    } else {
                        // Boolean order puts false before true, so swapping the operands puts
                        // online contacts first: left online and right offline gives
                        // false.compareTo(true), which is -1.
                        return rIsOnline.compareTo(lIsOnline);
                    }
                } else {
                    // Reached for different group names, or for two rows of the common group,
                    // which give 0 here.
                    return lhs.getGroupName().compareTo(rhs.getGroupName());
                }
            }
        });
    }

    /**
     * Asks the contact manager to fetch again off the UI thread. Whatever happens, the
     * pull-to-refresh animation is ended on the UI thread. getActivity is null once the fragment
     * is detached, and then nothing is posted.
     */
    @Background
    void fetchData() {
        try {
            contactManager.fetch();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }
        }
    }

    /**
     * REUSE runs the body at once when already on the UI thread; otherwise it is posted there.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactGroupInfo> listFriend, HashMap<String, Integer> onlieMap) {
        adapter.setData(listFriend);
        adapter.setOnlie(onlieMap);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        //默认合并展开项
        for (int i = 0; i < adapter.getSections().length; i++) {
            // Each section index is passed as the header id, so every section from 0 to
            // getSections().length - 1 starts closed after a reload.
            expandableListView.collapse(i);
        }
        // The empty layout shows only when the adapter reports no rows.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }


    public boolean isShownFunctionlayout() {
        return contact_add_function.isShown();
    }

    @Click(R.id.create_session)
    void createSession() {
        ContactChooserActivity_.intent(getActivity()).isChoonse(false).isSingle(true).isCreateSession(true).start();
    }

    @Click(R.id.create_discuss)
    void clickCreateDiscuss() {
        // Request code 2 returns to the hosting activity's onActivityResult, because the activity,
        // not this fragment, starts the chooser.
        Intent intent = ConnectIntentBuilder.buildContactChooser(null, true);
        getActivity().startActivityForResult(intent, 2);
    }

    @Click(R.id.capture)
    void clickScanQRCode() {
        startActivity(ConnectIntentBuilder.buildCapture());
    }

    @Click(R.id.task)
    void clickTask() {
        // The extra map marks a new task and is handed to mPluginBean before the task module page
        // opens.
        Map<String, String> map = new HashMap<>();
        map.put("new_task", "1");
        mPluginBean.createExtra(map);
        ModuleWebActivity_.intent(mActivity)
                .extra("from", "main")
                .extra("identifier", "com.branoro.msd.taskManagerNew").start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateTitle() {

    }

    /**
     * refreshSyn runs in finally whether the check succeeds or throws, and flag stays false after
     * a failure.
     */
    @Background
    void checkOrg() {
        boolean flag = false;
        try {
            flag = organization.check();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshSyn(flag);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSyn(boolean flag) {
        organization_update.setVisibility(View.GONE);
    }

    /**
     * On connect the list is rebuilt only while isInLayout() is true. Any other state only redraws
     * the current rows through adapterBean.
     */
    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        if (event.getState() == RyConnection.State.connected) {
            if (isInLayout()) {
                handleData();
            }
        } else {
            adapterBean.refreshView(adapter, true);
        }
    }

    /**
     * Roster removals, additions, fetch results and entry changes all rebuild the whole list
     * through handleData.
     */
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryRemove event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryNew event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactResult event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryChange change) {
        handleData();
    }

    /**
     * Property changes redraw the list only for jids that are in the roster; other jids are
     * ignored.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        if (contactManager.getEntry(change.getJid()) != null) {
            adapterBean.refreshView(adapter, true);
        }
    }

    /**
     * Presence changes redraw rows without rebuilding, so online counts and row order stay as
     * computed by the last handleData.
     */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        adapterBean.refreshView(adapter, true);
    }

    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationNewVersion event) {
        checkOrg();
    }


    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        checkOrg();
    }

    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        handleSerNoSessionCount(event.getList());
    }

    /**
     * Keeps only service-number sessions and lets sessionBean total their counts. A null or empty
     * list leaves the badge as it is; a list with no service-number sessions passes an empty list
     * to getAllSessionCounts.
     */
    @Background
    void handleSerNoSessionCount(List<SessionInfo> list) {
        if (list != null && !list.isEmpty()) {
            List<SessionInfo> temp = new ArrayList<SessionInfo>();
            for (SessionInfo item : list) {
                if (item.getType() == SessionInfo.Type.SER_NO) {
                    temp.add(item);
                }
            }
            int count = sessionBean.getAllSessionCounts(temp);
            refreshSessionCount(count);
        }

    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count) {
        service_update.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}

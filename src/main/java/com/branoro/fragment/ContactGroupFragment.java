/*
 * Builds the signed-in user's contact list and shows it as collapsible sticky-header sections,
 * under a header row of shortcut entries whose visibility depends on the package type and the
 * user's roles. Pull-to-refresh and several events start background work. fetchData asks the
 * contact manager to fetch, handleData rebuilds the grouped and sorted list, and checkOrg asks the
 * organization for an update flag. Each background step passes its result to a @UiThread method
 * that updates the adapter or a badge view. Those UI methods use views that afterViews assigns, so
 * the data paths depend on afterViews having run.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableStickyListHeadersListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.ContactBookActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.activity.RosterActivity_;
import com.branoro.activity.ServiceGroupActivity_;
import com.branoro.activity.SupplierOrgActivity_;
import com.branoro.adapter.ContactGroupAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.SearchBarBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SupplierBean;
import com.branoro.common.config.PackageType;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ContactGroupInfo;
import com.branoro.model.SessionInfo;
import com.veldevia.chain.activity.ContactSearchActivity_;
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

/**
 * 联系人分组显示
 */
@EFragment(R.layout.fragment_contact_group)
public class ContactGroupFragment extends MdBaseFragment {

    /**
     * Backs the sticky sections; refreshView feeds it the rows and per-group online counts that
     * handleData builds.
     */
    @Bean
    ContactGroupAdapter adapter;
    @ViewById
    PullToRefreshExpandableStickyListHeadersListView pullToRefreshListView;
    @ViewById
    View empty_layout;
    /**
     * These header views are not injected. afterViews looks them up in the inflated header layout,
     * so they stay null until it runs.
     */
    View organization_update;
    View service_update;
    RelativeLayout address_book_layout;
    @ViewById
    View contact_add_function;
    @ViewById
    RelativeLayout service_layout;
    View group_layout;
    TextView organization_tv;
    @SystemService
    LayoutInflater inflater;
    @App
    ConnectApplication application;

    /**
     * Every entry from a group of the 'other' type gets this name, which merges all such entries
     * into one section.
     */
    @StringRes(R.string.contact_group_common)
    String contact_group_common;
    @Bean
    PluginBean pluginBean;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    SupplierBean supplierBean;

    @Bean
    SearchBarBean searchBarBean;
    @Bean
    TelbevoSettingBean telbevoSettingBean;
    @Bean
    RoleBean roleBean;
    @Bean
    SessionBean sessionBean;

    /**
     * The list inside the pull-to-refresh wrapper. afterViews sets it, and it is used for header
     * toggling and for collapsing in refreshView.
     */
    ExpandableStickyListHeadersListView expandableListView;

    /**
     * Wires the header, list and refresh behaviour once the views are injected, then starts the
     * first data load. The header is inflated with no parent and added as a list row, so its views
     * are reached through headerView rather than through injection.
     */
    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(getView(), R.string.mc_home_contact);

        adapter.setActivity(mActivity);

        View headerView = inflater.inflate(R.layout.view_contact_header, null);
        organization_update = headerView.findViewById(R.id.organization_update);
        service_update = headerView.findViewById(R.id.service_update);
        service_layout = (RelativeLayout) headerView.findViewById(R.id.service_layout);
        group_layout = (RelativeLayout) headerView.findViewById(R.id.group_layout);
        organization_tv = (TextView) headerView.findViewById(R.id.organization_tv);
        address_book_layout = (RelativeLayout) headerView.findViewById(R.id.address_book_layout);

        // Only users with the role checked here see the address-book entry, but its click listener
        // is attached either way.
        if (roleBean.hasQuanshiRole()) {
            address_book_layout.setVisibility(View.VISIBLE);
        } else {
            address_book_layout.setVisibility(View.GONE);
        }

        address_book_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactBookActivity_.intent(mActivity).start();
            }
        });

        //搜索栏
        searchBarBean.handleContactSearchBar(headerView, (application.getPackType()
                == PackageType.CONNECT_OUT) && telbevoSettingBean.isChainRole());

        //跳转到群聊
        headerView.findViewById(R.id.group_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupAndDiscussionActivity_.intent(getActivity()).start();
            }
        });

        headerView.findViewById(R.id.special_focus_layout).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                RosterActivity_.intent(getActivity()).start();
            }
        });

        headerView.findViewById(R.id.organization_layout).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the CONNECT_OUT package and the chain role, the organization entry opens
                // contact search in a new task instead of the organization screen.
                if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole
                        ()) {
                    ContactSearchActivity_.intent(getActivity()).flags(Intent
                            .FLAG_ACTIVITY_NEW_TASK).start();
                } else {
                    OrganizationActivity_.intent(getActivity()).start();
                }
            }
        });

        // The supplier entry gets a click listener only when it is shown, and the CONNECT_OUT
        // switch below can hide it again.
        View supplierLayout = headerView.findViewById(R.id.supplier_layout);
        if (roleBean.hasSupplierRole()) {
            supplierLayout.setVisibility(View.VISIBLE);
            supplierLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SupplierOrgActivity_.intent(mActivity).start();
                }
            });
        } else {
            supplierLayout.setVisibility(View.GONE);
        }

        // The SNS entry is hidden for CONNECT_OUT but keeps its listener in every package.
        View snsLayout = headerView.findViewById(R.id.sns_focus_layout);
        if (application.getPackType() == PackageType.CONNECT_OUT) {
            snsLayout.setVisibility(View.GONE);
        }
        snsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host package name contains "test", the module identifier gets a ".test"
                // suffix and becomes com.branoro.sns.test.
                String packName = "com.branoro.sns";
                if (getActivity().getPackageName().contains("test")) {
                    packName += ".test";
                }
                ModuleNativeActivity_.intent(mActivity).identifier(packName).extra(
                        "MyFocusActivity").start();
            }
        });

        //处理CONNECT_OUT版本主页布局
        switch (application.getPackType()) {
            // CONNECT_OUT hides the service and supplier entries for everyone. Users with the
            // chain role also lose the group and SNS entries and see a different organization
            // label. Other package types keep the visibility set above.
            case CONNECT_OUT:
                service_layout.setVisibility(View.GONE);
                supplierLayout.setVisibility(View.GONE);
                if (roleBean.hasChainRole()) {
                    group_layout.setVisibility(View.GONE);
                    snsLayout.setVisibility(View.GONE);
                    organization_tv.setText(R.string.chain_midea_contact);
                }
                break;
            default:
                break;
        }

        // service_layout was reassigned to the header's view earlier in this method, so this
        // listener goes on the header entry, not on the injected view.
        service_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceGroupActivity_.intent(getActivity()).start();
            }
        });
        expandableListView = pullToRefreshListView.getRefreshableView();
        // Added as a list header, so the shortcut entries scroll as the first row above all
        // contact sections.
        expandableListView.addHeaderView(headerView);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnHeaderClickListener(new StickyListHeadersListView
                .OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
                                      long headerId, boolean currentlySticky) {
                // Tapping a sticky section header toggles that section and swaps its arrow:
                // bottom-pointing when expanded, right-pointing when collapsed. The header layout
                // is expected to contain a group_icon view.
                ImageView imageView = (ImageView) header.findViewById(R.id.group_icon);
                if (expandableListView.isHeaderCollapsed(headerId)) {
                    expandableListView.expand(headerId);
                    imageView.setImageResource(com.branoro.core.R.drawable.ic_expand_bottom);
                } else {
                    expandableListView.collapse(headerId);
                    imageView.setImageResource(com.branoro.core.R.drawable.ic_expand_right);
                }
            }
        });

        // Image loading pauses for any non-idle scroll state (touch scroll or fling) and resumes
        // when scrolling stops, so avatars are only loaded while the list is still.
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//停止滚动，加载头像
                    applicationBean.getImageLoader().resume();
                } else {//滑动过程中，停止加载图片
                    applicationBean.getImageLoader().pause();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {

            }
        });

        // Only the pull-down gesture at the top starts a refresh. It calls fetchData, which ends
        // the refreshing state itself.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        //下拉时提示松开刷新
        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(mContext.getString(R.string
                .pull_release));
        //刷新中....
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getString(R
                .string.release_ing));
        //关闭overscroll效果
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableStickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableStickyListHeadersListView>
                                          refreshView) {
                fetchData();
            }
        });
        pullToRefreshListView.setOnSmoothScrollingListener(new PullToRefreshBase
                .OnSmoothScrollingListener() {
            @Override
            public void onSmoothScrolling() {
            }
        });
        handleData();
    }

    /**
     * Removes a contact on a background thread, but only when the entry exists and is subscribed;
     * otherwise it does nothing. Any exception is logged and the user sees a removal-failed toast.
     */
    @Background
    void deleteContact(String jid) {
        try {
            final RyContactEntry entry = contactManager.getEntry(jid);
            if (entry != null && entry.isSubscription()) {
                contactManager.removeRoster(jid, true);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(com.branoro.core.R.string.remove_friend_failed);
        }
    }

    /**
     * Rebuilds the whole list model off the UI thread. Entries from 'other' groups all take the
     * common group name, while entries from custom groups keep their group's name. The user's own
     * JID and unsubscribed entries are left out.
     */
    @Background
    void handleData() {
        final ArrayList<ContactGroupInfo> listFriend = new ArrayList<>();
        final ArrayList<ContactGroupInfo> listOther = new ArrayList<>();
        final HashMap<String, Integer> map = new HashMap<>();
        try {
            List<RyContactGroup> groups = contactManager.getGroups();
            for (RyContactGroup group : groups) {
                if (group.getGroupType() == RyContactGroup.GroupType.other) {
                    for (RyContactEntry entry : group.getEntries()) {
                        if (!XMPPUtils.sameJid(entry.getJid(), connection.getJid(), false) && entry
                                .isSubscription()) {
                            //没有分组类型时修改为其它分组
                            String groupName = contact_group_common;
                            ContactGroupInfo contactGroupInfo = new ContactGroupInfo();
                            contactGroupInfo.setGroupName(groupName);
                            // groupCount is the size of the whole group, skipped entries included.
                            // A group of five entries that contains the user's own JID still
                            // reports 5.
                            contactGroupInfo.setGroupCount(group.getEntries().size());
                            contactGroupInfo.setContactEntry(entry);
                            listOther.add(contactGroupInfo);
                            // Online counts are keyed by group name, so every 'other' group adds
                            // to the single common-name key.
                            countOnline(map, contactGroupInfo, entry);
                        }
                    }
                }
                if (group.getGroupType() == RyContactGroup.GroupType.custom) {
                    for (RyContactEntry entry : group.getEntries()) {
                        if (!XMPPUtils.sameJid(entry.getJid(), connection.getJid(), false) && entry
                                .isSubscription()) {
                            String groupName = group.getName();
                            ContactGroupInfo contactGroupInfo = new ContactGroupInfo();
                            contactGroupInfo.setGroupName(groupName);
                            contactGroupInfo.setGroupCount(group.getEntries().size());
                            contactGroupInfo.setContactEntry(entry);
                            listFriend.add(contactGroupInfo);
                            countOnline(map, contactGroupInfo, entry);
                        }
                    }
                }
            }

            // Each list is sorted before they are joined, which keeps the common rows after all
            // custom sections, wherever their name would sort.
            sortContact(listOther);
            sortContact(listFriend);
            listFriend.addAll(listOther);
            // checkOrg is @Background, so it runs as its own task and does not hold up the list
            // refresh.
            checkOrg();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs after an exception too, so the view refreshes with whatever was collected. If
            // the failure came before the lists were joined, the common rows are missing from that
            // refresh.
            refreshView(listFriend, map);
        }
    }

    /**
     * Adds one entry to its group's online tally. The first entry for a name creates the key with
     * 1 or 0, and later entries add 1 only when online. Entries online, offline, online in group A
     * give A=1, then 1, then 2. A group whose members are all offline still gets a key with 0.
     */
    void countOnline(HashMap<String, Integer> map, ContactGroupInfo contactGroupInfo,
                     RyContactEntry entry) {
        boolean isOnline = presenceManager.isOnline(entry.getJid());
        if (!map.containsKey(contactGroupInfo.getGroupName())) {
            map.put(contactGroupInfo.getGroupName(), isOnline ? 1 : 0);
        } else {
            int count = map.get(contactGroupInfo.getGroupName());
            map.put(contactGroupInfo.getGroupName(), isOnline ? ++count : count);
        }
    }

    /**
     * 对联系排序,在线联系人放前面
     *
     * @param lists
     */
    void sortContact(ArrayList<ContactGroupInfo> lists) {
        // The Collator for Locale.CHINESE compares nicknames with locale-sensitive Chinese
        // ordering rather than raw character codes.
        final Collator collator = Collator.getInstance(Locale.CHINESE);
        Collections.sort(lists, new Comparator<ContactGroupInfo>() {
            @Override
            public int compare(ContactGroupInfo lhs, ContactGroupInfo rhs) {
                // Entries from different groups are ordered by raw String.compareTo on the group
                // name, not by the collator. Within one group, online contacts come first, then
                // nicknames by Chinese collation. Contacts without a nickname come after those with
                // one and compare as equal among themselves.
                if (!rhs.getGroupName().equals(lhs.getGroupName()) || rhs.equals(contact_group_common)) {
                    return lhs.getGroupName().compareTo(rhs.getGroupName());
                }
                Boolean leftOnline = presenceManager.isOnline(lhs.getContactEntry().getJid());
                Boolean rightOnline = presenceManager.isOnline(rhs.getContactEntry().getJid());
                // Autoboxing goes through Boolean.valueOf, which returns the shared TRUE and FALSE
                // instances, so == here compares the values.
                if (leftOnline == rightOnline) {
                    String leftName = property.getNickName(lhs.getContactEntry().getJid());
                    String rightName = property.getNickName(rhs.getContactEntry().getJid());
                    if (TextUtils.isEmpty(leftName) != TextUtils.isEmpty(rightName)) {
                        return TextUtils.isEmpty(leftName) ? 1 : -1;
                    }
                    return TextUtils.isEmpty(leftName) ? 0 : collator.compare(leftName, rightName);
                } else {
                    // Boolean orders false before true, so rightOnline.compareTo(leftOnline) is
                    // positive when only the right contact is online. With lhs offline and rhs
                    // online it returns 1, and lhs moves after rhs.
                    return rightOnline.compareTo(leftOnline);
                }
            }
        });
    }

    /**
     * Asks the contact manager to fetch but does not rebuild the list itself. The finally block
     * ends the refresh indicator even on failure. It does so only while the fragment still has an
     * activity, because getActivity returns null once the fragment is detached.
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
                    @Override
                    public void run() {
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }
        }
    }

    /**
     * REUSE propagation runs the body directly when the caller is already on the UI thread and
     * posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ContactGroupInfo> listFriend, HashMap<String, Integer> map) {
        adapter.setData(listFriend);
        adapter.setOnlie(map);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        // Each refresh collapses header ids 0 through sections.length - 1, passing each section
        // index as the id. Sections the user had expanded under those ids are folded again.
        for (int i = 0; i < adapter.getSections().length; i++) {
            expandableListView.collapse(i);
        }
        // An empty list shows the empty layout, except in the CONNECT_OUT package, where it stays
        // hidden.
        if (adapter.getCount() <= 0) {
            if (application.getPackType() == PackageType.CONNECT_OUT) {
                empty_layout.setVisibility(View.GONE);
            } else {
                empty_layout.setVisibility(View.VISIBLE);
            }
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the add-function view and all its ancestors are visible and it is attached to
     * a window, which is what View.isShown checks.
     */
    public boolean isShownFunctionlayout() {
        return contact_add_function.isShown();
    }

    @Click(R.id.create_session)
    void createSession() {
        // Opens the contact chooser in single-selection mode, set up to create a session from the
        // picked contact.
        ContactChooserActivity_.intent(getActivity()).isChoonse(false).isSingle(true)
                .isCreateSession(true).start();
    }

    @Click(R.id.create_discuss)
    void clickCreateDiscuss() {
        // Started through the host activity with request code 2, so the result goes to the
        // activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(ConnectIntentBuilder.buildContactChooser(null, true),
                2);
    }

    @Click(R.id.scanqrcode_layout)
    void clickScanQRCode() {
        startActivity(ConnectIntentBuilder.buildCapture());
    }

    @Click(R.id.task_layout)
    void clickTask() {
        Map<String, String> routerMap = new HashMap<>();
        routerMap.put("new_task", "1");
        pluginBean.createExtra(routerMap);
        ModuleWebActivity_.intent(mActivity).extra("from", "main").extra("identifier",
                "com.branoro.msd.taskManagerNew").start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateTitle() {

    }

    /**
     * Asks the organization whether an update is available. On failure isCheck stays false, so the
     * badge is hidden, and refreshSyn runs in every case.
     */
    @Background
    void checkOrg() {
        boolean isCheck = false;
        try {
            isCheck = organization.check();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshSyn(isCheck);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSyn(boolean isCheck) {
        // CONNECT_OUT users with the chain role never see the organization update badge, whatever
        // the check returned.
        if (application.getPackType() == PackageType.CONNECT_OUT && roleBean.hasChainRole()) {
            organization_update.setVisibility(View.GONE);
        } else {
            organization_update.setVisibility((isCheck ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * On connect, the list is rebuilt only when isInLayout() reports true. Any other connection
     * state just redraws the current rows through adapterBean.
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
     * Each roster event here and in the next three handlers (entry removed, added, result,
     * changed) rebuilds the whole list from the contact manager.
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

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryChange event) {
        handleData();
    }

    /**
     * Redraws only when the changed JID belongs to a known contact entry; changes for other JIDs
     * are ignored.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (contactManager.getEntry(event.getJid()) != null) {
            adapterBean.refreshView(adapter, true);
        }
    }

    /**
     * Presence changes redraw the existing rows without re-sorting. Online order and online counts
     * are recomputed only on the next handleData.
     */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        adapterBean.refreshView(adapter, true);
    }

    /**
     * Both organization events only recheck the update badge and do not touch the contact list.
     */
    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationNewVersion event) {
        checkOrg();
    }

    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        checkOrg();
    }

    /**
     * A message refresh updates only the service entry's badge, from the session list carried by
     * the event.
     */
    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        handleSerNoSessionCount(event.getList());
    }

    /**
     * Picks the SER_NO sessions from the list and has sessionBean total a count over them. A null
     * or empty list changes nothing, so the badge keeps its last state. A non-empty list with no
     * SER_NO sessions still passes an empty list to getAllSessionCounts.
     */
    @Background
    void handleSerNoSessionCount(List<SessionInfo> sessionInfoList) {
        if (sessionInfoList != null && !sessionInfoList.isEmpty()) {
            // 所有SER_NO类型的会话
            List<SessionInfo> serSessionList = new ArrayList<>();
            for (SessionInfo sessionInfo : sessionInfoList) {
                if (sessionInfo.getType() == SessionInfo.Type.SER_NO) {
                    serSessionList.add(sessionInfo);
                }
            }
            int count = sessionBean.getAllSessionCounts(serSessionList);
            refreshSessionCount(count);
        }
    }

    /**
     * Shows the service entry's badge for a positive count and hides it for zero or less.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count) {
        service_update.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}

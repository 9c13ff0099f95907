/*
 * Browses an organization tree one level at a time and lets the user open a member's contact card
 * or tick members for the host ContactChooserActivity. listDatas is the breadcrumb path from the
 * root to curNode, and it is shown both in a horizontal RecyclerView and in a drop-down list
 * inside container. setNode appends a node and loads its children in the background. selectNode
 * cuts the path back to a tapped entry, and preOrgan steps up one level. Presence events refresh
 * the rows, and organization-change events restart from the root.
 */
package com.branoro.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.activity.ContactSearchActivity_;
import com.branoro.adapter.OrganizationAdapter;
import com.branoro.adapter.OrganizationTitleAdapterHolder;
import com.branoro.adapter.OrganizationTitleIndexAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.SelectAble;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_organization_choose)
public class OrganizationChooserFragment extends MdBaseChooserFragment implements SelectAble<RyOrganizationNode> {

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.title_list_view)
    ListView titleListView;

    @ViewById(com.branoro.core.R.id.container)
    View container;

    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;

    @Bean
    OrganizationTitleAdapterHolder titleAdapter;

    @Bean
    OrganizationTitleIndexAdapter indexTitleAdapter;

    @Bean
    OrganizationAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    List<RyOrganizationNode> listDatas;

    RyOrganizationNode curNode;

    @Bean
    ConnectApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        // The breadcrumb starts empty each time the views are built; setNode fills it.
        listDatas = new ArrayList<RyOrganizationNode>();
        // Two settings are passed to the adapter before it is attached: the ticked jids held by
        // the host activity, and whether rows show checkboxes.
        adapter.setJids(getJids());
        adapter.setShowCheckBox(getIsChoonse());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RyOrganizationNode node = (RyOrganizationNode) parent.getAdapter().getItem(position);
                onSelect(node, view);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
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
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // While the organization is still updating, only the loading indicator shows. The root is
        // then opened by the organization-changed handler at the end of this class.
        if (organization.isUpdating()) {
            showLoading();
        } else {
            setNode(organization.getRoot());
        }
        // A tap on the drop-down container outside its list closes the drop-down.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSelect(RyOrganizationNode node, View view) {
        // Group nodes are always opened, whatever the mode, and become the current level.
        if (node != null && node.getType() == RyOrganizationNode.NodeType.group) {
            curNode = node;
            setNode(node);
        } else if (getIsChoonse()) {
            // Members already present can only be toggled when cancelling is allowed
            if (!getOriginalJids().contains(node.getJid()) || getCancelAble()) {
                // The row's checkbox is flipped first, and its new state decides whether the jid
                // is added to the host's list or removed from it.
                CheckBox checkBox = (CheckBox) view.findViewById(com.branoro.core.R.id.checkbox);

                checkBox.toggle();
                if (checkBox.isChecked()) {
                    addJid(node.getJid());
                } else {
                    removeJid(node.getJid());
                }
                // The host is asked to redraw its summary of the selected contacts after every
                // change.
                refreshSelected();

            }
        } else {

            // When not choosing, a member tap opens that member's contact card.
            startActivity(ConnectIntentBuilder.buildVCard(node.getJid()));
        }
    }

    /**
     * Returns true when it stepped up a level, and false at the root or before any node is open.
     * For example, with the path [root, A, B] and curNode B, B is removed and setNode(A) reloads
     * A. A is not added again because it is already in the path.
     */
    public boolean preOrgan() {
        if (curNode != null && curNode.getParent() != null) {
            listDatas.remove(curNode);
            setNode(curNode.getParent());
            return true;
        }
        return false;
    }

    @Click(R.id.searchButton)
    void clickSearch() {
        container.setVisibility(View.GONE);
        // Closes the drop-down first, so that it is not left open on return, then starts the
        // search screen with the "org" search type.
        ContactSearchActivity_.intent(this).searchType("org").start();
    }

    @Click(R.id.super_org)
    void clickPullDown() {
        changePullDownStatus();
    }

    private void changePullDownStatus() {
        // Each tap on the super-org control flips the drop-down between shown and hidden.
        container.setVisibility(container.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebinds both breadcrumb views and their click handlers on every call. A node already in the
     * path is not appended again, which keeps the path free of duplicates when preOrgan returns to
     * a parent.
     */
    void setNode(RyOrganizationNode node) {
        if (node != null) {
            curNode = node;
            if (!listDatas.contains(node)) {
                listDatas.add(node);
            }
            recyclerView.setAdapter(titleAdapter);
            titleAdapter.setOnItemClickListener(new OrganizationTitleAdapterHolder.OnItemClickListener() {

                @Override
                public void onItemClick(View v, int position) {
                    selectNode(position);
                }
            });
            titleListView.setAdapter(indexTitleAdapter);
            titleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectNode(position);
                    container.setVisibility(View.GONE);
                }
            });
            setTitleAdapter();
            // The loading indicator shown here is hidden by refreshView once the children arrive.
            showLoading();
            setOrganizationAdapter(node);
        }
    }

    /**
     * Removes path entries from the end down to just after position, so the remaining indices stay
     * valid while it loops. For example, [root, A, B, C] with position 1 drops index 3 and then
     * index 2, leaving [root, A]; A becomes current and its children reload.
     */
    void selectNode(int position) {
        for (int i = listDatas.size() - 1; i > position; i--) {
            listDatas.remove(i);
        }
        setTitleAdapter();
        RyOrganizationNode node = listDatas.get(position);
        if (node != null) {
            curNode = node;
            setOrganizationAdapter(node);
        }
    }

    @Background
    void setOrganizationAdapter(RyOrganizationNode node) {
        List<RyOrganizationNode> lists = null;
        try {
            lists = node.getChildren(true);
            if (!lists.isEmpty()) {
                Collections.sort(lists, new Comparator<RyOrganizationNode>() {

                    @Override
                    public int compare(RyOrganizationNode lhs, RyOrganizationNode rhs) {

                        RyOrganizationNode.NodeType lhsType = lhs.getType();
                        RyOrganizationNode.NodeType rhsType = rhs.getType();
                        return (lhsType == rhsType) ? 0 : rhs.getType().compareTo(lhs.getType());
                    }
                });
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyOrganizationNode> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
        hideLoading();
    }

    void setTitleAdapter() {
        titleAdapter.setData(listDatas);
        titleAdapter.notifyDataSetChanged();
        indexTitleAdapter.setData(listDatas);
        indexTitleAdapter.notifyDataSetChanged();
        // Both breadcrumb views scroll to their last entry, so the current level stays visible as
        // the path grows.
        recyclerView.scrollToPosition(listDatas.size() - 1);
        titleListView.smoothScrollToPosition(listDatas.size() - 1);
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

    private boolean getCancelAble() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).cancelAble();
        }
        return false;
    }

    private boolean isDel() {
        if (getActivity() instanceof ContactChooserActivity) {
            String from = ((ContactChooserActivity) getActivity()).getFrom();

            if (TextUtils.isEmpty(from)) {
                return false;
            }

            if (from.contains("plugin")) {
                return !((ContactChooserActivity) getActivity()).getFrom().contains("notdel");
            } else {
                return ((ContactChooserActivity) getActivity()).getFrom().equals("invite_colleague");
            }
        }
        return false;
    }

    private void refreshSelected() {
        if (getActivity() instanceof ContactChooserActivity) {
            ((ContactChooserActivity) getActivity()).refreshSelected();
        }
    }

    private boolean getIsChoonse() {
        if (getActivity() instanceof ContactChooserActivity) {
            return ((ContactChooserActivity) getActivity()).getIsChoonse();
        }
        return false;
    }

    @Override
    public void refresh() {
        // A plain refresh passes false to adapterBean, while the presence handler below passes
        // true.
        adapterBean.refreshView(adapter, false);
    }

    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // Refreshes once if any listed node has the same jid as the presence event. The loop stops
        // at the first match, so several matches do not trigger repeated refreshes.
        for (RyOrganizationNode item : adapter.getDatas()) {
            if (XMPPUtils.sameJid(item.getJid(), event.getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }

    /**
     * Reloads the root level after the organization changes, the breadcrumb cleared first.
     */
    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        listDatas.clear();
        setNode(organization.getRoot());
    }
}

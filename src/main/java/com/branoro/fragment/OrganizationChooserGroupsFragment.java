/*
 * Browses the organization tree to pick departments. Each level lists only the group children of
 * the current node, and each group can be ticked for the host OrganizationDeptChooserActivity.
 * listDatas is the breadcrumb path from the root to curNode, shown in a horizontal RecyclerView.
 * setNode appends a node, selectNode cuts the path back and preOrgan steps up, and each of them
 * reloads the list in the background. showNode restarts from the root, both when the views are
 * built and when the organization changes. The ticked group ids are held in gids, which the
 * adapter is given.
 */
package com.branoro.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.BaseActivity;
import com.branoro.activity.OrganizationDeptChooserActivity;
import com.branoro.adapter.OrganizationGroupsAdapter;
import com.branoro.adapter.OrganizationTitleAdapterHolder;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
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
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_organization_groups_choose)
public class OrganizationChooserGroupsFragment extends MdBaseChooserFragment
        implements SelectAble<RyOrganizationNode> {

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;

    @Bean
    OrganizationTitleAdapterHolder titleAdapter;

    @Bean
    OrganizationGroupsAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    List<RyOrganizationNode> listDatas;

    RyOrganizationNode curNode;

    ArrayList<String> gids;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    @Bean
    ConnectApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        listDatas = new ArrayList<RyOrganizationNode>();
        // gids is created only when it is still null, so an existing list is kept and handed to
        // the adapter as is.
        if (gids == null) {
            gids = new ArrayList<String>();
        }
        adapter.setGids(gids);
        // isCheckbox is true for a checkbox click, which updates the selection. It is false for a row
        // click, which opens the group.
        adapter.setmOnClickRightOrLeft(new OrganizationGroupsAdapter.OnClickRightOrLeft() {

            @Override
            public void onClick(RyOrganizationNode node, View view, boolean isCheckbox) {
                if (isCheckbox) {
                    adapter.notifyDataSetChanged();
                    CheckBox checkBox = (CheckBox) view;
                    // After the redraw, the checkbox's checked state decides whether the node is
                    // added to the host's selection or removed from it.
                    if (checkBox.isChecked()) {
                        addNode(node);
                    } else {
                        removeNode(node);
                    }
                } else {
                    // A row tap opens only group nodes and makes the opened node the current
                    // level.
                    if (node != null && node.getType() == RyOrganizationNode.NodeType.group) {
                        curNode = node;
                        setNode(node);
                    }
                }

            }
        });
        listView.setAdapter(adapter);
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
        showNode();
    }

    void showNode() {
        // If the root is null, nothing changes and the current breadcrumb and list stay as they
        // are.
        RyOrganizationNode node = organization.getRoot();
        if (node != null) {
            // The path is cleared before setNode, so the root becomes its only entry rather than
            // being skipped as already present.
            listDatas.clear();
            setNode(node);
        }
    }

    @Override
    public void onSelect(RyOrganizationNode node, View view) {

        // Unlike the member chooser, selecting a node here only navigates into groups; ticking is
        // handled through the adapter callback above.
        if (node != null && node.getType() == RyOrganizationNode.NodeType.group) {
            curNode = node;
            setNode(node);
        }
    }

    /**
     * Returns true when it stepped up a level, and false at the root or before any node is open.
     * For example, [root, A, B] with curNode B becomes [root, A], and A reloads.
     */
    public boolean preOrgan() {
        if (curNode != null && curNode.getParent() != null) {
            listDatas.remove(curNode);
            setNode(curNode.getParent());
            return true;
        }
        return false;
    }

    void setNode(RyOrganizationNode node) {
        if (node != null) {
            curNode = node;
            // A node already in the path is not appended again, so returning to a parent does not
            // duplicate it.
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
            setTitleAdapter();
            showLoading();
            setOrganizationAdapter(node);
        }
    }

    void selectNode(int position) {
        // Trims from the end so the indices still to be removed stay valid. For example, [root, A,
        // B] with position 0 leaves [root].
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
        // temp starts empty, so when children are missing or loading fails, refreshView receives
        // an empty list rather than null and the empty layout shows.
        List<RyOrganizationNode> temp = new ArrayList<RyOrganizationNode>();
        try {
            List<RyOrganizationNode> list = node.getChildren(true);
            if (!list.isEmpty()) {
                for (RyOrganizationNode item : list) {
                    if (item.getType() == RyOrganizationNode.NodeType.group) {
                        temp.add(item);
                    }
                }
                list = temp;
                // Only groups remain after filtering, so every pair compares as 0, and the stable
                // sort keeps the order that getChildren returned.
                Collections.sort(list, new Comparator<RyOrganizationNode>() {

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
            // temp is passed even on failure, so hideLoading in refreshView always runs after
            // setNode's showLoading.
            refreshView(temp);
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
        // Scrolls to the last breadcrumb entry so that the current level stays in view.
        recyclerView.scrollToPosition(listDatas.size() - 1);
    }

    private void addNode(RyOrganizationNode node) {
        if (getActivity() instanceof OrganizationDeptChooserActivity) {
            ((OrganizationDeptChooserActivity) getActivity()).addNode(node);
        }
    }

    private void removeNode(RyOrganizationNode node) {
        if (getActivity() instanceof OrganizationDeptChooserActivity) {
            ((OrganizationDeptChooserActivity) getActivity()).removeNode(node);
        }
    }

    /**
     * The adapter registers itself on the EventBus when it is injected; it goes off with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseActivity.unregisterEvent(adapter);
    }

    @Override
    public void refresh() {
        adapterBean.refreshView(adapter, false);
    }

    /**
     * Empties the adapter's checked group ids and parent group ids, then redraws the rows from the
     * emptied lists. This method does not call the host activity.
     */
    public void clearSelected() {
        adapter.getGids().clear();
        adapter.getParentGroupIds().clear();
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // Refreshes once if any listed node shares the presence event's jid; break stops the loop
        // after the first match.
        for (RyOrganizationNode item : adapter.getDatas()) {
            if (XMPPUtils.sameJid(item.getJid(), event.getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }

    /**
     * As in showNode, the breadcrumb is cleared before the root is opened again.
     */
    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        showNode();
    }
}

/*
 * Lets the user browse the organization tree one department level at a time and, in choose mode,
 * tick departments, then return them as JSON to the caller. The breadcrumb path `listDatas` drives
 * the horizontal title bar and the drop-down index list, and `curNode` is always its current
 * entry. Child departments are gathered on a background thread and rendered on the UI thread.
 * Ticked group ids live in `adapter.getGids()`, and the horizontal `selectAdapter` is refilled
 * from it after each change. OK builds the result from those ids in the background and finishes.
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.branoro.adapter.DeptChooseHorizontalAdapter;
import com.branoro.adapter.OrganizationAdapter;
import com.branoro.adapter.OrganizationTitleAdapterHolder;
import com.branoro.adapter.OrganizationTitleIndexAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_dept_chooser)
@OptionsMenu(R.menu.dept_chooser)
public class DeptChooserActivity extends MdBaseActivity {

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(com.branoro.core.R.id.listView)
    ListView listView;

    @ViewById(R.id.selected)
    RecyclerView selectedView;

    @ViewById(com.branoro.core.R.id.container)
    View container;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    /**
     * Choose mode: group checkboxes are shown and tapping a row drills down instead of opening a
     * contact card.
     */
    @Extra("isChoonse")
    boolean isChoonse;

    @Extra("isSingle")
    boolean isSingle;

    /**
     * Group ids ticked before launch; replaced by an empty list when absent so the adapter always
     * has a list to add to.
     */
    @Extra("gids")
    ArrayList<String> gids;

    /**
     * Only set to true by the OK button, and sent back as EXTRA_CHOOSE_RESULT.
     */
    boolean mResult;

    @ViewById(R.id.title_list_view)
    ListView titleListView;

    @Bean
    OrganizationTitleAdapterHolder titleAdapter;

    @Bean
    OrganizationTitleIndexAdapter indexTitleAdapter;

    @Bean
    OrganizationAdapter adapter;

    @Bean
    DeptChooseHorizontalAdapter selectAdapter;


    /**
     * Breadcrumb path from the root to the shown node; index 0 is the first node set, the last
     * index is the current node.
     */
    List<RyOrganizationNode> listDatas;


    RyOrganizationNode curNode;


    @SystemService
    LayoutInflater inflater;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ApplicationBean applicationBean;



    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.add));
        listDatas = new ArrayList<>();

        if (gids == null) gids = new ArrayList<>();

        adapter.setGids(gids);
        adapter.setSingle(isSingle);
        adapter.setShowGroupCheckBox(isChoonse);
        // Fires when a row's checkbox changes, so the selected strip follows each tick.
        adapter.setOnRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSelected();
            }
        });
        selectAdapter.setData(adapter.getGids());

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(titleAdapter);

        LinearLayoutManager manager2 = new LinearLayoutManager(this);
        manager2.setOrientation(LinearLayoutManager.HORIZONTAL);

        selectedView.setLayoutManager(manager2);
        selectedView.setHasFixedSize(true);
        selectedView.setAdapter(selectAdapter);

        selectAdapter.setOnItemClickListener(new DeptChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a chip in the selected strip unticks that group in the main list and
                // rebuilds the strip.
                String gid = selectAdapter.getDatas().get(position);
                if (gid != null) {
                    adapter.getGids().remove(gid);
                    adapter.notifyDataSetChanged();
                    refreshSelected();
                }
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In choose mode a department opens only if it has sub-departments, so a leaf
                // department is just ticked; otherwise the node's vCard opens.
                RyOrganizationNode node = (RyOrganizationNode) parent.getAdapter().getItem(position);
                if(isChoonse){
                    if(hasChildDept(node)){
                        setNode(node);
                    }
                } else {
                    startActivity(ConnectIntentBuilder.buildVCard(node.getJid()));
                }
            }
        });
        // Image loading pauses during any scroll and resumes only when the list is idle, keeping
        // flings smooth.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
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

        // While the tree is updating no node is set; the organization-changed handler at the end
        // loads the root once the update lands.
        if (organization.isUpdating()) {
            showLoading();
        } else {
            setNode(organization.getRoot());
        }

        // The drop-down path overlay closes when its background is tapped.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * REUSE runs the body at once when already on the UI thread, and posts it otherwise. After a
     * refresh the strip scrolls to its last chip.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        selectAdapter.setData(adapter.getGids());
        selectAdapter.notifyDataSetChanged();
        if (selectAdapter.getItemCount() > 0)
            selectedView.smoothScrollToPosition(selectAdapter.getItemCount() - 1);
    }

    /**
     * True only if a direct child of the node is a group; a null node gives false.
     */
    private boolean hasChildDept(RyOrganizationNode node){
        boolean flag = false;
        if(node != null){
            List<RyOrganizationNode> temp = node.getChildren(true);
            for (RyOrganizationNode item : temp) {
                if (item.getType() == RyOrganizationNode.NodeType.group){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Back step: drops the current node from the path and shows its parent, which setNode will not
     * add again. Returns false at the root or before any node is set, so the caller can handle the
     * back press itself.
     */
    public boolean preOrgan(){
        if (curNode != null && curNode.getParent() != null) {
            listDatas.remove(curNode);
            setNode(curNode.getParent());
            return true;
        }
        return false;
    }

    @Click(R.id.tv_contact_search)
    void clickSearch(){
        container.setVisibility(View.GONE);
        ContactSearchActivity_
                .intent(this)
                .searchType("org").start();
    }

    @Click(R.id.ll_title)
    void clickPullDown(){
        changePullDownStatus();
    }

    /**
     * Unticks every group, then refreshes both the list checkboxes and the strip.
     */
    @OptionsItem(R.id.dept_clear)
    void clickClear(){
        adapter.getGids().clear();
        adapter.notifyDataSetChanged();
        refreshSelected();
    }

    @Click(R.id.btn_ok)
    void clickOk(){
        mResult = true;
        getDeptList();
    }

    /**
     * Each selected id that resolves to a group node becomes an object with orgId and orgName; ids
     * that don't resolve are skipped. For example, ids "a" and "b" where only "a" resolves give a
     * JSON array with one object.
     */
    @Background
    void getDeptList() {
        showLoading(false);

        List<Map> list = new ArrayList<>();
        for (String id : adapter.getGids()) {
            RyOrganizationNode node = organization.getGroupNodeByGroupId(id);
            if (node != null) {
                Map<String, String> map = new HashMap<>();
                map.put("orgId", node.getGroupId());
                map.put("orgName", node.getName());
                list.add(map);
            }
        }

        hideLoading();

        String gson = new Gson().toJson(list);

        Intent intent = new Intent();
        intent.putExtra("EXTRA_CHOOSE_RESULT", mResult);
        if (!TextUtils.isEmpty(gson)) intent.putExtra("EXTRA_CHOOSE_USER", gson);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void changePullDownStatus(){
        container.setVisibility(container.getVisibility() == View.GONE ? View.VISIBLE:View.GONE);
    }

    /**
     * A null node is ignored. The node is appended to the path only if it isn't already there, so
     * returning to an ancestor through preOrgan leaves no duplicates. Both title views get the
     * same click handling, jumping to that breadcrumb index; the index list also closes the
     * overlay.
     */
    void setNode(RyOrganizationNode node) {
        if (node != null) {
            curNode = node;
            if (!listDatas.contains(node))
                listDatas.add(node);

            titleAdapter.setOnItemClickListener(new OrganizationTitleAdapterHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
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
            showLoading();
            setOrganizationAdapter(node);
        }
    }

    /**
     * Cuts the path back to the tapped breadcrumb. With 4 entries and position 1, indexes 3 and 2
     * are removed, and node 1 becomes current and is reloaded. Position must be below the path
     * size.
     */
    void selectNode(int position) {
        for(int i = listDatas.size()-1;i > position;i--){
            listDatas.remove(i);
        }

        setTitleAdapter();
        RyOrganizationNode node = listDatas.get(position);
        if (node != null) {
            curNode = node;
            setOrganizationAdapter(node);
        }
    }

    /**
     * Keeps only the node's group children. The finally block always calls refreshView, so the
     * loading indicator is hidden even after an exception, and an empty list then shows the empty
     * layout.
     */
    @Background
    void setOrganizationAdapter(RyOrganizationNode node) {
        List<RyOrganizationNode> lists = new ArrayList<>();
        try {
            List<RyOrganizationNode> temp = node.getChildren(true);
            if (temp != null && !temp.isEmpty()) {
                for (RyOrganizationNode item : temp) {
                    if (item.getType() == RyOrganizationNode.NodeType.group){
                        lists.add(item);
                    }
                }
            }


            if (!lists.isEmpty()) {
                Collections.sort(lists, new Comparator<RyOrganizationNode>() {
                    @Override
                    public int compare(RyOrganizationNode lhs, RyOrganizationNode rhs) {
                        RyOrganizationNode.NodeType lType = lhs.getType();
                        RyOrganizationNode.NodeType rType = rhs.getType();
                        // Equal types compare as 0; different types order by descending enum
                        // order.
                        return lType == rType ? 0 : rhs.getType().compareTo(lhs.getType());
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

        // The empty view shows exactly when the new child list has no rows.
        if (adapter.getCount() <=0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
        hideLoading();
    }


    /**
     * Both the horizontal title bar and the index list show the whole path and scroll to its last
     * entry, the current node.
     */
    void setTitleAdapter() {
        titleAdapter.setData(listDatas);
        titleAdapter.notifyDataSetChanged();

        indexTitleAdapter.setData(listDatas);
        indexTitleAdapter.notifyDataSetChanged();

        recyclerView.scrollToPosition(listDatas.size() - 1);
        titleListView.smoothScrollToPosition(listDatas.size() - 1);
    }

    /**
     * Refreshes the list once if any shown node's jid matches the presence event; break stops
     * after the first match.
     */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        for (RyOrganizationNode item : adapter.getDatas()) {
            if (XMPPUtils.sameJid(item.getJid(), event.getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }

    /**
     * A changed organization restarts the path at the root, discarding the current breadcrumb.
     */
    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        listDatas.clear();
        setNode(organization.getRoot());
    }
}

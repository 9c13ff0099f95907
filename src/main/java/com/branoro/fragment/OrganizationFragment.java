/*
 * Shows an organization tree one level at a time, with a horizontal breadcrumb bar above the list.
 * listDatas holds the path from the root to the current node. setNode appends a node and
 * selectNode trims the path back to a tapped crumb. Both reload the list through
 * setOrganizationAdapter, which fetches and sorts children on a background thread and hands them
 * to refreshView on the UI thread. checkOrg runs on each resume, on pull-to-refresh and on
 * organization events: it redraws from the root, asks the organization whether a sync is needed,
 * and offers a dialog whose confirm button starts loadData. Tapping a member either returns its
 * JID as the activity result or opens its vCard.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMideaScrollView;
import com.branoro.ConnectApplication;
import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.OrganizationActivity;
import com.branoro.adapter.OrganizationAdapter;
import com.branoro.adapter.OrganizationTitleAdapterHolder;
import com.branoro.adapter.OrganizationTitleIndexAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.NetWorkUtil;
import com.branoro.widget.MideaListView;
import com.branoro.widget.MideaScrollView;
import com.veldevia.activity.VCardActivity_;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_organization)
public class OrganizationFragment extends MdBaseFragment {

    /**
     * List adapter holding the children of the current node.
     */
    @Bean
    OrganizationAdapter adapter;

    /**
     * Breadcrumb adapter attached to recyclerView by setNode.
     */
    @Bean
    OrganizationTitleAdapterHolder titleAdapter;

    /**
     * Used to redraw the list when a shown member's presence changes.
     */
    @Bean
    AdapterBean adapterBean;

    @SystemService
    LayoutInflater inflater;

    @AfterViews
    void afterViews() {
        // The path list is created here so it exists before onResume triggers checkOrg, which
        // fills it.
        listDatas = new ArrayList<>();

        // Only pulling from the top is allowed; a pull runs checkOrg through the listener set
        // below.
        pullToRefreshMideaScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshMideaScrollView.getLoadingLayoutProxy().setReleaseLabel(mContext.getString(R.string.pull_release));
        pullToRefreshMideaScrollView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getString(R.string.release_ing));
        pullToRefreshMideaScrollView.setPullToRefreshOverScrollEnabled(false);


        // The inner scroll view reports scroll start and stop, which pause and resume image
        // loading.
        mideaScrollView = pullToRefreshMideaScrollView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RyOrganizationNode node = (RyOrganizationNode) parent.getAdapter().getItem(position);
                // A group drills down: the spinner is shown, the node is appended to the path, and
                // its children are loaded; refreshView hides the spinner once they arrive.
                if (node != null && node.getType() == RyOrganizationNode.NodeType.group) {
                    showLoading(true);
                    curNode = node;
                    setNode(node);
                } else if (isLm) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("jid", node.getJid()));
                    getActivity().finish();
                } else {
                    // The vCard screen opens only when getVCard returns a card; otherwise the tap
                    // does nothing.
                    RyVCard vCard = vCardManager.getVCard(node.getJid());
                    if (vCard != null) {
                        // The CONNECT_OUT pack type opens VCardActivity_ directly; every other
                        // pack type uses the intent from ConnectIntentBuilder.
                        switch (application.getPackType()) {
                            case CONNECT_OUT:
                                VCardActivity_.intent(getActivity()).jid(node.getJid()).start();
                                break;
                            default:
                                getActivity().startActivity(ConnectIntentBuilder.buildVCard(node.getJid()));
                                break;
                        }
                    }
                }
            }
        });

        // Image loading is paused while the list is dragged or flung and resumed once it is idle.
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
        mideaScrollView.setOnScrollListener(new MideaScrollView.OnScrollListener() {
            @Override
            public void onScrollStart() {
                applicationBean.getImageLoader().pause();
            }

            @Override
            public void onScrollStopped() {
                applicationBean.getImageLoader().resume();
            }
        });

        pullToRefreshMideaScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MideaScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<MideaScrollView> refreshView) {
                checkOrg();
            }
        });

        // Horizontal layout for the breadcrumb bar; setHasFixedSize tells RecyclerView its own
        // size does not change with adapter content.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Set by checkOrg from organization.check() on a background thread. loadData reads it to
     * decide whether to update, and showSyncMenu reads it to set the activity's menu.
     */
    private boolean isNeedSyn = false;
    public boolean isNeedSyn(){
        return isNeedSyn;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks, and through refreshSyn this also resets the breadcrumb path to
        // the root.
        checkOrg();
    }

    /**
     * Resets the path to just the root; if the organization has no root yet, the current view is
     * left unchanged.
     */
    void showNode(){
        RyOrganizationNode root = organization.getRoot();
        if (root != null) {
            listDatas.clear();
            setNode(root);
        }
    }

    /**
     * Steps one level up. For path [root, A, B] with B current, B is removed and A becomes
     * current. Returns false at the root or before any node is shown, so the caller can handle
     * back itself.
     */
    public boolean preOrgan() {
        boolean result = false;
        if (curNode != null && curNode.getParent() != null) {
            listDatas.remove(curNode);
            setNode(curNode.getParent());
            result = true;
        }
        return result;
    }

    @Click(R.id.search_newgroup_text_panel)
    void clickSearch(){
        // Opens contact search restricted to the "org" type; the voice button below does the same
        // with auto-speak mode on.
        ContactSearchActivity_.intent(this).searchType("org").start();
    }

    @Click(R.id.mc_org_voice)
    void clickSearchSpeak(){
        ContactSearchActivity_.intent(this).isAutoSpeakMode(true).searchType("org").start();
    }

    //region orgnaization view
    @ViewById
    PullToRefreshMideaScrollView pullToRefreshMideaScrollView;

    MideaScrollView mideaScrollView;

    @ViewById
    MideaListView listView;

    @ViewById
    ProgressBar progressBar;

    RyOrganizationNode curNode;

    /**
     * Index 0 is the root and the last element is the current node; breadcrumb positions passed to
     * selectNode index into this list.
     */
    List<RyOrganizationNode> listDatas;

    /**
     * refreshSyn is posted to the UI thread, because this method runs in the background. It ends
     * the pull animation and redraws from the root while check() runs here. Exceptions are only
     * logged, and the sync menu is updated in the finally block either way.
     */
    @Background
    void checkOrg() {
        try {
            refreshSyn();
            isNeedSyn = organization.check();
            if (isNeedSyn) {
                showDialog();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            showSyncMenu();
        }
    }

    /**
     * REUSE runs the method directly when the caller is already on the UI thread and posts it
     * otherwise. The cast requires an OrganizationActivity host; any exception, including a failed
     * cast, is caught and logged.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSyncMenu(){
        try{
            Activity activity = getActivity();
            if(activity!=null&&!activity.isFinishing()){
                ((OrganizationActivity)activity).showSyncMenu(isNeedSyn());
            }
        }catch(Exception e){
            FxLog.e(e.getMessage());
        }
    }

    /**
     * The message starts with the update heading, drawn at 17dp in black. A wifi or mobile note
     * follows at 14dp. Confirming starts loadData, Cancel just dismisses, and cancelable(false)
     * blocks dismissal by back or an outside tap.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showDialog() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mc_org_update_msg);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(17, true), 0, mc_org_update_msg.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(0xFF000000), 0, mc_org_update_msg.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // network type 4 is reported for wifi
        if (NetWorkUtil.getNetWorkType(getActivity()) == NetWorkUtil.NETWORK_WIFI) {
            spannableStringBuilder.append(mc_org_update_wifi_msg);
        } else {
            spannableStringBuilder.append(mc_org_update_mobile_msg);
        }
        // The 14dp span starts where the heading ends, so it covers only the appended network
        // note.
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(14, true), mc_org_update_msg.length(),
                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        new MaterialDialog.Builder(getActivity()).title(null).content(spannableStringBuilder).positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        loadData();
                    }
                }).cancelable(false).negativeText(com.branoro.style.R.string.cancel).show();
    }

    /**
     * Updates only when no update is already running and a sync is still needed; otherwise it
     * shows the "is updating" toast. update(true) runs on this background thread. Afterwards the
     * sync menu is refreshed and the spinner hidden, whether or not the update threw.
     */
    @Background
    void loadData() {
        try {
            if (!organization.isUpdating() && isNeedSyn) {
                showLoading(true);
                organization.update(true);
            } else {
                applicationBean.showToast(R.string.mc_org_is_update);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            showSyncMenu();
            hideLoading();
        }

    }

    /**
     * A null node is ignored. Otherwise the node becomes current and is appended to the path
     * unless the path already contains it (checked with equals). The breadcrumb adapter is
     * re-attached with a listener that routes crumb taps to selectNode, and the node's children
     * are loaded in the background.
     */
    void setNode(RyOrganizationNode node) {
        if (node != null) {
            curNode = node;
            if (!listDatas.contains(node))
                listDatas.add(node);

            recyclerView.setAdapter(titleAdapter);
            titleAdapter.setOnItemClickListener(new OrganizationTitleAdapterHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    selectNode(position);
                }
            });
            setTitleAdapter();

            setOrganizationAdapter(node);
        }
    }

    void selectNode(int position) {
        // Removes from the end backwards so indexes do not shift. For path [root, A, B, C] and
        // position 1, indexes 3 and 2 go, leaving [root, A], and A's children are loaded. A
        // position past the end trims nothing and loads nothing.
        for (int i = listDatas.size() - 1; i > position; i--) {
            listDatas.remove(i);
        }
        setTitleAdapter();
        if (listDatas.size() > 0 && position < listDatas.size()) {
            RyOrganizationNode node = listDatas.get(position);
            if (node != null) {
                curNode = node;
                setOrganizationAdapter(node);
            }
        }
    }

    /**
     * The comparator returns 0 for equal types and otherwise reverses NodeType's enum order, so
     * later-declared types come first. Because Collections.sort is stable, nodes of the same type
     * keep the order returned by getChildren. refreshView runs in finally, so the spinner and pull
     * animation end even when fetching fails, with null data if getChildren threw.
     */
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
        pullToRefreshMideaScrollView.onRefreshComplete();
        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSyn() {
        pullToRefreshMideaScrollView.onRefreshComplete();
        showNode();
    }

    //endregion

    //region title view
    @ViewById
    RecyclerView recyclerView;

    /**
     * Injected from the string resources with the same names; showDialog combines them into the
     * update prompt.
     */
    @StringRes
    String mc_org_update_msg;
    @StringRes
    String mc_org_update_wifi_msg;
    @StringRes
    String mc_org_update_mobile_msg;

    /**
     * Kept in step with titleAdapter by setTitleAdapter, receiving the same path list.
     */
    @Bean(OrganizationTitleIndexAdapter.class)
    OrganizationTitleIndexAdapter indexTitleAdapter;

    void setTitleAdapter() {
        titleAdapter.setData(listDatas);
        titleAdapter.notifyDataSetChanged();

        indexTitleAdapter.setData(listDatas);
        indexTitleAdapter.notifyDataSetChanged();
        // Scrolls to the last crumb so the current node stays visible in the bar.
        recyclerView.scrollToPosition(listDatas.size() - 1);
    }
    //endregion

    //region event
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // The list is redrawn only when the presence event's JID matches one of the shown
        // children; the loop stops at the first match.
        for(RyOrganizationNode item:adapter.getDatas()){
            if(XMPPUtils.sameJid(item.getJid(),event.getJid(),false)){
                adapterBean.refreshView(adapter,true);
                break;
            }
        }
    }

    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationChanged event) {
        // showNode redraws from the root here, and checkOrg does so again through refreshSyn
        // before re-checking for further updates.
        showNode();

        checkOrg();

        applicationBean.showToast(com.branoro.core.R.string.tips_syn_success);
    }

    public void onEventMainThread(RyOrganization.RyEventXMPPOrganizationNewVersion event) {
        // A new organization version triggers a re-check, which may show the update dialog.
        checkOrg();
    }

    @Bean
    ConnectApplicationBean applicationBean;
    //endregion

    @App
    ConnectApplication application;
    /**
     * When true, tapping a member returns its JID to the calling activity instead of opening the
     * vCard.
     */
    @FragmentArg
    boolean isLm;
}

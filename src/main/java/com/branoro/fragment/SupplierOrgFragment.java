/*
 * Browses a locally stored supplier organization tree one level at a time. orgParent names the
 * current organization. setOrganizationAdapter loads its users and child organizations, plus a
 * breadcrumb of its ancestors, on a serial background thread. refreshView then shows both on the
 * UI thread, the breadcrumb in a horizontal RecyclerView inside the search-bar header. Tapping a
 * child or breadcrumb entry changes orgParent and reloads. preOrgan moves up one level or finishes
 * the activity at the root, and a SupplierOrgEvent reruns init.
 */
package com.branoro.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.SupplierUserActivity_;
import com.branoro.adapter.SupplierOrgAdapter;
import com.branoro.adapter.SupplierOrgTitleAdapterHolder;
import com.branoro.adapter.SupplierOrgTitleIndexAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.SearchBarBean;
import com.branoro.bean.SupplierBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.SupplierOrgDao;
import com.branoro.database.SupplierUserDao;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_supplier_org)
public class SupplierOrgFragment extends MdBaseFragment {
    /**
     * Parent id of the root organization; used both to find the root and to end the breadcrumb
     * walk.
     */
    private static final String DEFAULE_PARENT = "0";
    @ViewById
    PullToRefreshListView pullToRefreshListView;
    @Bean
    SupplierOrgDao supplierOrgDao;
    @SystemService
    LayoutInflater inflater;
    @Bean
    SearchBarBean searchBarBean;
    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    SupplierUserDao supplierUserDao;
    @Bean
    AdapterBean adapterBean;
    @Bean
    SupplierBean supplierBean;
    /**
     * Shows a mixed list: the current organization's users first, then its child organizations.
     */
    @Bean
    SupplierOrgAdapter adapter;
    @App
    ConnectApplication application;
    /**
     * 供应商列表View
     */
    ListView listView;
    /**
     * 层级列表View
     */
    RecyclerView recyclerView;
    /**
     * 供应商数据
     */
    List<Object> dataList;
    /**
     * 层级标题数据
     */
    volatile List<Object> titleList;
    /**
     * Breadcrumb being built by the current background load; published to titleList when done.
     */
    List<Object> titleBuffer = new ArrayList<>();
    /**
     * 当前选中的部门Id
     */
    String orgParent;

    /**
     * 供应商根部门
     */
    SupplierOrgInfo rootInfo;

    /**
     * Breadcrumb adapter for the header RecyclerView; its click handler lets the user jump to an
     * ancestor.
     */
    @Bean
    SupplierOrgTitleAdapterHolder titleAdapter;


    /**
     * Receives the same breadcrumb list as titleAdapter each time it is rebuilt.
     */
    @Bean
    SupplierOrgTitleIndexAdapter indexTitleAdapter;

    /**
     * titleList is set before any load can read it. The breadcrumb RecyclerView is found inside
     * the search-bar header, which is added before the adapter is set.
     */
    @AfterViews
    void afterViews() {
        titleList = new ArrayList<>();
        View header = searchBarBean.createSupplierSearchBar();
        recyclerView = (RecyclerView) header.findViewById(R.id.recyclerView);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(mContext.getString(R.string.pull_release));
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getString(R.string.release_ing));
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        listView = pullToRefreshListView.getRefreshableView();
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter here is the header-aware wrapper, so the position includes the
                // header row, and the header itself yields null and is skipped.
                Object item = adapterView.getAdapter().getItem(position);
                if (item != null) {
                    if (item instanceof SupplierOrgInfo) {
                        // Tapping a child organization makes it the current level and reloads;
                        // tapping a user opens that user's details.
                        showLoading(true);
                        orgParent = ((SupplierOrgInfo) item).getOrg_id();
                        setOrganizationAdapter();
                    } else if (item instanceof SupplierUserInfo) {
                        SupplierUserActivity_.intent(mActivity).userInfo((SupplierUserInfo) item).start();
                    }
                }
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

        // A pull reloads the current level, and the indicator is closed after a one-second delay.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                setOrganizationAdapter();
                onRefreshComplete();

            }
        });


        // Horizontal layout so the breadcrumb reads from root to the current organization.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(titleAdapter);

        // The loading indicator stays up until refreshView hides it at the end of a load.
        showLoading(false);
        init();
    }

    /**
     * The root is looked up only while rootInfo is null, so later calls just reload the current
     * level. A missing root throws at getOrg_id; the error is logged and the finally block
     * schedules delayCloseLoading.
     */
    private void init() {
        try {
            if (rootInfo == null) {
                rootInfo = supplierOrgDao.queryRoot(DEFAULE_PARENT);
                orgParent = rootInfo.getOrg_id();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if (rootInfo != null) {
                setOrganizationAdapter();
            }else {
                delayCloseLoading();
            }
        }
    }

    /**
     * Runs 15 seconds later and calls setOrganizationAdapter with orgParent unchanged; its
     * refreshView then hides the loading indicator.
     */
    @UiThread(delay = 15 * 1000, propagation = UiThread.Propagation.REUSE)
    void delayCloseLoading() {
        setOrganizationAdapter();
    }

    @UiThread(delay = 1 * 1000, propagation = UiThread.Propagation.REUSE)
    void onRefreshComplete() {
        pullToRefreshListView.onRefreshComplete();
    }

    /**
     * Public entry for going back one level. At the root, or if no root was found, it finishes the
     * activity. Otherwise queryParent fetches the record for orgParent, as in
     * setOrganizationAdapter, and its parent id becomes the new level.
     */
    public void preOrgan() {
        if (rootInfo != null) {
            if (TextUtils.equals(orgParent, rootInfo.getOrg_id())) {
                mActivity.finish();
            } else {
                try {
                    showLoading(false);
                    SupplierOrgInfo info = supplierOrgDao.queryParent(orgParent);
                    if (info != null) {
                        orgParent = info.getParent();
                        setOrganizationAdapter();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mActivity.finish();
        }

    }


    /**
     * Shows a tips dialog with OK and Cancel buttons and keeps it in mDialog.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void clickSynchronous() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(com.branoro.core.R.string.tips_dialog);
        b.setMessage(com.branoro.core.R.string.tips_org_syn);
        b.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setNegativeButton(com.branoro.style.R.string.cancel, null);
        mDialog = b.create();
        mDialog.show();
    }

    /**
     * Tasks sharing the "supplierOrg" serial run one at a time in call order, so rapid taps load
     * one after another and the last result is shown last. dataList is replaced on each run. The
     * finally block always publishes titleBuffer and calls refreshView, so loading is hidden even
     * after a failure. Example: an organization with two users and three children gives [user1,
     * user2, org1, org2, org3].
     */
    @Background(serial = "supplierOrg")
    void setOrganizationAdapter() {
        dataList = new ArrayList<>();
        try {
            SupplierOrgInfo info = supplierOrgDao.queryParent(orgParent);
            if (info != null) {
                List<SupplierUserInfo> userInfos = info.getUsersList();
                if (userInfos != null && !userInfos.isEmpty()) {
                    dataList.addAll(userInfos);
                }
            }
            List<SupplierOrgInfo> list = supplierOrgDao.query(orgParent);
            for (SupplierOrgInfo supplierOrgInfo : list) {
                dataList.add(supplierOrgInfo);
            }
            getTitleViewData();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            titleList = titleBuffer;
            refreshView(dataList);
        }
    }

    /**
     * At the root level the breadcrumb is just the first data item; with no data, get(0) throws,
     * the caller logs it, and titleBuffer stays empty. Otherwise the ancestors are gathered in one
     * DAO batch and reversed. For a chain C under B under A, the walk collects [C, B, A], which
     * becomes [A, B, C].
     */
    private void getTitleViewData() throws Exception {
        titleBuffer = new ArrayList<>();
        if (TextUtils.equals(orgParent, DEFAULE_PARENT)) {
            titleBuffer.add(dataList.get(0));
        } else {
            supplierOrgDao.getDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getTitleSupplierOrgInfo(orgParent);
                    Collections.reverse(titleBuffer);
                    return null;
                }
            });


        }
    }


    /**
     * Adds the record for orgId, then recurses on its parent id. The walk ends when a lookup
     * returns null or after the record for DEFAULE_PARENT has been added.
     */
    private void getTitleSupplierOrgInfo(String orgId) throws SQLException {
        SupplierOrgInfo info = supplierOrgDao.queryParent(orgId);
        if (info != null) {
            titleBuffer.add(info);
            if (!TextUtils.equals(orgId, DEFAULE_PARENT)) {
                getTitleSupplierOrgInfo(info.getParent());
            }
        }
    }

    /**
     * Posted to the UI thread from the background load. It stops the pull indicator, hides
     * loading, then rebuilds the breadcrumb.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<Object> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        hideLoading();
        setTitleAdapter();
    }


    /**
     * The local copy ties the click handler to the list being shown, even if a later load replaces
     * titleList. Scrolling to the last entry keeps the current organization visible.
     */
    void setTitleAdapter() {
        final List<Object> titles = titleList;
        titleAdapter.setData(titles);
        titleAdapter.notifyDataSetChanged();
        titleAdapter.setOnItemClickListener(new SupplierOrgTitleAdapterHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Object item = titles.get(position);
                if (item != null && item instanceof SupplierOrgInfo) {
                    showLoading(true);
                    orgParent = ((SupplierOrgInfo) item).getOrg_id();
                    setOrganizationAdapter();
                }
            }
        });
        indexTitleAdapter.setData(titles);
        indexTitleAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(titles.size() - 1);
    }

    /**
     * Called on the main thread for a supplier org event. It reruns init, which looks up the root
     * only if none is known yet, then reloads the current level.
     */
    public void onEventMainThread(MdEvent.SupplierOrgEvent event) {
        init();
    }


}

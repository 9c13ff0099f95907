/*
 * Lets the user walk a supplier organisation tree stored in local DAOs, tick users by jid and pass
 * the chosen jids on. afterViews wires up the row list, the breadcrumb bar and the selected-jid
 * strip, and init finds the root and starts the first load. Each level change sets orgParent and
 * calls setOrganizationAdapter. That method builds the rows and a breadcrumb on a serial
 * background thread and hands both to refreshView on the UI thread. choosedDataList is the shared
 * selection: row clicks and strip clicks toggle it, refreshView passes it to the row adapter, and
 * clickOk turns it into the result.
 */
package com.branoro.groupassistant.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.adapter.ContactChooseHorizontalAdapter;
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
import com.branoro.event.ConnectEvent;
import com.branoro.groupassistant.fragment.SupplierSearchFragment;
import com.branoro.groupassistant.fragment.SupplierSearchFragment_;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 选择---中转
 *
 */
@EActivity(R.layout.activity_supplier_choose)
public class SupplierOrgChooseActivity extends MdBaseActivity {

    /**
     * Parent id passed to queryRoot to find the top organisation. It is also the id where the
     * breadcrumb walk stops, and the level at which getTitleViewData uses the first row as the
     * whole breadcrumb.
     */
    private static final String DEFAULE_PARENT = "0";


    @Bean
    AdapterBean adapterBean;

    @ViewById
    PullToRefreshListView pullToRefreshListView;

    @Extra
    boolean isFromHistory;

    @App
    ConnectApplication application;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    SupplierOrgDao supplierOrgDao;

    @Bean
    SupplierUserDao supplierUserDao;


    @SystemService
    LayoutInflater inflater;

    @Bean
    SupplierOrgAdapter adapter;
    @Bean
    SupplierBean supplierBean;

    @SystemService
    LayoutInflater layoutInflater;

    @StringRes(R.string.group_assistant_choose_reveiver)
    String group_assistant_choose_reveiver;

    /**
     * Jids chosen so far, in the order they were ticked. A jid appears at most once because
     * addOrRemoveJid toggles rather than appends. It is created in afterViews, so it is null
     * before the views are bound.
     */
    public List<String> choosedDataList;

    /**
     * Org id of the level being shown. The background load reads it, so it must be set before
     * setOrganizationAdapter is called.
     */
    String orgParent;

    /**
     * Top organisation, queried once by init and then kept. When orgParent equals its id, preOrgan
     * finishes the screen instead of climbing.
     */
    SupplierOrgInfo rootInfo;

    @ViewById
    FrameLayout container;
    private SupplierSearchFragment currentFragment;
    List<Object> dataList;
    ListView listView;
    RecyclerView recyclerView;
    @Bean
    SupplierOrgTitleIndexAdapter indexTitleAdapter;
    @Bean
    SupplierOrgTitleAdapterHolder titleAdapter;
    /**
     * Breadcrumb shown by setTitleAdapter. The background thread replaces it wholesale from
     * titleBuffer, hence volatile, so the UI thread sees the new list.
     */
    volatile List<Object> titleList;
    /**
     * Breadcrumb being built by the current background load; published to titleList when done.
     */
    List<Object> titleBuffer = new ArrayList<>();

    @ViewById
    RecyclerView selected;
    @Bean
    ContactChooseHorizontalAdapter choosedAdapter;
    @Bean
    SearchBarBean searchBarBean;
    /**
     * True while the search fragment covers the list; onBackPressed uses it to close the search
     * before leaving the screen.
     */
    private boolean isFragmentShow = false;

    @AfterViews
    void afterViews() {
        choosedDataList = new ArrayList<>();
        getCustomActionBar().setTitle(group_assistant_choose_reveiver);
        adapter.setShowCheckBox(true);
        titleList = new ArrayList<>();
        // The header holds the search bar and the breadcrumb RecyclerView. It must be inflated
        // before addHeaderView and before recyclerView is configured below.
        View header = createSupplierSearchBar();
        recyclerView = (RecyclerView) header.findViewById(R.id.recyclerView);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.pull_release));
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.release_ing));
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        listView =pullToRefreshListView.getRefreshableView();
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a header is added, the ListView wraps our adapter and returns null for the
                // header row, so the null check ignores header clicks. An org row drills into that
                // org; a user row toggles its selection.
                Object info = parent.getAdapter().getItem(position);
                if(info!=null){
                    if(info instanceof SupplierOrgInfo){
                        showLoading(true);
                        orgParent = ((SupplierOrgInfo)info).getOrg_id();
                        setOrganizationAdapter();
                    }else if(info instanceof SupplierUserInfo){
                        SupplierUserInfo node = (SupplierUserInfo) info;
                        onSelect(node,view);
                    }
                }
            }
        });
        // Pauses image loading while the list moves and resumes it once scrolling stops, so images
        // load only for rows at rest.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == SCROLL_STATE_IDLE){
                    applicationBean.getImageLoader().resume();
                }else{
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Pull-to-refresh reloads only the current level. refreshView also closes the spinner, and
        // onRefreshComplete closes it one second later in any case.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                setOrganizationAdapter();
                onRefreshComplete();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected.setLayoutManager(linearLayoutManager);
        selected.setHasFixedSize(true);
        selected.setAdapter(choosedAdapter);
        choosedAdapter.setOnItemClickListener(new ContactChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Tapping a chip in the selected strip removes that jid. refreshSelected then
                // redraws both the strip and the row list, so the matching row reflects the
                // removal.
                String item = choosedAdapter.getDatas().get(position);
                if (item!=null){
                    choosedDataList.remove(item);
                    refreshSelected();
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(titleAdapter);
        showLoading(false);
        // Runs last so the first load finds every adapter and view already attached.
        init();
    }

    public View createSupplierSearchBar(){
        View view = layoutInflater.inflate(R.layout.view_common_supplier_org_header, null);
        view.findViewById(com.branoro.core.R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchFragment(false);
            }
        });
        view.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchFragment(true);
            }
        });
        return view;

    }


    public void showSearchFragment(boolean isAutoSpeakMode) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each call replaces whatever the container held with a new fragment instance.
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        currentFragment = SupplierSearchFragment_.builder().isAutoSpeakMode(false).build();
        ft.replace(com.branoro.core.R.id.container, currentFragment);
        ft.commitAllowingStateLoss();
        listView.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        isFragmentShow = true;
    }
    public void hideSearchFragment() {
        // Needs currentFragment from an earlier showSearchFragment; onBackPressed calls this only
        // while isFragmentShow is true.
        currentFragment.hideSoft();
        container.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        isFragmentShow = false;
    }

    /**
     * Queries the root only on the first call; later calls, such as from onEventMainThread, reload
     * the current orgParent. If queryRoot returns null, getOrg_id throws and the error is logged.
     * With rootInfo still null, delayCloseLoading then runs a load after fifteen seconds with
     * orgParent unset.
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
            } else {
                delayCloseLoading();
            }
        }
    }


    /**
     * The row's checkbox is toggled directly on the clicked view so it changes at once, and the
     * jid list is toggled to match. Both must flip together or the row and the strip disagree.
     */
    public void onSelect(SupplierUserInfo node, View view) {
        CheckBox check = (CheckBox) (view.findViewById(com.branoro.core.R.id.checkbox));
        check.toggle();
        String jid = node.getJid();
        addOrRemoveJid(jid);
        refreshSelected();
    }


    /**
     * REUSE runs the body at once when already on the UI thread and posts it otherwise. The strip
     * scrolls to its last chip, which is the most recently added jid.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        choosedAdapter.setData(choosedDataList);
        choosedAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        if (choosedAdapter.getItemCount() > 0) {
            selected.smoothScrollToPosition(choosedAdapter.getItemCount() - 1);
        }
    }

    private void addOrRemoveJid(String jid) {
        if (choosedDataList.contains(jid)) {
            choosedDataList.remove(jid);
        } else {
            choosedDataList.add(jid);
        }
    }


    /**
     * Fallback when init finds no root. After fifteen seconds it runs a load, and that load's
     * refreshView hides the loading indicator.
     */
    @UiThread(delay = 15 * 1000, propagation = UiThread.Propagation.REUSE)
    void delayCloseLoading() {
        setOrganizationAdapter();
    }

    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void onRefreshComplete(){
        pullToRefreshListView.onRefreshComplete();
    }

    /**
     * Steps one level up. getParent on the record that queryParent returns for orgParent gives the
     * level above, which is then loaded. At the root, or with no root known, the screen finishes.
     * A null record or an SQL error leaves the level unchanged.
     */
    public void preOrgan() {
        if (rootInfo != null) {
            if(TextUtils.equals(orgParent,rootInfo.getOrg_id())){
                finish();
            }else{
                try {
                    showLoading(false);
                    SupplierOrgInfo info  =  supplierOrgDao.queryParent(orgParent);
                    if(info!=null){
                        orgParent = info.getParent();
                        setOrganizationAdapter();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Shows a confirmation dialog. The positive callback has an empty body, so either button only
     * dismisses it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void clickSynchronous() {
        new MaterialDialog.Builder(this).title(com.branoro.core.R.string.tips_dialog)
                .content(com.branoro.core.R.string.tips_org_syn).positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                    }
                })
                .negativeText(com.branoro.style.R.string.cancel).show();
    }

    /**
     * Serial background execution runs loads one at a time in call order, so two quick taps cannot
     * interleave two builds of dataList and titleBuffer. Users of the record for orgParent come
     * first, then its child orgs. The finally block always publishes the breadcrumb and rows, so
     * the loading indicator is hidden even when a query throws. After an error the lists hold
     * whatever was built before it.
     */
    @Background(serial = "supplierOrgChoose")
    void setOrganizationAdapter() {
        dataList = new ArrayList<>();
        try {
            SupplierOrgInfo parentInfo =supplierOrgDao.queryParent(orgParent);
            if(parentInfo!=null){
                List<SupplierUserInfo> users = parentInfo.getUsersList();
                if(users!=null && !users.isEmpty()){
                    dataList.addAll(users);
                }
            }
            List<SupplierOrgInfo > list = supplierOrgDao.query(orgParent);
            for (SupplierOrgInfo  info:list){
                dataList.add(info);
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
     * At the DEFAULE_PARENT level the breadcrumb is just the first row. An empty row list throws
     * here; setOrganizationAdapter's catch logs it and the breadcrumb stays empty. At any other
     * level the upward walk runs inside one batch task and is then reversed so the top org comes
     * first.
     */
    private void  getTitleViewData() throws Exception {
        titleBuffer = new ArrayList<>();
        if (TextUtils.equals(orgParent, DEFAULE_PARENT)) {
            titleBuffer.add(dataList.get(0));
        }else{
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
     * Collects records from the given id upward, nearest first. It stops after the record for
     * DEFAULE_PARENT or at the first id with no record. For org C under B under A under
     * DEFAULE_PARENT, it adds C, B, A and then the DEFAULE_PARENT record if one exists. After the
     * reversal, the breadcrumb runs from the top down to C.
     */
    private void getTitleSupplierOrgInfo(String parent) throws SQLException {
        SupplierOrgInfo temp = supplierOrgDao.queryParent(parent);
        if(temp!=null){
            titleBuffer.add(temp);
            if(!TextUtils.equals(parent,DEFAULE_PARENT)){
                getTitleSupplierOrgInfo(temp.getParent());
            }
        }
    }

    /**
     * Runs on the UI thread after each load. The selection goes to the row adapter before its
     * data, so checkboxes on the new rows reflect jids chosen on other levels.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<Object> lists) {
        adapter.setJids(choosedDataList);
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        hideLoading();
        setTitleAdapter();
    }
    /**
     * Copies titleList into a local so each click handler indexes the exact list on screen, even
     * if a later load replaces titleList. Scrolling to the last chip keeps the current level in
     * view.
     */
    void setTitleAdapter(){
        final List<Object> titles = titleList;
        titleAdapter.setData(titles);
        titleAdapter.notifyDataSetChanged();
        titleAdapter.setOnItemClickListener(new SupplierOrgTitleAdapterHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Object info = titles.get(position);
                if(info!=null && info instanceof SupplierOrgInfo){
                    showLoading(true);
                    orgParent = ((SupplierOrgInfo)info).getOrg_id();
                    setOrganizationAdapter();
                }
            }
        });
        indexTitleAdapter.setData(titles);
        indexTitleAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(titles.size() - 1);
    }

    /**
     * An org data event reloads through init, which queries the root only if none is cached yet.
     */
    public void onEventMainThread(MdEvent.SupplierOrgEvent event) {
        init();
    }

    /**
     * Returns the choice as JSON of the form {"result":[{"jid":...,"name":...}]} under the extra
     * "data", and hands the receivers on to the composer. The cast holds because afterViews assigns
     * an ArrayList.
     */
    @Click(R.id.tv_ok)
    void clickOk() {
        if(choosedDataList!=null&&choosedDataList.size()>0){
            ArrayList<String> jids = (ArrayList<String>) choosedDataList;
            ArrayList<Map<String,String>> data = new ArrayList<>();
            for (String jid : jids){
                Map<String, String> map = new HashMap<>();
                map.put("jid", jid);
                map.put("name", property.getNickName(jid));
                data.add(map);
            }
            // The outer map gives the JSON its single "result" key. It holds one jid/name object
            // per chosen jid, in selection order.
            Map<String,ArrayList> map = new HashMap<>();
            map.put("result",data);
            Intent intent = new Intent();
            intent.putExtra("data",new Gson().toJson(map));
            setResult(RESULT_OK,intent);
            GroupMessageSendActivity_.intent(this).jids(jids).isFromHistory(isFromHistory).start();
            finish();
        }else{
            applicationBean.showToast("请选择联系人");
        }


    }


    /**
     * Back first closes an open search fragment; it leaves the screen only when no search is
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (isFragmentShow) {
            hideSearchFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any non-null group assistant event closes this screen.
     */
    public void onEvent(ConnectEvent.GroupAssistantEvent event){
        if(event!=null){
            finish();
        }
    }

}

/*
 * Lists app categories from the local database and, when one is tapped, replaces itself in the
 * hosting ModuleChooserActivity with a ModuleChooserFragment that gets the chosen category.
 * updateData queries in the background and posts the result to refreshView, which shows the empty
 * layout when there are no rows. Categories load once after the views are set up and again on each
 * RefreshModuleChangeEvent.
 */
package com.branoro.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.activity.ModuleChooserActivity;
import com.branoro.adapter.CategoryAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.CategoryDao;
import com.branoro.model.CategoryInfo;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 应用分类
 */
@EFragment(R.layout.view_common_listview)
public class CategoryChooseFragment extends  MdBaseChooserFragment {
    @ViewById(R.id.listView)
    ListView listView;
    @ViewById(R.id.empty_layout)
    View empty_layout;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    CategoryAdapter adapter;
    @Bean
    CategoryDao categoryDao;

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryInfo info = (CategoryInfo) parent.getAdapter().getItem(position);
                if (info != null) {
                    // The category goes in as a Serializable under "category"; the cast below
                    // needs the host activity to be ModuleChooserActivity.
                    MdBaseChooserFragment fragment = new ModuleChooserFragment_();
                    Bundle data = new Bundle();
                    data.putSerializable("category", info);
                    fragment.setArguments(data);
                    ((ModuleChooserActivity)getActivity()).changeFragment(fragment);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Images load only while the list is idle and are paused during scrolling and
                // flinging.
                if(scrollState== SCROLL_STATE_IDLE){
                    applicationBean.getImageLoader().resume();
                }else{
                    applicationBean.getImageLoader().pause();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        updateData();
    }

    @Background
    void updateData() {
        // refreshView is posted to the UI thread, so hideLoading below can run before the list is
        // actually rebound.
        showLoading();
        List<CategoryInfo> lists = null;
        try {
            lists = categoryDao.queryWithModule();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs even when the query fails, passing null to the adapter.
            refreshView(lists);
        }
        hideLoading();
    }

    @UiThread
    void refreshView(Collection<CategoryInfo>lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout appears only when the adapter reports zero rows, including after a
        // failed query.
        if(adapter.getCount()<=0){
            empty_layout.setVisibility(View.VISIBLE);
        }else{
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing here; data reloads only in afterViews and on module change events.
     */
    @Override
    public void refresh() {

    }

    /**
     * The category list is queried again each time the modules change.
     */
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        updateData();
    }
}

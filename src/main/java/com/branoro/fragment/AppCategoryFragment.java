/*
 * Shows the categories returned by categoryDao.queryWithModule in a linear list and opens a module
 * list for a tapped category. afterViews attaches the adapter and the click listener, then calls
 * updateData, which queries off the UI thread and hands the result to refreshView on the UI
 * thread. A RefreshModuleChangeEvent repeats that load.
 */
package com.branoro.fragment;

import android.view.View;

import com.branoro.adapter.CategoryAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.CategoryDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.CategoryInfo;
import com.branoro.widget.LinearListView;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 应用中心-全部应用
 */
@EFragment(R.layout.view_common_linear_listview)
public class AppCategoryFragment extends MdBaseFragment {

    @ViewById
    LinearListView listView;

    @Bean
    CategoryAdapter adapter;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    CategoryDao categoryDao;

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // Items come back as Object; a null item ends the tap without starting any
                // activity.
                CategoryInfo category = (CategoryInfo) parent.getAdapter().getItem(position);
                if (category != null) {
                    startActivity(ConnectIntentBuilder.buildModuleList(category));
                }
            }
        });
        updateData();
    }

    @Background
    void updateData() {
        List<CategoryInfo> list = null;
        try {
            list = categoryDao.queryWithModule();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Called from finally, so a failed query still refreshes the adapter, passing null in
            // that case.
            refreshView(list);
        }
    }

    @UiThread
    void refreshView(Collection<CategoryInfo> list) {
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        updateData();
    }
}

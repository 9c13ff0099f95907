/*
 * Lists the modules of one category, read from the database, and lets the user either return a
 * single module to the caller or tick several of them. After the views are bound, handleData runs
 * the query off the UI thread and passes the result to refreshView, which runs on the UI thread.
 * The selection and the mode live in the host ModuleChooserActivity. The private helpers forward
 * to it only when the host is that activity, and otherwise return null or false.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.activity.ModuleChooserActivity;
import com.branoro.adapter.ModuleChooserListAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.view_common_listview)
public class ModuleChooserFragment extends MdBaseChooserFragment {
    
    @FragmentArg("category")
    CategoryInfo mCategoryInfo;

    @ViewById(R.id.listView)
    ListView listView;

    @ViewById(R.id.empty_layout)
    View empty_layout;

    @Bean
    ModuleChooserListAdapter adapter;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    ModuleDao moduleDao;

    @AfterViews
    void afterViews() {
        // Without a category argument there is nothing to query, so the fragment pops itself
        // instead of loading.
        if (mCategoryInfo == null) {
            popBackStack();
            return;
        }

        // The adapter needs the mode and the ids chosen before it is attached, so that rows first
        // draw with the right checkbox state.
        adapter.setShowCheckBox(getIsChoonse());
        adapter.setWids(getOriginalWids());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleInfo item = (ModuleInfo) parent.getAdapter().getItem(position);

                if (item != null) {
                    String wid = item.getIdentifier();
                    if (getIsChoonse()) {
                        // Ids that were already chosen when the screen opened are locked, so a tap
                        // on them does nothing.
                        if (!getOriginalWids().contains(wid)) {

                            // The row's own checkbox is flipped first, and its new state then
                            // decides whether the id is added to the host's list or removed from
                            // it.
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

                            checkBox.toggle();

                            if (checkBox.isChecked()) {
                                addWid(wid);
                            } else {
                                removeWid(wid);
                            }
                        }

                    } else {
                        // In single-pick mode the tapped ModuleInfo goes back under "widgetInfo"
                        // with RESULT_OK, and the host activity closes.
                        Intent intent = new Intent();
                        intent.putExtra("widgetInfo", item);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses while the list is flung or dragged and resumes once it
                // settles, so that scrolling stays smooth.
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
        handleData();
    }

    @Background
    void handleData() {
        showLoading();
        // If the query throws, lists stays null, but the finally block still hands it to
        // refreshView so that the empty view can be updated.
        Collection<ModuleInfo> lists = null;
        try {
            lists = moduleDao.queryForCategory(mCategoryInfo.getId());
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        hideLoading();
    }

    /**
     * REUSE runs the body at once when the caller is already on the UI thread, and posts it there
     * otherwise, as it does when called from handleData.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<ModuleInfo> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // The empty layout shows exactly when the adapter reports no rows after the new data is
        // set.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {

    }

    private void addWid(String wid) {
        if (getActivity() instanceof ModuleChooserActivity) {
            ((ModuleChooserActivity) getActivity()).addWid(wid);
        }
    }

    private void removeWid(String wid) {
        if (getActivity() instanceof ModuleChooserActivity) {
            ((ModuleChooserActivity) getActivity()).removeWid(wid);
        }
    }

    private ArrayList<String> getWids() {
        if (getActivity() instanceof ModuleChooserActivity) {
            return ((ModuleChooserActivity) getActivity()).getWidList();
        }
        return null;
    }

    private List<String> getOriginalWids() {
        if (getActivity() instanceof ModuleChooserActivity) {
            return ((ModuleChooserActivity) getActivity()).getOriginalWids();
        }
        return null;

    }

    private boolean getIsChoonse() {
        if (getActivity() instanceof ModuleChooserActivity) {
            return ((ModuleChooserActivity) getActivity()).getIsChoonse();
        }
        return false;
    }
}

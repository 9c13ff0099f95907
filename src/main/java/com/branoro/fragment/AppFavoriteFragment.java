/*
 * Shows the favorited modules in a drag-sortable grid, opens or upgrades a tapped module, and
 * saves a new order after a drag. afterViews wires the grid listeners and calls handleData, which
 * loads favorites in sort order off the UI thread and passes them to refreshView. Edit state lives
 * in two places, the grid's drag edit mode and the adapter's edit flag, and curPostion links them
 * by tracking the dragged cell. Progress events set isUpdating, which blocks long-press editing
 * until a change or fail event clears it and reloads.
 */
package com.branoro.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.branoro.adapter.FavoriteAdapter;
import com.branoro.adapter.FavoriteGridAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.widget.dynamicgrid.DynamicMideaGridView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 应用中心-我的应用
 */
@EFragment(R.layout.fragment_app_favorite)
public class AppFavoriteFragment extends MdBaseFragment {
    @Bean
    AdapterBean adapterBean;

    @ViewById(R.id.dynamicGridView)
    DynamicMideaGridView gridView;

    @Bean
    FavoriteGridAdapter adapter;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    ModuleDao moduleDao;

    @Bean
    ModuleBean moduleBean;
    boolean isUpdating;

    @AfterViews
    void afterViews() {
        gridView.setWobbleInEditMode(false);
        //当拖动编辑模式结束时，显示当前选中项的编辑状态
        gridView.setOnEditModeChangeListener(new DynamicMideaGridView.OnEditModeChangeListener() {
            @Override
            public void onEditModeChanged(boolean sta) {
                // false means the grid has just left edit mode; the adapter then marks curPostion
                // as selected in edit state. Example: a drag from cell 2 to cell 4 sets curPostion
                // to 2, then 4, so cell 4 is shown selected.
                if (!sta) {
                    adapter.setIsEdit(true);
                    adapter.setSelected(curPostion);
                    adapter.notifyDataSetChanged();
                }

            }
        });
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while the adapter is in edit state only leaves that state and opens
                // nothing.
                if (cancelEdit()) {
                    return;
                }
                ModuleInfo info = (ModuleInfo) parent.getAdapter().getItem(position);
                if (info != null) {
                    if (info.isUpdatable()) {
                        // 有升级
                        moduleBean.upgrade(info);
                    } else {//进入web
                        startActivity(ConnectIntentBuilder.buildModuleWeb("main",info.getIdentifier()));
                    }
                } else {
                    // A position with no module opens the category screen instead.
                    startActivity(ConnectIntentBuilder.buildAppCategory());
                }

            }
        });

        //放开拖动的item后退出编辑模式，并保存排序
        gridView.setOnDropListener(new DynamicMideaGridView.OnDropListener() {
            @Override
            public void onActionDrop() {

                // Drops outside edit mode are ignored, so the order is only saved after a real
                // drag.
                if (gridView.isEditMode()) {
                    gridView.stopEditMode();
                    ((AppFragment) getParentFragment()).setPullToRefreshEnable(true);
                    moduleBean.sortFavorite(adapter.getItems());
                }

            }

        });

        gridView.setOnDragListener(new DynamicMideaGridView.OnDragListener() {

            @Override
            public void onDragStarted(int position) {

                curPostion = position;
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDragPositionsChanged(int oldPostion, int newPostion) {

                curPostion = newPostion;
            }

        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleInfo info = (ModuleInfo) parent.getAdapter().getItem(position);
                if (info != null) {
                    // While a module update is in progress, long presses do nothing; returning
                    // true still consumes them, so no click follows.
                    if (!isUpdating) {
                        gridView.startEditMode(position);
                        curPostion = position;
                        // Clears the adapter's edit flag as drag edit mode starts; the edit-mode
                        // listener sets it again once the drag ends.
                        cancelEdit();
                    }
                }
                return true;
            }
        });
        handleData();
    }

    @Background
    void handleData() {
        List<ModuleInfo> list = null;
        try {
            list = moduleDao.queryForFavoritedBySort();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // In finally, so a failed query still refreshes the grid, with null.
            refreshView(list);
        }
    }

    private int curPostion;

    /**
     * 取消编辑状态
     *
     * @return 取消前是否处于编辑状态
     */
    public boolean cancelEdit() {
        boolean wasEditing = false;
        if (adapter != null) {
            wasEditing = adapter.getIsEdit();
            if (wasEditing) {
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }
        }
        return wasEditing;
    }

    /**
     * REUSE runs the body directly when already on the UI thread instead of posting it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> modules) {
        adapter.set(modules);
        adapter.notifyDataSetChanged();
        //不能进入编辑状态
        cancelEdit();
    }

    /**
     * 更新未完成任务数 {@link TaskCountResult}
     * @param taskCount 任务数结果
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshTaskCount(TaskCountResult taskCount) {
        adapter.setTaskCountResult(taskCount);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        // Change and fail events both clear isUpdating and reload, so long-press editing returns
        // either way.
        isUpdating=false;
        handleData();
    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating=false;
        handleData();
    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (event.getModule() != null) {
            // Set before the view lookup, so editing is blocked even when no cell for the module
            // is visible.
            isUpdating=true;
            ModuleInfo moduleInfo = event.getModule();
            // Finds the cell whose tag matches the module identifier; without a match nothing is
            // drawn.
            View view = gridView.findViewWithTag(moduleInfo.getIdentifier());
            if (view != null) {
                FavoriteAdapter.ViewHolder holder = new FavoriteAdapter.ViewHolder(view);
                if (holder != null) {
                    // Types 1 and 5 show the bar at the event's progress, types 0 and 2 hide it
                    // and reset it to zero, and any other type leaves the bar unchanged.
                    if (moduleInfo.getModuleType() == 1 || moduleInfo.getModuleType() == 5) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.VISIBLE);
                            holder.progress_bar.setProgress(event.getProgress());
                        }
                    }else if(moduleInfo.getModuleType() == 2 || moduleInfo.getModuleType() == 0){
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.GONE);
                            holder.progress_bar.setProgress(0);
                        }
                    }
                }
            }
        }
    }


}

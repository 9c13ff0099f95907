/*
 * Shows the courses saved in the local course table as an expandable list, with one group per
 * course and its files as children, and starts downloads for the course passed in as an extra.
 * After the views are bound, initListData saves that course in the background and reloads all
 * courses from courseDao. refreshUI then fills the adapter on the UI thread and expands each
 * group. On that first load it also calls downCourse, which queues the missing files and registers
 * the connectivity receiver. An edit mode, toggled from the options menu, lets the user select
 * whole course groups and delete their rows and files.
 */
package com.veldevia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.veldevia.adapter.ExpandableListAdapter;
import com.veldevia.bean.DownloadBean;
import com.veldevia.database.CourseDao;
import com.veldevia.database.CourseEntityDao;
import com.veldevia.database.table.CourseEntityTable;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.CourseInfo;
import com.veldevia.tools.OutEvent;
import com.veldevia.type.DownloadStateType;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_out_download)
@OptionsMenu(R.menu.out_download)
public class DownLoadActivity extends MdBaseActivity {
    @Extra
    CourseInfo courseInfo;
    @App
    ConnectApplication application;
    @ViewById
    ExpandableListView listview;
    @ViewById
    RelativeLayout empty_layout;
    @ViewById
    LinearLayout edit_layout;
    @ViewById
    TextView check_tv;
    @ViewById
    TextView delete_tv;

    @StringRes
    String download;
    @StringRes
    String out_file_exits;

    @Bean
    DownloadBean downloadBean;
    @Bean
    ExpandableListAdapter listAdapter;
    /**
     * Starts at -1 and becomes 0 on the receiver's first delivery or after a switch to mobile. It
     * is 1 when neither wifi nor mobile is connected and 2 when wifi is connected. Only the -1
     * check ever reads it.
     */
    private int netState = -1;
    private boolean isEditMode = false;

    @Bean
    CourseDao courseDao;
    @Bean
    CourseEntityDao courseEntityDao;
    /**
     * Registered in downCourse. Its first delivery, whatever the network, only moves netState from
     * -1 to 0, so the state at registration never triggers a pause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo can return null for a network type the device lacks. The state then
            // stays null, and the mobile-switch and offline branches cannot match.
            NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
            NetworkInfo mobileInfo = mConnectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
            if (netState == -1) {
                // 连接网络
                netState = 0;
                return;
            } else if (wifi != null && mobile != null
                    && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED == mobile) {
                // 切换到移动网络
                try {
                    // Reached when both network infos exist, wifi is not connected and mobile is.
                    // The course table is read again so that the stored download states are
                    // current.
                    List<CourseInfo> courseInfos = courseDao.queryAll();
                    Gson gson = new Gson();
                    for (CourseInfo info : courseInfos) {
                        if (info == null) {
                            continue;
                        }
                        // Only the course passed in as an extra is checked, so with no extra
                        // nothing is paused.
                        if (courseInfo == null || !TextUtils.equals(courseInfo.getCourseID(),
                                info.getCourseID())) {
                            continue;
                        }
                        if (info.getList() == null) {
                            continue;
                        }
                        for (CourseEntityInfo entityInfo : info.getList()) {
                            // The extra is a JSON object whose state field holds a number as a
                            // string. It is parsed to an int and mapped to a DownloadStateType.
                            Map map = gson.fromJson(entityInfo.getExtra(), HashMap.class);
                            int state = Integer.parseInt((String) map.get(CourseEntityTable.FILED_EXTRA_STATE));
                            DownloadStateType stateType = DownloadStateType.getType(state);
                            if (stateType == DownloadStateType.DOWNLOADING) {
                                entityInfo.getExtra().replace("1", "2");
                                // Each file whose stored state is DOWNLOADING gets a
                                // DownPauseEvent on the default EventBus. Any subscriber to that
                                // event does the actual pausing.
                                EventBus.getDefault().post(new OutEvent.DownPauseEvent(entityInfo));
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                netState = 0;
                return;
            } else if (wifi != null && mobile != null
                    && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED != mobile) {
                // 断网
                netState = 1;
                return;
            } else if ((wifi != null && NetworkInfo.State.CONNECTED == wifi)) {
                // 切换到wifi
                netState = 2;
                return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // The adapter gets its context before it is attached to the list further down.
        listAdapter.setContext(this);
        // Marks the screen as shown in downloadBean. onDestroy clears this mark again.
        downloadBean.setDownloadActivityShown(true);
        getCustomActionBar().setTitle(download);
        getCustomActionBar().getTitleView().setTextSize(20);
        // 重写ExpandableListView的下载管理界面，group更改为选择按钮，仅显示子item为点击跳转功能
        listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Taps only act in edit mode. The tap flips the group's checkbox, and the
                // select-all label is then recomputed from the adapter's selected set. Returning
                // false keeps the list's normal expand and collapse behaviour.
                if (isEditMode) {
                    CheckBox cb = (CheckBox) v
                            .findViewById(com.branoro.core.R.id.checkbox);
                    cb.setChecked(!cb.isChecked());
                    listAdapter.notifyDataSetChanged();
                    //判断是否有选中的group
                    boolean isEmpty = listAdapter.getGroupSelectedSet().isEmpty();
                    setCheckTextView(isEmpty);
                }
                return false;
            }
        });
        listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // do nothing
            }
        });
        listview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // do nothing
            }
        });
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView lv, View v,
                                        int groupPosition, int childPosition, long id) {
                // A tap on a file row opens that file the same way as the adapter's play button
                // does.
                onItemClick(listAdapter.getChild(groupPosition, childPosition));
                return false;
            }

        });
        // In edit mode, a non-empty selection switches the label to the inverse text and selects
        // the delete button. An empty selection restores the check-all text and unselects delete.
        listAdapter.setCheckListener(new ExpandableListAdapter.CheckListener() {
            @Override
            public void onClick(boolean isChecked, int groupPosition) {
                if (isEditMode) {
                    if (listAdapter.getGroupSelectedSet().size() > 0) {
                        setCheckTextView(false);
                        setDeleteTextView(false);
                    } else {
                        setCheckTextView(true);
                        setDeleteTextView(true);
                    }
                }
            }
        });
        listAdapter.setPlayListener(new ExpandableListAdapter.PlayListener() {
            @Override
            public void onClick(CourseEntityInfo item) {
                onItemClick(item);
            }
        });
        // Attached before initListData runs, so refreshUI can expand groups on an adapter that is
        // already bound.
        listview.setAdapter(listAdapter);

        // 初始化数据
        initListData();
        downloadBean.init();
    }

    /**
     * For a video, plays the local file when downloadBean reports it exists, otherwise the item's
     * zip URL. Any other file opens in the web module with the local URL. An empty local URL falls
     * back to the item's own URL. Failures are only printed.
     */
    private void onItemClick(CourseEntityInfo item) {
        if (item != null) {
            try {
                if (item.isVideoType()) {
                    VideoPlayActivity_.intent(this).url(downloadBean.exitCourseFile(item.getFileID()) ? downloadBean.getFilePath(item.getFileID()) : item.getZipurl()).start();
                } else {
                    String url = downloadBean.getLocalUrl(item.getFileID());
                    ModuleWebActivity_.IntentBuilder_ builder_ = ModuleWebActivity_.intent(activity);
                    builder_.url(TextUtils.isEmpty(url) ? item.getUrl() : url)
                            .title(item.getFilename()).from("web").start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs off the UI thread. The passed course gets the application's uid before it is saved. The
     * finally block calls refreshUI even when the query throws, and a null list there shows the
     * empty layout.
     */
    @Background
    void initListData() {
        if (courseInfo != null) {
            courseInfo.setUid(application.getUid());
            downloadBean.saveCourse(courseInfo);
        }
        List<CourseInfo> courseInfos = null;
        try {
            courseInfos = courseDao.queryAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            refreshUI(courseInfos, true);
        }
    }

    /**
     * REUSE runs the method directly when already on the UI thread and posts it otherwise.
     * Exceptions are caught so a broken row cannot crash the screen.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUI(List<CourseInfo> courseInfos, boolean needDownload) {
        try {
            if (courseInfos != null && !courseInfos.isEmpty()) {
                empty_layout.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
            } else {
                empty_layout.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
            }
            listAdapter.setCourseInfos(courseInfos);
            listAdapter.notifyDataSetChanged();
            if (courseInfos != null && !courseInfos.isEmpty()) {
                // Groups are expanded by index. This relies on the adapter's group order matching
                // the list it was just given.
                for (int i = 0; i < courseInfos.size(); i++) {
                    listview.expandGroup(i);
                }
            }
            if (needDownload) {
                //下载
                downCourse(courseInfos, courseInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first course whose id matches the passed course is processed, because of the break.
     * Files already on disk are skipped. For example, a course of 3 files with 1 already saved
     * leads to 2 download calls. The receiver is registered even when no course was passed.
     */
    private void downCourse(List<CourseInfo> list, CourseInfo courseInfo) {
        if (courseInfo != null && list != null) {
            for (CourseInfo temp : list) {
                if (temp == null || !TextUtils.equals(courseInfo.getCourseID(), temp.getCourseID())) {
                    continue;
                }
                if (temp.getList() == null) {
                    continue;
                }
                // 只下载第一个匹配课程中尚未存在的文件
                for (CourseEntityInfo entityInfo : temp.getList()) {
                    if (entityInfo == null) {
                        continue;
                    }
                    File file = downloadBean.getCourseFile(entityInfo.getFileID());
                    if (file != null && file.exists()) {
                        continue;
                    }
                    downloadBean.download(entityInfo);
                }
                break;
            }
        }
        // 监听网络变化
        IntentFilter mFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mBroadcastReceiver, mFilter);
    }

    @OptionsItem(R.id.out_download_action_setting)
    void actionSetting() {
        // The edit toggle does nothing while the list has no groups.
        if (listAdapter.getGroupCount() > 0) {
            pressEidtBtn();
        }
    }

    /**
     * Entering edit mode shows the edit bar and resets the check and delete labels. Leaving it
     * only hides the bar. The flag is flipped after that choice, and the adapter's group select
     * mode follows the new value.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void pressEidtBtn() {
        if (!isEditMode) {
            edit_layout.setVisibility(View.VISIBLE);
            setCheckTextView(true);
            setDeleteTextView(true);
        } else {
            edit_layout.setVisibility(View.GONE);
        }
        isEditMode = !isEditMode;
        refreshEditOrCancel(isEditMode);
        listAdapter.setGroupSelectMode(isEditMode);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * ENQUEUE always posts to the UI queue, even from the UI thread. The menu text therefore
     * changes after the current work finishes.
     */
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void refreshEditOrCancel(boolean isEditMode) {
        if (isEditMode) {
            getCustomActionBar().setMenuText(R.id.out_download_edit, com.branoro.style.R.string.cancel);
        } else {
            getCustomActionBar().setMenuText(R.id.out_download_edit, com.branoro.core.R.string.edit);
        }
    }

    @Click(R.id.out_download_checkall_tv)
    void onClickCheckAll() {
        boolean isAllSelected;
        // When every group is selected, the selection is cleared. Otherwise every index from 0 to
        // groupCount-1 is added, so 1 of 3 selected becomes {0,1,2}. isAllSelected ends true only
        // in the clearing case, and both setters render that as check-all with delete unselected.
        if (listAdapter.getGroupCount() == listAdapter.getGroupSelectedSet()
                .size()) {
            listAdapter.getGroupSelectedSet().clear();
            isAllSelected = true;
        } else {
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                listAdapter.getGroupSelectedSet().add(i);
            }
            isAllSelected = false;
        }
        setCheckTextView(isAllSelected);
        setDeleteTextView(isAllSelected);
        listAdapter.notifyDataSetChanged();
    }

    @Click(R.id.out_download_delete_tv)
    void deleteSelected() {
        // Nothing happens with an empty selection. Otherwise a confirmation dialog runs delete
        // only on the positive button.
        if (!listAdapter.getGroupSelectedSet().isEmpty()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.warmprompt)
                    .content(R.string.out_delete_selected_download)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            delete();
                        }
                    }).negativeText(com.branoro.style.R.string.cancel).show();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setCheckTextView(boolean isAllSelected) {
        if (isAllSelected) {
            check_tv.setText(com.branoro.core.R.string.messages_check_all);
        } else {
            check_tv.setText(com.branoro.core.R.string.messages_inverse);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setDeleteTextView(boolean isAllSelected) {
        // The delete button is shown as selected exactly when isAllSelected is false, meaning some
        // group is selected.
        delete_tv.setSelected(!isAllSelected);
    }

    @Background
    void delete() {
        showLoading(false);
        List<CourseInfo> courseInfos = null;
        try {
            // The positions are copied into a new set because entries are removed from the
            // adapter's selected set inside the loop. Iterating the copy keeps those removals from
            // disturbing the iteration.
            Set<Integer> courseSet = new HashSet<Integer>();
            // 处理group
            for (int position : listAdapter.getGroupSelectedSet()) {
                courseSet.add(position);
            }

            Iterator<Integer> iterator = courseSet.iterator();
            while (iterator.hasNext()) {
                Integer pos = iterator.next();
                if (pos == null) {
                    continue;
                }
                // Positions are resolved through the adapter before the list is reloaded, so they
                // still point at the groups the user saw.
                CourseInfo info = listAdapter.getGroup(pos);
                if (info == null) {
                    continue;
                }
                // For each selected course, this removes it from the selection and deletes the
                // course row. For each file it deletes the entity row, the downloaded file, the
                // unzipped directory for non-video files, and its entry in downloadBean's state
                // map.
                listAdapter.getGroupSelectedSet().remove(pos);
                // 删除数据
                courseDao.delete(info);
                // 删除文件
                if (info.getList() != null) {
                    for (CourseEntityInfo entityInfo : info.getList()) {
                        if (entityInfo != null) {
                            courseEntityDao.delete(entityInfo);
                            // 删除课程文件
                            File file = downloadBean.getCourseFile(entityInfo.getFileID());
                            if (file != null && file.exists()) {
                                file.delete();
                            }

                            if (!entityInfo.isVideoType()) {
                                File dir = new File(downloadBean.getZipOutputDir(entityInfo.getFileID()));
                                if (dir != null && dir.exists()) {
                                    deleteDir(dir);
                                }
                            }
                            downloadBean.getStateMap().remove(entityInfo.getFileID());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whatever happened, the labels are reset and isEditMode is forced to true.
            // pressEidtBtn then flips it to false, so the screen always leaves edit mode.
            setCheckTextView(true);
            setDeleteTextView(true);
            isEditMode = true;
            pressEidtBtn();

            try {
                // The list is reloaded from the table. It is refreshed with needDownload false, so
                // deleting never starts new downloads.
                courseInfos = courseDao.queryAll();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                hideLoading();
                refreshUI(courseInfos, false);
            }
        }
    }

    /**
     * 删除文件夹或文件
     */
    private boolean deleteDir(File dir) {
        // Depth first: each child is deleted before the directory itself. The first failed delete
        // returns false and leaves the remaining entries. A plain file skips the loop and is
        // deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    @Override
    protected void onDestroy() {
        // Leaves edit mode before closing so the edit bar, menu text and adapter select mode are
        // reset.
        if (isEditMode) {
            pressEidtBtn();
        }
        super.onDestroy();
        // Cleared after super.onDestroy, matching the flag set in afterViews.
        downloadBean.setDownloadActivityShown(false);
    }
}

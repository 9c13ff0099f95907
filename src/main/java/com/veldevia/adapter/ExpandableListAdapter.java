/*
 * Backs an expandable list of courses, shown as groups, with their downloadable files as children.
 * It keeps each file row's progress text, date and action button in step with download events.
 * Rows are found again by file id through cacheItemsView, and cacheExpandedMap records which
 * groups were expanded, so updates only touch rows under an expanded group. EventBus download
 * events reach the onEvent methods, which parse the file's JSON extra and pass the result to
 * updateProgressAndStatusView; getChildView does the same when it first draws a row. The bean is a
 * singleton, so the course list, caches, selection set and listeners are shared by every screen
 * that uses it.
 */
package com.veldevia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.veldevia.bean.DownloadBean;
import com.veldevia.database.CourseEntityDao_;
import com.veldevia.database.table.CourseEntityTable;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.CourseInfo;
import com.veldevia.tools.OutEvent;
import com.veldevia.tools.OutUtil;
import com.veldevia.type.DownloadStateType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

/**
 * @Description: 自定义适配器, 为增加ViewHolder的功能，自己做了一层Cache, 方便UI更新
 */
@EBean(scope = EBean.Scope.Singleton)
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives the database record of a finished file, queried by its file id, when that file's
     * play or open button is tapped.
     */
    public interface PlayListener {
        void onClick(CourseEntityInfo info);
    }

    /**
     * Called each time a group checkbox changes while select mode is on, with the new checked
     * state and the group's position.
     */
    public interface CheckListener {
        void onClick(boolean tag ,int groupPosition);
    }


    /**
     * bean
     */
    @Bean
    DownloadBean downloadBean;

    /**
     * SystemService
     */
    @SystemService
    LayoutInflater inflater;

    @StringRes
    String out_total_course;

    @StringRes
    String out_size;

    @StringRes
    String out_size_down;

    /**
     * others
     * 1. 当context.getApplication().getApplicationContext 功能有限时，可在外面设定它的Context
     */
    private List<CourseInfo> courseInfos;
    @RootContext
    Context context;
    /**
     * Maps a file id to the last row view that getChildView built for it. notifyDataSetChanged
     * empties it.
     */
    private ConcurrentHashMap<String, View> cacheItemsView;
    /**
     * Holds two kinds of keys. Group keys are course id and position joined by '#', so
     * course "C1" at position 3 gives "C1#3". Child keys are file ids, and each copies its group's
     * value.
     */
    private ConcurrentHashMap<String, Boolean> cacheExpandedMap;
    /**
     * Kept apart from the root context and used only to build the mobile-network dialog.
     * setContext must give a context that can show a dialog before a paused row's button is
     * tapped.
     */
    private Context mContext;
    /**
     * Holds the positions of checked groups. The checkbox handling in getGroupView adds and
     * removes entries. Entries are positions, so they no longer match the right groups if the list
     * order changes.
     */
    private Set<Integer> groupSelectedSet;
    private Set<Integer> childSelectedSet;

    private PlayListener playListener;
    private CheckListener checkListener;

    private Gson gson;

    /**
     * Ids are plain positions, as getGroupId and getChildId show, so they are reported as not
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 当前处于组多选状态时,为true
     */
    private boolean isGroupSelectMode;

    /**
     * Runs once, after injection into the singleton. It registers the adapter on the default
     * EventBus so the onEvent methods receive download events, then creates the caches, the sets
     * and the Gson parser. The maps are created here rather than where they are declared, which is
     * why notifyDataSetChanged checks them for null.
     */
    @AfterInject
    void afterInject() {
        EventBus.getDefault().register(this);
        cacheItemsView = new ConcurrentHashMap<String, View>();
        cacheExpandedMap = new ConcurrentHashMap<String, Boolean>();
        groupSelectedSet = new HashSet<Integer>();
        childSelectedSet = new HashSet<Integer>();
        gson = new Gson();

    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the list by reference. Callers still need to call notifyDataSetChanged to redraw the
     * list and to drop the row caches built for the previous data.
     */
    public void setCourseInfos(List<CourseInfo> courseInfos) {
        this.courseInfos = courseInfos;
    }

    /**
     * Clears both caches before redrawing, because cached rows and expansion flags may belong to
     * positions or files that no longer match the list. Until getGroupView and getChildView
     * rebuild them, download updates find no row and are dropped.
     */
    @Override
    public void notifyDataSetChanged() {
        if (cacheItemsView != null) {
            cacheItemsView.clear();
        }
        if (cacheExpandedMap != null) {
            cacheExpandedMap.clear();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns null when the course list, the group or its file list is missing or empty. Otherwise
     * the caller must pass an index below getChildrenCount.
     */
    @Override
    public CourseEntityInfo getChild(int groupPosition, int itemPosititon) {
        if (courseInfos != null) {
            CourseInfo courseInfo = courseInfos.get(groupPosition);
            if (courseInfo != null) {
                List<CourseEntityInfo> courseEntityInfos = courseInfo.getList();
                if (courseEntityInfos != null && !courseEntityInfos.isEmpty()) {
                    return courseEntityInfos.get(itemPosititon);
                }
            }
        }
        return null;
    }

    /**
     * Uses the child position as the id, so an id is unique only within one group.
     */
    @Override
    public long getChildId(int groupPosition, int item) {
        return item;
    }

    /**
     * Inflates a new row on every call rather than reusing convertView, so cacheItemsView holds
     * the newest row for each file id. The group's expansion flag, stored by getGroupView under
     * the joined course id and position, is copied onto the file id. updateProgressAndStatusView
     * can then check a row by its file id alone.
     */
    @Override
    public View getChildView(int groupPosition, int itemPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_out_lesson_item, null);
        try {
            CourseInfo courseInfo = getGroup(groupPosition);
            final CourseEntityInfo info = getChild(groupPosition, itemPosition);
            if (info != null) {
                if (courseInfo != null) {
                    cacheExpandedMap.put(info.getFileID(), cacheExpandedMap.get(courseInfo.getCourseID() + "#" + groupPosition));
                }
                //cache view
                cacheItemsView.put(info.getFileID(), view);

                //text
                TextView title = (TextView) view.findViewById(com.branoro.core.R.id.title);
                TextView progress = (TextView) view.findViewById(R.id.progress);
                // A non-empty extra means the file has a download record; its size, downloaded
                // length, date and state are drawn through updateProgressAndStatusView. With no
                // extra, the row shows the ready-to-download text and the pause icon.
                String extra = info.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    // Each value must be a JSON string, because it is cast to String before being
                    // parsed. For example, "2048" and "1024" become a size of 2048 and a
                    // downloaded length of 1024.
                    Map map = gson.fromJson(extra, HashMap.class);
                    long size = Long.parseLong((String) map.get(CourseEntityTable.FILED_EXTRA_SIZE));
                    long downLen = Long.parseLong((String) map.get(CourseEntityTable.FILED_EXTRA_DOWN_LENGTH));
                    String d = (String) map.get(CourseEntityTable.FILED_EXTRA_DATE);
                    DownloadStateType state = DownloadStateType.getType(Integer.parseInt((String) map.get(CourseEntityTable.FILED_EXTRA_STATE)));
                    // Called only after the row has been put into cacheItemsView, because the
                    // update looks the row up there by file id.
                    updateProgressAndStatusView(info.getFileID(), size, downLen, d, state, info.isVideoType());
                } else {
                    ImageView play = (ImageView) view.findViewById(R.id.play);
                    play.setImageResource(R.drawable.out_ic_pause);
                    play.setContentDescription(context.getString(R.string.pause));
                    progress.setText(R.string.out_ready_download);
                    progress.setVisibility(View.VISIBLE);
                }
                title.setText(info.getFilename());
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }


        return view;
    }

    /**
     * AndroidAnnotations runs this on the UI thread: directly when the caller is already on it
     * (REUSE), otherwise posted there. That lets EventBus callbacks from other threads reach the
     * views. Nothing changes unless a row is cached for fileId and its group was expanded when
     * that row was built, so a collapsed or unseen file is skipped without notice.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateProgressAndStatusView(final String fileId, final long size, final long downLen, String d, DownloadStateType state, final boolean isVideoType) {
        try {
            if (cacheItemsView != null) {
                final View layout = cacheItemsView.get(fileId);
                if (layout != null) {
                    Boolean isExpanded = cacheExpandedMap.get(fileId);
                    if (isExpanded != null && isExpanded) {
                        TextView progress = (TextView) layout.findViewById(R.id.progress);
                        TextView date = (TextView) layout.findViewById(R.id.date);
                        String progressText = null;
                        final ImageView play = (ImageView) layout.findViewById(R.id.play);
                        // Each listed state sets the progress text, the button icon and the
                        // button's click action. Any other state leaves progressText null, which
                        // clears the progress text, and keeps the old icon and listener.
                        switch (state) {
                            case DOWNLOADING:
                            case START: {
                                // Shows the downloaded and total sizes through out_size_down, each
                                // made readable by OutUtil.showSuitableLength.
                                progressText = String.format(out_size_down, OutUtil.showSuitableLength(downLen), OutUtil.showSuitableLength(size));
                                play.setImageResource(R.drawable.out_ic_pause);
                                play.setContentDescription(context.getString(R.string.pause));
                                // A tap switches the icon to download first, then pauses the file
                                // record queried from CourseEntityDao. The icon has therefore
                                // already changed even if the query throws.
                                play.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            play.setImageResource(R.drawable.out_ic_download);
                                            play.setContentDescription(context.getString(R.string.download));
                                            downloadBean.pause(CourseEntityDao_.getInstance_(context).query(fileId));
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            }
                            case PAUSE:
                                progressText = String.format(out_size_down, OutUtil.showSuitableLength(downLen), OutUtil.showSuitableLength(size));
                                play.setImageResource(R.drawable.out_ic_download);
                                play.setContentDescription(context.getString(R.string.download));
                                // Resumes the download only after a network check. If Wi-Fi is
                                // present but not connected while mobile data is connected, a
                                // dialog asks first. If Wi-Fi is connected, the download starts at
                                // once. In any other case, such as having no connection, the tap
                                // does nothing. For example, Wi-Fi DISCONNECTED with mobile
                                // CONNECTED shows the dialog, while Wi-Fi CONNECTED downloads
                                // whatever the mobile state is.
                                play.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ConnectivityManager cm = (ConnectivityManager) context
                                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo wifiInfo = cm.getNetworkInfo(
                                                ConnectivityManager.TYPE_WIFI);
                                        // getNetworkInfo returns null for a network type the
                                        // device lacks, so a missing type counts as having no
                                        // state.
                                        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
                                        NetworkInfo mobileInfo = cm.getNetworkInfo(
                                                ConnectivityManager.TYPE_MOBILE);
                                        NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
                                        if (wifi != null
                                                && mobile != null
                                                && NetworkInfo.State.CONNECTED != wifi
                                                && NetworkInfo.State.CONNECTED == mobile) {
                                            // 仅有移动网络时先询问是否下载
                                            new MaterialDialog.Builder(mContext)
                                                    .content("当前网络不是wifi环境,是否下载？")
                                                    .positiveText("下载")
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                            play.setImageResource(R.drawable.out_ic_pause);
                                                            play.setContentDescription(context.getString(R.string.pause));
                                                            try {
                                                                downloadBean.download(CourseEntityDao_.getInstance_(context).query(fileId));
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                                    .negativeText("不下载")
                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        }
                                                    })
                                                    .show();
                                        } else if (wifi != null
                                                && NetworkInfo.State.CONNECTED == wifi) {
                                            play.setImageResource(R.drawable.out_ic_pause);
                                            play.setContentDescription(context.getString(R.string.pause));
                                            try {
                                                downloadBean.download(CourseEntityDao_.getInstance_(context).query(fileId));
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                break;
                            case DONE: {
                                // Shows only the total size. The button becomes play for video
                                // files and open for all others; both hand the file record to
                                // playListener if one is set.
                                progressText = String.format(out_size, OutUtil.showSuitableLength(size));
                                if (isVideoType) {
                                    play.setImageResource(R.drawable.out_ic_play);
                                    play.setContentDescription(context.getString(R.string.play));
                                } else {
                                    play.setImageResource(R.drawable.out_ic_open_file);
                                    play.setContentDescription(context.getString(R.string.open));
                                }
                                play.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (playListener != null) {
                                                playListener.onClick(CourseEntityDao_.getInstance_(context).query(fileId));
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            }
                        }
                        // Runs for every state, so the date text and, for the listed states, the
                        // progress text follow the latest values passed in.
                        progress.setText(progressText);
                        date.setText(d);
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Returns zero when the course list, the group or its files are missing or empty, so such
     * groups expand to no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (courseInfos != null) {
            CourseInfo courseInfo = courseInfos.get(groupPosition);
            if (courseInfo != null) {
                List<CourseEntityInfo> courseEntityInfos = courseInfo.getList();
                if (courseEntityInfos != null && !courseEntityInfos.isEmpty()) {
                    return courseEntityInfos.size();
                }
            }
        }
        return 0;
    }

    /**
     * Returns null for a missing or empty list. Otherwise the position must be in range.
     */
    @Override
    public CourseInfo getGroup(int groupPosition) {
        if (courseInfos != null && !courseInfos.isEmpty()) {
            return courseInfos.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return courseInfos != null ? courseInfos.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike getChildView, this reuses convertView. It stores this group's expansion flag in
     * cacheExpandedMap, and getChildView later copies that flag onto each file row. A header
     * therefore has to be drawn before its children for the copy to find a value.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_out_lesson_header, null);
        }
        try {
            CheckBox checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            boolean isGroupSelected = groupSelectedSet.contains(groupPosition);

            // In select mode the listener is replaced before setChecked, so a recycled header
            // reports changes for this group's position and the set stays in step with the box.
            // Outside select mode the position is dropped from the set and the box is hidden, so
            // leaving select mode clears each group's selection as its header is redrawn.
            if (isGroupSelectMode) {
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            groupSelectedSet.add(groupPosition);
                        } else {
                            groupSelectedSet.remove(groupPosition);
                        }
                        if (checkListener != null) {
                            checkListener.onClick(isChecked,groupPosition);
                        }
                    }
                });
                checkbox.setChecked(isGroupSelected);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                if (isGroupSelected) {
                    groupSelectedSet.remove(groupPosition);
                }
                checkbox.setChecked(false);
                checkbox.setVisibility(View.GONE);
            }
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FxLog.d("CheckBox click");
                }
            });

            CourseInfo courseInfo = getGroup(groupPosition);

            if (courseInfo != null) {
                cacheExpandedMap.put(courseInfo.getCourseID() + "#" + groupPosition, isExpanded);
                TextView header = (TextView) convertView.findViewById(R.id.header);
                header.setText(courseInfo.getName());
                TextView count = (TextView) convertView.findViewById(R.id.count);
                count.setTextColor(Color.DKGRAY);
                // out_total_course is filled with this group's file count from getChildrenCount.
                count.setText(String.format(out_total_course, getChildrenCount(groupPosition)));
            }
            ImageView expandTag = (ImageView) convertView.findViewById(R.id.expandTag);
            if (isExpanded) {
                expandTag.setImageResource(R.drawable.out_arrow_down);
            } else {
                expandTag.setImageResource(R.drawable.out_arrow_right);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }

        return convertView;
    }

    /**
     * Read only in getGroupView, so the change shows only once the headers are redrawn.
     */
    public void setGroupSelectMode(boolean isGroupSelectMode) {
        this.isGroupSelectMode = isGroupSelectMode;
    }

    /**
     * Returns the live set rather than a copy. Changes made by the caller affect which boxes
     * getGroupView shows as checked.
     */
    public Set<Integer> getGroupSelectedSet() {
        return groupSelectedSet;
    }

    public Set<Integer> getChildSelectedSet() {
        return childSelectedSet;
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * EventBus calls these three methods by event type once afterInject has registered the
     * adapter. All three pass the event's item to handleEvent.
     */
    public void onEvent(OutEvent.DownLoadingEvent event) {
        FxLog.d("DownLoadingEvent ++ ");
        handleEvent(event.getItem());
    }

    public void onEvent(OutEvent.DownDoneEvent event) {
        FxLog.d("DownDoneEvent -- ");
        handleEvent(event.getItem());
    }

    public void onEvent(OutEvent.DownPauseEvent event) {
        FxLog.d("DownPauseEvent >> ");
        handleEvent(event.getItem());
    }

    /**
     * A null item is ignored. Otherwise the item's extra must hold all four fields as JSON
     * strings, the same form getChildView parses, before the row is updated.
     */
    private void handleEvent(CourseEntityInfo info) {
        if (info != null) {
            Map map = gson.fromJson(info.getExtra(), HashMap.class);
            long size = Long.parseLong((String) map.get(CourseEntityTable.FILED_EXTRA_SIZE));
            long downLen = Long.parseLong((String) map.get(CourseEntityTable.FILED_EXTRA_DOWN_LENGTH));
            String d = (String) map.get(CourseEntityTable.FILED_EXTRA_DATE);
            DownloadStateType state = DownloadStateType.getType(Integer.parseInt((String) map.get(CourseEntityTable.FILED_EXTRA_STATE)));
            updateProgressAndStatusView(info.getFileID(), size, downLen, d, state, info.isVideoType());
        }
    }

}

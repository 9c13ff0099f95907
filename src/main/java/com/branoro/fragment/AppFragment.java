/*
 * Shows the user's favorite modules in a draggable grid below a rotating banner, all inside a
 * pull-to-refresh scroll view. Background methods read favorites from the module DAO and banners
 * from otherBean, then pass the results to UI-thread methods that rebind the adapters. A pull asks
 * appBean to reload apps and fetches task counts, and EventBus handlers stop the spinner when a
 * module refresh succeeds or fails. A long press starts drag mode, a drop saves the new order
 * through moduleBean, and isUpdating blocks drag mode while module progress events are arriving.
 */
package com.branoro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMideaScrollView;
import com.branoro.ConnectApplication;
import com.branoro.activity.AppStoreActivity_;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.adapter.FavoriteAdapter;
import com.branoro.adapter.FavoriteGridAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.OtherBean;
import com.branoro.bean.PluginBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.BannerResult;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.widget.MideaScrollView;
import com.branoro.widget.banner.BannerViewOne;
import com.branoro.widget.banner.BannerViewOneAdapter;
import com.branoro.widget.dynamicgrid.DynamicMideaGridView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.json.JSONObject;

/**
 * 应用列表
 */
@EFragment(R.layout.fragment_app)
public class AppFragment extends MdBaseFragment {

    /**
     * Filled from the string resource of the same name and sent as the app key in every task-count
     * request.
     */
    @StringRes
    String base_appkey;
    @App
    ConnectApplication application;
    @Bean
    AdapterBean adapterBean;
    @Bean
    PluginBean pluginBean;
    @Bean
    FavoriteGridAdapter adapter;
    @Bean
    ModuleDao moduleDao;
    @Bean
    AppBean appBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    OtherBean otherBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @ViewById
    DynamicMideaGridView dynamicGridView;
    @ViewById
    BannerViewOne bv_main;
    @ViewById
    LinearLayout ll_bv_guide;
    @ViewById
    PullToRefreshMideaScrollView pullToRefreshScrollView;
    /**
     * The scroll view inside the pull-to-refresh container; it is null until afterViews assigns
     * it.
     */
    MideaScrollView scrollView;
    BannerViewOneAdapter bannerAdp;
    /**
     * Grid position of the dragged item: set on long press and drag start, moved on each swap, and
     * read when drag mode ends to select that cell.
     */
    private int curPostion;
    /**
     * Set true by any module progress event and false by a change or fail event; while it is true
     * a long press does nothing.
     */
    boolean isUpdating;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // The scroll listener below must go on the inner view, not on the refresh wrapper.
        scrollView = pullToRefreshScrollView.getRefreshableView();
        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MideaScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<MideaScrollView> refreshView) {
                // The spinner is stopped by the RefreshModuleChangeEvent and RefreshModuleFailEvent handlers, not here.
                appBean.loadApp();
                getTaskCount();
            }
        });
        scrollView.setOnScrollListener(new MideaScrollView.OnScrollListener() {
            @Override
            public void onScrollStart() {
                // Image loading is paused while the list scrolls and resumed once scrolling stops.
                applicationBean.getImageLoader().pause();
            }

            @Override
            public void onScrollStopped() {
                applicationBean.getImageLoader().resume();
            }
        });
        dynamicGridView.setWobbleInEditMode(false);
        dynamicGridView.setOnEditModeChangeListener(new DynamicMideaGridView.OnEditModeChangeListener() {
            @Override
            public void onEditModeChanged(boolean inEditMode) {
                // Runs only when drag mode ends: the adapter's edit flag is turned back on and the
                // cell at curPostion, where the item was dropped, is marked selected.
                if (!inEditMode) {
                    adapter.setIsEdit(true);
                    adapter.setSelected(curPostion);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dynamicGridView.setAdapter(adapter);
        dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the adapter is in its edit state, a tap only leaves that state; cancelEdit
                // returns true and the module is not opened.
                if (!cancelEdit()) {
                    ModuleInfo item = (ModuleInfo) parent.getAdapter().getItem(position);
                    if (item != null) {
                        // An item with an update available is upgraded instead of being opened.
                        if (item.isUpdatable()) {
                            moduleBean.upgrade(item);
                        } else {
                            if (item.isNative()) {
                                ModuleNativeActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(item.getIdentifier()).start();
                            } else {
                                ModuleWebActivity_.intent(getActivity()).from("main").identifier(item.getIdentifier()).start();
                            }
                        }

                    }
                }
            }
        });
        dynamicGridView.setOnDropListener(new DynamicMideaGridView.OnDropListener() {

            @Override
            public void onActionDrop() {
                // The check stops a drop outside drag mode from saving the order.
                if (dynamicGridView.isEditMode()) {
                    dynamicGridView.stopEditMode();
                    setPullToRefreshEnable(true);
                    // adapter.getItems holds the order after the drag, so the order the user sees
                    // is the one saved.
                    moduleBean.sortFavorite(adapter.getItems());
                }
            }
        });
        dynamicGridView.setOnDragListener(new DynamicMideaGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                // Clears the edit flag and redraws while the drag runs; the edit-mode listener
                // sets the flag again when the drag ends.
                curPostion = position;
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                curPostion = newPosition;
            }
        });
        dynamicGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleInfo item = (ModuleInfo) parent.getAdapter().getItem(position);
                // Null items are ignored, and so is any press during a module update; returning
                // true consumes the press in every case, so no item click follows it.
                if (item != null && !isUpdating) {
                    dynamicGridView.startEditMode(position);
                    curPostion = position;
                    // Clears any edit state left over before the drag begins.
                    cancelEdit();
                }
                return true;
            }
        });

        // Both loads run in the background, and their results reach the views later through the
        // UI-thread refresh methods.
        handlerBannerData();
        handleData();

        bv_main.initial(getActivity(), 10000);
        bv_main.setOvalLayout(ll_bv_guide, R.layout.view_banner_item, R.id.banner_item_v, R.drawable.banner_focused_bg, R.drawable.banner_normal_bg);
        bannerAdp = new BannerViewOneAdapter(getActivity(), null);
        bv_main.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    BannerViewOneAdapter.BannerItem bannerItem =
                            (BannerViewOneAdapter.BannerItem) v.getTag();
                    // Type 2 opens the link as a module web page; every other type opens it as a
                    // plain web page with a title.
                    switch (bannerItem.type) {
                        case 2://插件
                            if (!TextUtils.isEmpty(bannerItem.Link_url)) {
                                // The extra JSON is stored in pluginBean before launch; if it
                                // fails to parse, the stack trace is printed and the page still
                                // opens.
                                if (!TextUtils.isEmpty(bannerItem.extra)) {
                                    try {
                                        JSONObject json = new JSONObject(bannerItem.extra);
                                        pluginBean.setExtras(json);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                startActivity(IntentBuilder.buildModuleWeb("main", bannerItem.Link_url));
                            }
                            break;
                        default://链接
                            if (!TextUtils.isEmpty(bannerItem.Link_url)) {
                                // An empty title falls back to the fixed label so the web page
                                // always has a heading.
                                if (TextUtils.isEmpty(bannerItem.title)) {
                                    bannerItem.title = "广告";
                                }
                                startActivity(IntentBuilder.buildModuleWebUrl(bannerItem.title, bannerItem.Link_url));
                            }
                            break;
                    }
                }
            }
        });
        bv_main.setAdapter(bannerAdp);
        pullToRefreshScrollView.setOnSmoothScrollingListener(new PullToRefreshBase.OnSmoothScrollingListener() {
            @Override
            public void onSmoothScrolling() {

            }
        });
        // Registers after the views are set up, so the onEventMainThread handlers below
        // receive sticky events already posted, such as a finished login or module refresh.
        this.registerStickyEvent();
    }

    @Background
    void handlerBannerData() {
        // If the request throws, the finally block still passes null on, and refreshBanners turns
        // that into an empty banner.
        BannerResult bannerResults = null;
        try {
            bannerResults = otherBean.getBanners(7, application.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            refreshBanners(bannerResults);
        }
    }

    /**
     * With REUSE, the body runs at once when called on the UI thread and is posted to it
     * otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        pullToRefreshScrollView.onRefreshComplete();
    }

    @Background
    void handleData() {
        // If the query throws, null is passed to refreshView(List), so the adapter gets a null
        // list.
        List<ModuleInfo> lists = null;
        try {
            lists = moduleDao.queryForFavoritedBySort();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
    }

    /**
     * Returns whether the adapter was in its edit state and always leaves it off; returns false
     * when the adapter is null.
     */
    public boolean cancelEdit() {
        boolean isEdit = false;
        if (adapter != null) {
            isEdit = adapter.getIsEdit();
            if (isEdit) {
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }
        }
        return isEdit;
    }

    @Click(R.id.iv_add)
    void clickAdd() {
        AppStoreActivity_.intent(getActivity()).start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> lists) {
        adapter.set(lists);
        adapter.notifyDataSetChanged();
        // After new data is bound, the adapter always leaves its edit state.
        cancelEdit();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshBanners(BannerResult lists) {
        // A null result becomes an empty BannerResult, so the list and count below are never null.
        if (lists == null) {
            lists = new BannerResult();
        }
        List<BannerViewOneAdapter.BannerItem> list = lists.toBannerItem();
        bannerAdp.setDataList(list);
        // Tells the banner how many real items it has, e.g. 3 items from toBannerItem gives 3.
        bv_main.setRealCount(list.size());
        // The favorites grid is redrawn as well after banners change.
        adapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshTaskCount(TaskCountResult result) {
        adapter.setTaskCountResult(result);
        adapter.notifyDataSetChanged();
    }

    /**
     * Success and failure are handled the same way: clear the update flag, reload favorites from
     * the database and stop the pull spinner.
     */
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        isUpdating = false;
        handleData();
        pullToRefreshScrollView.onRefreshComplete();
    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating = false;
        handleData();
        pullToRefreshScrollView.onRefreshComplete();
    }

    /**
     * The grid cell is found by a view tag equal to the module identifier; if that cell is not on
     * screen, the event changes nothing.
     */
    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (event.getModule() != null) {
            isUpdating = true;
            ModuleInfo m = event.getModule();
            View convertView = dynamicGridView.findViewWithTag(m.getIdentifier());
            if (convertView != null) {
                // Wraps the existing cell view in a new holder just to reach its progress bar.
                FavoriteAdapter.ViewHolder holder = new FavoriteAdapter.ViewHolder(convertView);
                if (holder != null) {
                    // Types 1 and 5 show the bar at the event's progress; types 2 and 0 hide it
                    // and reset it to 0; any other type leaves the bar unchanged.
                    if (m.getModuleType() == 1 || m.getModuleType() == 5) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.VISIBLE);
                            holder.progress_bar.setProgress(event.getProgress());
                        }
                    } else if (m.getModuleType() == 2 || m.getModuleType() == 0) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.GONE);
                            holder.progress_bar.setProgress(0);
                        }
                    }
                }
            }
        }
    }

    @Background
    void getTaskCount() {
        // When the configuration has no user JID, no request is made.
        if (!TextUtils.isEmpty(configuration.getUserJid())) {
            application.getRestClient().getPersonCountStr(application.getUid(),"android", base_appkey,configuration.getString("user_sessionkey"),URL.APP_VERSION,configuration.getString("user_ssotoken"));
            application.getRestClient().getTaskCountStr(application.getUid(),"android", base_appkey,configuration.getString("user_sessionkey"),URL.APP_VERSION,configuration.getString("user_ssotoken"));
            // Only this third call's result is checked and used.
            TaskCountResult result = application.getRestClient().getTaskCountData(application.getUid(),"android", base_appkey,configuration.getString("user_sessionkey"),URL.APP_VERSION,configuration.getString("user_ssotoken"));
            // A result that passes checkResult updates this grid's counts and is also posted as
            // RefreshTaskCountEvent for other subscribers.
            if (mdRestErrorHandler.checkResult(result)) {
                refreshTaskCount(result);
                MdEvent.RefreshTaskCountEvent event= new MdEvent.RefreshTaskCountEvent();
                event.setResult(result);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * When enabled, only a pull down from the top refreshes; when disabled, pulls are ignored.
     */
    public void setPullToRefreshEnable(boolean enable) {
        if (enable) {
            pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * Only a successful login fetches task counts; all other states are ignored.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
            case Success:
                getTaskCount();
                break;

            default:
                break;
        }
    }
}

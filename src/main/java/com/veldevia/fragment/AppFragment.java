package com.veldevia.fragment;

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
import com.branoro.fragment.MdBaseFragment;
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

@EFragment(R.layout.fragment_out_app)
public class AppFragment extends MdBaseFragment {
    @ViewById
    DynamicMideaGridView dynamicGridView;
    @ViewById
    PullToRefreshMideaScrollView pullToRefreshScrollView;

    @Bean
    FavoriteGridAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    OtherBean otherBean;
    @Bean
    ModuleDao moduleDao;
    @Bean
    ModuleBean moduleBean;
    @Bean
    PluginBean pluginBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    AppBean appBean;

    @StringRes
    String base_appkey;

   @App
    ConnectApplication application;


    MideaScrollView scrollView;
    @ViewById
    BannerViewOne bv_main;
    @ViewById
    LinearLayout ll_bv_guide;
    BannerViewOneAdapter bannerAdp;



    boolean isUpdating;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerStickyEvent();
    }

    @AfterViews
    void afterViews() {
        getView().findViewById(R.id.rl_app_add).setVisibility(View.GONE);
        scrollView = pullToRefreshScrollView.getRefreshableView();
        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MideaScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<MideaScrollView> refreshView) {
                appBean.loadApp();
            }
        });

        scrollView.setOnScrollListener(new MideaScrollView.OnScrollListener() {
            @Override
            public void onScrollStart() {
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
                if (!inEditMode) {
                    adapter.setIsEdit(true);
                    adapter.setSelected(curPostion);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dynamicGridView.setAdapter(adapter);

        // 移除dragging状态
        dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (cancelEdit()) {
                    return;
                }

                ModuleInfo moduleInfo = (ModuleInfo) parent.getAdapter().getItem(position);
                if (moduleInfo != null) {
                    if (moduleInfo.isUpdatable()) {
                        moduleBean.upgrade(moduleInfo);
                    } else {
                        if (moduleInfo.isNative()) {
                            ModuleNativeActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(moduleInfo.getIdentifier()).start();
                        } else {
                        	 ModuleWebActivity_.intent(getActivity()).from("main").identifier(moduleInfo.getIdentifier()).start();
                        }
                    }
                }
            }
        });

        dynamicGridView.setOnDropListener(new DynamicMideaGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                if (dynamicGridView.isEditMode()) {
                    dynamicGridView.stopEditMode();
                    setPullToRefreshEnable(true);

                    moduleBean.sortFavorite(adapter.getItems());
                }

            }
        });

        dynamicGridView.setOnDragListener(new DynamicMideaGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                curPostion = position;

                // 拖动  号取消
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
                if (item != null && !isUpdating) {
                    dynamicGridView.startEditMode(position);
                    curPostion = position;
                    cancelEdit();
                }
                return true;
            }
        });


        handlerBannerData();
        handleData();

        bv_main.initial(getActivity(), 10000);
        bv_main.setOvalLayout(ll_bv_guide, R.layout.view_banner_item,
                R.id.banner_item_v, R.drawable.banner_focused_bg,
                R.drawable.banner_normal_bg);
        bannerAdp = new BannerViewOneAdapter(getActivity(), null);
        bv_main.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    BannerViewOneAdapter.BannerItem data = (BannerViewOneAdapter.BannerItem) v.getTag();
                    switch (data.type) {
                    case 2:
                        if (!TextUtils.isEmpty(data.Link_url)) {
                            if (!TextUtils.isEmpty(data.extra)) {
                                try {
                                    JSONObject json = new JSONObject(data.extra);
                                    pluginBean.setExtras(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            startActivity(IntentBuilder
                                    .buildModuleWeb("main", data.Link_url));
                        }
                        break;
                    default:
                        if (!TextUtils.isEmpty(data.Link_url)) {
                            if (TextUtils.isEmpty(data.title)) {
                                data.title = "广告";
                            }
                            startActivity(IntentBuilder.buildModuleWebUrl(
                                    data.title, data.Link_url));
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
    }

    @Background
    void handlerBannerData() {
        BannerResult bannerResults = null;
        try {
            bannerResults = otherBean.getBanners(7,
                    application.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            refreshBanners(bannerResults);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        pullToRefreshScrollView.onRefreshComplete();

    }

    @Background
    void handleData() {
        List<ModuleInfo> items = null;
        try {
            items = moduleDao.queryForFavoritedBySort();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(items);
        }
    }

    private int curPostion;

    public boolean cancelEdit() {
        if (adapter != null) {
            boolean isEdit = adapter.getIsEdit();
            if (isEdit) {
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Click(R.id.add_opr_btn)
    void clickAdd() {
        AppStoreActivity_.intent(getActivity()).start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> items) {
        adapter.set(items);
        adapter.notifyDataSetChanged();

        cancelEdit();

    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshBanners(BannerResult bannerResults) {
        List<BannerViewOneAdapter.BannerItem> bannerItems = null;
        if (bannerResults == null) {
            bannerResults = new BannerResult();
        }
        bannerItems = bannerResults.toBannerItem();
        bannerAdp.setDataList(bannerItems);
        bv_main.setRealCount(bannerItems.size());
        adapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshTaskCount(TaskCountResult results) {
        adapter.setTaskCountResult(results);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        isUpdating = false;

        handleData();
        pullToRefreshScrollView.onRefreshComplete();
    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating = false;
        handleData();
    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (event.getModule() != null) {
            isUpdating = true;

            ModuleInfo m = event.getModule();
            View convertView = dynamicGridView.findViewWithTag(m.getIdentifier());
            if (convertView != null) {
                FavoriteAdapter.ViewHolder holder = new FavoriteAdapter.ViewHolder(convertView);

                if (holder != null) {
                    if (m.getModuleType() == 2
                            || m.getModuleType() == 0) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.GONE);
                            holder.progress_bar.setProgress(0);
                        }
                    } else if (m.getModuleType() == 1
                            || m.getModuleType() == 5) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.VISIBLE);
                            holder.progress_bar.setProgress(event.getProgress());
                        }
                    }

                }

            }
        }
    }

    @Background
    void getTaskCount() {
        if (!TextUtils.isEmpty(configuration.getUserJid())) {

            application
                    .getRestClient()
                    .getPersonCountStr(
                            application.getUid(),
                            "android",
                            base_appkey,
                            configuration
                                    .getString("user_sessionkey"),
                            URL.APP_VERSION,
                            configuration
                                    .getString("user_ssotoken"));

            application
                    .getRestClient()
                    .getTaskCountStr(
                            application.getUid(),
                            "android",
                            base_appkey,
                            configuration
                                    .getString("user_sessionkey"),
                            URL.APP_VERSION,
                            configuration
                                    .getString("user_ssotoken"));

            TaskCountResult results = application
                    .getRestClient()
                    .getTaskCountData(
                            application.getUid(),
                            "android",
                            base_appkey,
                            configuration
                                    .getString("user_sessionkey"),
                            URL.APP_VERSION,
                            configuration
                                    .getString("user_ssotoken"));

            if (mdRestErrorHandler.checkResult(results))
            {
                refreshTaskCount(results);
                MdEvent.RefreshTaskCountEvent event = new MdEvent.RefreshTaskCountEvent();
                event.setResult(results);
                EventBus.getDefault().post(event);
            }
        }
    }

    public void setPullToRefreshEnable(boolean enable) {
        if (enable) {
        	  pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
        	  pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
        case Success:
            break;
        default:
            break;
        }
    }

}

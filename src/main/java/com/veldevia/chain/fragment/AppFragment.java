package com.veldevia.chain.fragment;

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
import com.branoro.bean.AdapterBean;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.OtherBean;
import com.branoro.bean.PluginBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.BannerResult;
import com.branoro.widget.MideaScrollView;
import com.branoro.widget.banner.BannerViewOne;
import com.branoro.widget.banner.BannerViewOneAdapter;
import com.branoro.widget.dynamicgrid.DynamicMideaGridView;
import com.veldevia.chain.adapter.FavoriteGridAdapter;
import com.veldevia.chain.rest.ChainAppUnreadClient;
import com.veldevia.chain.rest.result.TaskCountResult;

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
import org.androidannotations.annotations.rest.RestService;
import org.json.JSONObject;
import org.springframework.http.client.HttpSslClientHttpRequestFactory;

@EFragment(R.layout.fragment_out_app)
public class AppFragment extends MdBaseFragment {

    public static final int REQUST_APP_FRAGMENT = 1;

    @App
    ConnectApplication application;

    @ViewById
    BannerViewOne bv_main;
    @ViewById
    LinearLayout ll_bv_guide;

    @ViewById
    PullToRefreshMideaScrollView pullToRefreshScrollView;

    @ViewById
    DynamicMideaGridView dynamicGridView;

    @Bean
    OtherBean otherBean;

    @Bean
    FavoriteGridAdapter adapter;

    BannerViewOneAdapter bannerAdp;

    @Bean
    ModuleBean moduleBean;

    @Bean
    ModuleDao moduleDao;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    AppBean appBean;

    @Bean
    AdapterBean adapterBean;

    @Bean
    PluginBean pluginBean;

    @RestService
    ChainAppUnreadClient chainAppUnreadClient;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @StringRes
    String base_appkey;

    @StringRes
    String base_out_chain;

    MideaScrollView scrollView;
    private int curPostion;

    boolean isUpdating;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HttpSslClientHttpRequestFactory factory = new HttpSslClientHttpRequestFactory(getActivity());
        factory.setReadTimeout(30000);
        chainAppUnreadClient.setRootUrl(base_out_chain);
        chainAppUnreadClient.getRestTemplate().setRequestFactory(factory);
        registerStickyEvent();
    }

    @AfterViews
    void afterViews() {
        getView().findViewById(R.id.add_opr_btn).setVisibility(View.GONE);
        scrollView = pullToRefreshScrollView.getRefreshableView();
        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MideaScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<MideaScrollView> refreshView) {
                appBean.loadApp();
                getTaskCount();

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
        dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == (adapter.getCount() - 1)) {
                    AppStoreActivity_.intent(getActivity()).start();
                } else if (!cancelEdit()) {
                    ModuleInfo item = (ModuleInfo) parent.getAdapter().getItem(position);
                    if (item != null) {
                        if (item.isUpdatable()) {
                            moduleBean.upgrade(item);
                        } else if (item.isNative()) {
                            //调用本地模块
                            ModuleNativeActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(item.getIdentifier()).start();
                        } else {
                            //调用网络模块
                            ModuleWebActivity_.intent(getActivity()).from("main").identifier(item.getIdentifier()).startForResult(REQUST_APP_FRAGMENT);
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
        bv_main.initial(getActivity(),10*1000);
        bv_main.setOvalLayout(ll_bv_guide,R.layout.view_banner_item,R.id.banner_item_v,R.drawable.banner_focused_bg,R.drawable.banner_normal_bg);
        bannerAdp = new BannerViewOneAdapter(getActivity(),null);
        bv_main.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null){
                    BannerViewOneAdapter.BannerItem bannerItem = (BannerViewOneAdapter.BannerItem) v.getTag();
                    switch (bannerItem.type){
                        case 2:
                            if(!TextUtils.isEmpty(bannerItem.Link_url)){
                                if(!TextUtils.isEmpty(bannerItem.extra)){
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
                        default:
                            if(!TextUtils.isEmpty(bannerItem.Link_url)){
                                if(TextUtils.isEmpty(bannerItem.title))
                                    bannerItem.title = "广告";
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
    }

    @Background
    void handlerBannerData() {
        BannerResult bannerResults = null;
        try {
            bannerResults = otherBean.getBanners(7,application.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            refreshBanners(bannerResults);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        pullToRefreshScrollView.onRefreshComplete();
    }

    @Background
    void handleData() {
        List<ModuleInfo> lists = null;
        try {
            lists = moduleDao.queryForFavoritedBySort();
            // add 应用管理
            ModuleInfo info = new ModuleInfo();
            info.setName(getResources().getString(R.string.app_add));
            info.setIdentifier("com.branoro.out.add");
            lists.add(info);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
    }

    public boolean cancelEdit() {
        boolean flag = false;
        if (adapter != null) {
            flag = adapter.getIsEdit();
            if (flag) {
                adapter.setIsEdit(false);
                adapter.notifyDataSetChanged();
            }
        }
        return flag;
    }


    @Click(R.id.rl_app_add)
    void clickAdd() {
        AppStoreActivity_.intent(getActivity()).start();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> lists) {
        adapter.set(lists);
        adapter.notifyDataSetChanged();
        cancelEdit();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshBanners(BannerResult bannerResults) {
        if(bannerResults == null){
            bannerResults = new BannerResult();
        }
        List<BannerViewOneAdapter.BannerItem> bannerItems = bannerResults.toBannerItem();
            bannerAdp.setDataList(bannerItems);
            bv_main.setRealCount(bannerItems.size());
            adapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshTaskCount(TaskCountResult result) {
        adapter.setTaskCountResult(result);
        adapter.notifyDataSetChanged();
    }

    //刷新模块
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        isUpdating = false;
        handleData();
        pullToRefreshScrollView.onRefreshComplete();
    }

    //刷新模块失败
    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating = false;
        handleData();
    }

    //进度
    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (event.getModule() != null) {
            isUpdating = true;
            ModuleInfo m = event.getModule();
            View convertView = dynamicGridView.findViewWithTag(m.getIdentifier());
            if (convertView != null) {
                FavoriteAdapter.ViewHolder holder = new FavoriteAdapter.ViewHolder(convertView);
                if (holder != null) {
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
    public void getTaskCount() {
        if (!TextUtils.isEmpty(configuration.getUserJid())) {
            try {
                TaskCountResult result = chainAppUnreadClient.countUntreatData(configuration.getUserJid());
                if (result != null && result.getResult() == 1) {
                    refreshTaskCount(result);
                }
            } catch (Exception e) {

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
                getTaskCount();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUST_APP_FRAGMENT) {
            getTaskCount();
        }
    }
}

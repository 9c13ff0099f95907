package com.veldevia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.plugin.IMideaConnectImpl;
import com.branoro.plugin.aidl.MessageInfo;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Found page
 */
@EFragment(R.layout.fragment_out_found)
public class FoundFragment extends MdBaseFragment {

    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;

    String newsId;
    String snsId;

    @ViewById
    View service_layout;

    @ViewById
    ScrollView scroll_view;
    @ViewById
    ImageView sns_head;
    @ViewById
    TextView sns_count;
    @ViewById
    View sns_head_layout;

    @Bean
    RyConfigBean configBean;
    @Bean
    AppBean appBean;
    @Bean
    IMideaConnectImpl mideaConnect;

    @AfterViews
    void afterView() {
        newsId = application.getApp("com.branoro.news");
        snsId = application.getApp("com.branoro.sns");
        mTitleBean.setTitleView(getView(), com.branoro.core.R.string.found);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(newsId);
        intentFilter.addAction(snsId);
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Click(R.id.found_layout)
    void clickFound() {
        ModuleNativeActivity_.intent(this).identifier(newsId).start();
    }

    @Click(R.id.sns_layout)
    void clickSns() {
        ModuleNativeActivity_.intent(this).identifier(snsId).start();
    }

    @Click(R.id.scan_layout)
    void clickScan() {
        startActivity(ConnectIntentBuilder.buildCapture());
    }

    @Background
    void handleSns() {

        int count = 0;

        String sendJid = "";
        try {
            MessageInfo[] list = mideaConnect.getUnreadMessageForIdentifier(snsId);
            for (MessageInfo item : list) {
                Map<String, String> userInfo = new Gson().fromJson(item.getExtra(), Map.class);
                String msgFlag = userInfo.get("msgFlag");
                String jidTemp = userInfo.get("sendJid");
                if (msgFlag.equals("0")) {
                    count++;
                } else if (msgFlag.equals("1")) {
                    sendJid = jidTemp;
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        refreshSns(count, sendJid);
    }

    @UiThread
    void refreshSns(int count, String jid) {
        if (count > 0) {
            sns_count.setVisibility(View.VISIBLE);
            sns_count.setText(String.valueOf(count));
        } else {
            sns_count.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(jid)) {
            sns_head_layout.setVisibility(View.VISIBLE);
            applicationBean.loadHeadImage(sns_head, jid, true);
        } else {
            sns_head_layout.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (!intent.getAction().equals(newsId)
                        && intent.getAction().equals(snsId)) {
                    handleSns();
                }
            }
        }
    };

    public void onEventMainThread(MdEvent.RefreshModuleLoadEvent event) {
        handleSns();
    }

}

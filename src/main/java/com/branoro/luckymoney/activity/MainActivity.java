/*
 * The lucky-money home screen. Each create button opens the creation screen preset to one envelope
 * kind, and the "my" button offers sent or received history through an action sheet. The leader
 * button is visible only when roleBean.hasLeaderLuckyMoneyRole() returns true. The generated
 * underscore-suffixed classes inject the beans, views, string resources and click bindings before
 * afterViews runs.
 */
package com.branoro.luckymoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.LoginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.connect.R;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.LMType;
import com.branoro.widget.ActionSheet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_lm_main)
public class MainActivity extends MdBaseActivity {

    @Bean
    RoleBean roleBean;

    @Bean
    LMBean lmBean;

    @Bean
    LoginBean loginBean;

    @Bean
    RyConfigBean configBean;

    @ViewById
    Button lm_main_button_leader;

    @StringRes
    String lm_my_send_luckymoney;
    @StringRes
    String lm_my_received_luckymoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's own
        // onCreate runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews(){
        // GONE rather than INVISIBLE, so the button takes no layout space for users without the
        // leader role.
        lm_main_button_leader.setVisibility(roleBean.hasLeaderLuckyMoneyRole() ? View.VISIBLE : View.GONE);
    }


    /*********************************************
     * 按钮事件
     *********************************************/
    @Click(R.id.lm_main_button_back)
    void clickBack(){
        finish();
    }

    /**
     * 我的红包
     */
    @Click(R.id.lm_main_button_my)
    void clickMy(){
        // The index passed to onOtherButtonClick follows the order of titles given to
        // setOtherButtonTitles: 0 is sent, 1 is received. Reordering the titles means updating
        // this switch.
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                switch (index){
                    case 0:
                        SendedActivity_.intent(activity).start();
                        break;
                    case 1:
                        ReceivedActivity_.intent(activity).start();
                        break;
                }
            }
        };

        // The cancel title comes from the shared style module's resources, and touching outside
        // the sheet dismisses it without firing a button callback.
        ActionSheet actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(lm_my_send_luckymoney, lm_my_received_luckymoney)
                .setCancelableOnTouchOutside(true)
                .setListener(listener).build();
        actionSheet.show();
    }

    /**
     * 拼手气群红包
     */
    @Click(R.id.lm_main_button_fight)
    void clickFight(){
        // The type extra is the only thing that tells CreateActivity which envelope flow to run.
        CreateActivity_.intent(this).type(LMType.Lucky).start();
    }

    /**
     * 普通群红包
     */
    @Click(R.id.lm_main_button_common)
    void clickCommon(){
        CreateActivity_.intent(this).type(LMType.Common).start();
    }

    /**
     * 创建单聊红包
     */
    @Click(R.id.lm_main_button_dir)
    void clickDir(){
        CreateActivity_.intent(this).type(LMType.Direct).start();
    }

    /**
     * 创建老板红包(leader)
     */
    @Click(R.id.lm_main_button_leader)
    void clickLeader(){
        // A leader envelope is not a separate LMType; it reuses Lucky and is marked by the
        // isLeader extra.
        CreateActivity_.intent(this).type(LMType.Lucky).isLeader(true).start();
    }

    /**
     * 介绍页
     */
    @Click(R.id.lm_main_button_dir_introduction)
    void clickDirIntroduction(){
        IntroduceActivity_.intent(this).start();
    }
}

/*
 * Shows five message-notification switches and saves every change at once through SettingBean; the
 * new-message switch also shows or hides the area holding the detail options. Listeners are
 * attached before the stored values are loaded. Any stored value that differs from the layout
 * default therefore passes through onCheckedChanged and is written back unchanged.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.SettingBean;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

//设置消息界面
@EActivity(R.layout.activity_setting_message)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class SettingMessageActivity extends MdBaseActivity implements CompoundButton.OnCheckedChangeListener {

    @ViewById(R.id.setting_message_new_sb)
    CheckBox mNewSB;
    //设置动态显示View
    @ViewById(R.id.setting_message_notice_content_ll)
    View mDynamicView;
    @ViewById(R.id.setting_message_show_sb)
    CheckBox mShowMsgSB;
    @ViewById(R.id.setting_message_harass_sb)
    CheckBox mHarassSB;
    @ViewById(R.id.setting_message_voice_sb)
    CheckBox mVoiceSB;
    @ViewById(R.id.setting_message_vibration_sb)
    CheckBox mVibrationSB;
    @Bean
    SettingBean mSettingBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs; this screen draws its own title bar through mTitleBean
        // in callViewTitle.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        callViewTitle();
        mNewSB.setOnCheckedChangeListener(this);
        mShowMsgSB.setOnCheckedChangeListener(this);
        mHarassSB.setOnCheckedChangeListener(this);
        mVoiceSB.setOnCheckedChangeListener(this);
        mVibrationSB.setOnCheckedChangeListener(this);
        mShowMsgSB.setChecked(mSettingBean.isMessageShowContentEnable());
        mHarassSB.setChecked(mSettingBean.isOpenMessageAntiHarassment());
        mVoiceSB.setChecked(mSettingBean.isMessageVoiceEnable());
        mVibrationSB.setChecked(mSettingBean.isMessageVibrateEnable());
        // enableResetView is called directly because setChecked fires the listener only when the
        // value changes, so an unchanged box would leave the area at its layout visibility.
        boolean isNotify = mSettingBean.isNotifyMessageEnable();
        mNewSB.setChecked(isNotify);
        enableResetView(isNotify);
    }

    private void callViewTitle() {
        // The nav-bar callback just closes this screen; the title is passed as a string resource
        // id.
        mTitleBean.setTitleView(SettingMessageActivity.this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                SettingMessageActivity.this.finish();
            }

        }, Integer.valueOf(com.branoro.core.R.string.setting_new_msg));

    }

    /**
     * INVISIBLE keeps the hidden options' space in the layout instead of collapsing it.
     */
    private void enableResetView(boolean open) {
        if (open) {
            mDynamicView.setVisibility(View.VISIBLE);
        } else {
            mDynamicView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes only its own setting; only the new-message switch also changes
        // visibility, and ids outside these five are ignored.
        switch (buttonView.getId()) {
            case R.id.setting_message_new_sb:
                mSettingBean.setMessageNotify(isChecked);
                enableResetView(isChecked);
                break;
            case R.id.setting_message_show_sb:
                mSettingBean.setMessageShowContent(isChecked);
                break;
            case R.id.setting_message_harass_sb:
                mSettingBean.setMessageAntiHarassment(isChecked);
                break;
            case R.id.setting_message_voice_sb:
                mSettingBean.setMessageVoice(isChecked);
                break;
            case R.id.setting_message_vibration_sb:
                mSettingBean.setMessageVibrate(isChecked);
                break;
        }

    }
}

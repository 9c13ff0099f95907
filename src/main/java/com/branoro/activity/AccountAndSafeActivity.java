/*
 * Account and security settings screen that shows a title and hides the face and voice
 * verification rows for the CONNECT_OUT package type. On every resume it marks which one of the
 * three lock kinds is active, using TelbevoSettingBean, so the labels reflect changes made in the
 * screens it opens. Clicks open the gesture lock setting, face recognition or voice recognition.
 */
package com.branoro.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.bean.TelbevoSettingBean;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_account_safe)
public class AccountAndSafeActivity extends MdBaseActivity {

	@StringRes
	String account_and_safe;

	@Bean
	TelbevoSettingBean settingBean;

	@ViewById
	TextView setting_gesture_lock;
	@ViewById
	TextView setting_face_lock;
	@ViewById
	TextView setting_voice_lock;
	@ViewById
	LinearLayout setting_face_vertify_ll;

	@ViewById
	LinearLayout setting_voice_vertify_ll;

	@AfterViews
	void afterViews() {
		getCustomActionBar().setTitle(account_and_safe);
		getCustomActionBar().showBottomLine(true);
		// Only CONNECT_OUT changes the layout; every other package type keeps both rows visible.
		switch (application.getPackType()) {
			case CONNECT_OUT:
				setting_face_vertify_ll.setVisibility(View.GONE);
				setting_voice_vertify_ll.setVisibility(View.GONE);
				break;
		}
	}

	@Click(R.id.setting_gesture_lock)
	void clickGesture() {
		startActivity(ConnectIntentBuilder.buildSettingLock());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing all three labels first means at most one shows its "open" text, even after the
		// lock type was changed elsewhere.
		setting_gesture_lock.setText("");
		setting_face_lock.setText("");
		setting_voice_lock.setText("");
		if (settingBean.isLockPatternEnable() && settingBean.isLockPatternSet()) {
			// Type 0 is gesture and 1 is face; any other value is treated as voice.
			if (settingBean.getLockPatternType() == 0)
				setting_gesture_lock.setText(com.branoro.core.R.string.setting_open_lock);
			else if (settingBean.getLockPatternType() == 1)
				setting_face_lock.setText(com.branoro.core.R.string.setting_open_face_lock);
			else
				setting_voice_lock.setText(com.branoro.core.R.string.setting_open_voice_lock);
		}
	}

	@Click(R.id.setting_face_lock)
	void clickFaceRecognition() {
		FaceRecognitionActivity_.intent(this).start();
	}

	@Click(R.id.setting_voice_lock)
	void clickVoiceRecognition() {
		VoiceRecognitionActivity_.intent(this).start();
	}
}

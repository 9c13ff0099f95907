/*
 * Runs a spoken-digit check. Initialising the voice SDK yields a digit string, which is shown in
 * groups of four and only then attaches the pad's touch listener. A press beeps, animates,
 * disables the pad and passes the digits to TelbevoSDK.checkSpeak. mVerifyListener then either
 * reports success through the TelbevoUISDK handler, or fetches fresh digits and shows a tip chosen
 * by error code. A successful TelbevoTokenEvent reloads username and token and runs the SDK
 * initialisation again, and onStop finishes the screen.
 */
package com.branoro.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierResult;
import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.telbevo.sdk.OnVerifierListener;
import com.telbevo.sdk.OnVoiceListener;
import com.telbevo.sdk.TelbevoSDK;
import com.telbevo.sdk.entity.ErrorInfo;
import com.telbevo.sdk.entity.QRAuthInfo;
import com.telbevo.sdk.entity.VoiceInfo;
import com.telbevo.sdk.toolbox.RequestListener;
import com.telbevo.sdk.ui.TelbevoUISDK;
import com.telbevo.sdk.ui.util.VibratorUtil;
import com.telbevo.sdk.util.ToastUtils;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Voice check screen: the user presses the pad and reads the digits shown; the outcome goes to the
 * TelbevoUISDK handler, and plugin callers also get a "lock" extra in the activity result.
 */
@EActivity(R.layout.activity_voice_train)
public class VoiceVertifyActivity extends Activity implements View.OnTouchListener {

	private static final String TAG = "VoiceVertifyActivity";

	@ViewById
	TextView tv_title;

	@ViewById
	TextView tv_voice_tips;

	@ViewById
	TextView tv_cancel;

	@ViewById
	TextView tv_speak;

	@ViewById(R.id.tv_voice)
	ImageView img_voice;

	@ViewById(R.id.checkvoice_number)
	TextView voice_number;

	@ViewById
	TextView tv_click_talk;

	@ViewById
	TextView other_login;

	/**
	 * Set by the launcher; together with mFromPlugin it hides the other-login link and lets the
	 * back key close the screen.
	 */
	@Extra
	boolean isTryVertify;

	@Bean
	TelbevoSettingBean settingBean;

	@Bean
	ApplicationBean applicationBean;

	@Bean
	RyConfigBean configBean;

	private MediaPlayer music = null;

	/**
	 * Taken from TelbevoUISDK at start-up; it may be null, so every send is guarded, and it
	 * receives codes 10026 (with an auth_token), 10027 and 10028.
	 */
	private Handler resultHandler;

	@App
	ConnectApplication application;

	/**
	 * The digits the user must read, replaced after each failed attempt so the next try uses a new
	 * string.
	 */
	private String verifyPwd;

	// 取消
	public static final String FLAG_CANCEL = "-1";
	// 成功
	public static final String FLAG_SUCCESS = "1";

	@Extra("EXTRA_FROM_COMMON_PLUGING")
	boolean mFromPlugin;

	private String username;
	private String token;

	/**
	 * Accessed only by field accessors generated around this class. Of the fields below, token and
	 * username are refreshed by afterViews and onEvent, and together with the coordinates, flag
	 * and event id they feed qrConfirm.
	 */
	private int index = 0;
	private ObjectAnimator animX;
	private ObjectAnimator animY;
	private String longitude;
	private String latitude;
	private String event_id;
	private String from;

	@AfterViews
	void afterViews() {
		// Registered here and unregistered in onDestroy; TelbevoTokenEvent needs it to restart the
		// voice SDK.
		EventBus.getDefault().register(this);
		// Fetched once per screen, so every result sent from here goes to the same handler
		// instance.
		resultHandler = TelbevoUISDK.getHandler();
		username = settingBean.getUsername();
		token = settingBean.getTelbevoToken();
		tv_cancel.setVisibility(View.INVISIBLE);
		// Try-verify and plugin callers get back navigation instead of the other-login escape
		// hatch, so only one of the two exits is ever visible.
		if (isTryVertify || mFromPlugin) {
			other_login.setVisibility(View.INVISIBLE);
		} else {
			other_login.setVisibility(View.VISIBLE);
		}

		// 初始化sdk验证服务
		initVoiceSdk();
	}

	private void initVoiceSdk() {
		TelbevoSDK.initCheckVoice(VoiceVertifyActivity.this,
				new OnVoiceListener() {
					@Override
					public void onResult(String str) {
						// 获取随机数
						verifyPwd = str;
						// The lookahead adds a space after each run of four digits unless it ends
						// the string. For example, "12345678" matches "1234" (followed by "5") but
						// not "5678" (followed by the end), giving "1234 5678"; "123456" gives
						// "1234 56".
						voice_number.setText(verifyPwd.replaceAll(
								"\\d{4}(?!$)", "$0 "));
						// The pad gets its listener only once digits exist, so presses before
						// initialisation succeeds do nothing.
						img_voice.setOnTouchListener(VoiceVertifyActivity.this);
					}

					@Override
					public void onFail(ErrorInfo errorInfo) {
						// A failed init is only logged, and the pad stays without a listener until
						// a later TelbevoTokenEvent starts the SDK again.
						if (errorInfo != null) {
							FxLog.d(TAG,
									"init voice fail message:"
											+ errorInfo.errorMsg);
						}
					}
				});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Only the press starts a check; releases and moves fall through and are ignored.
		case MotionEvent.ACTION_DOWN:
			PlayMusic(com.telbevo.sdk.R.raw.telbevo_beep);
			tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_speeching));
			tv_click_talk.setVisibility(View.INVISIBLE);
			// Clearing the background first makes the next line install a fresh animation
			// drawable, which starts from its first frame.
			img_voice.setBackgroundDrawable(null);
			img_voice.setBackgroundResource(com.telbevo.sdk.R.drawable.voice_record_anim);
			AnimationDrawable animation = (AnimationDrawable) img_voice
					.getBackground();
			animation.start();
			// A disabled view no longer receives touch-listener calls, so a second press cannot
			// start another check until a callback re-enables the pad.
			img_voice.setEnabled(false);
			// 开始验证
			TelbevoSDK.checkSpeak(VoiceVertifyActivity.this, verifyPwd,
					mVerifyListener);
			break;

		}
		// Returning false leaves the touch unconsumed, so the view's own handling still runs.
		return false;
	}

	OnVerifierListener mVerifyListener = new OnVerifierListener() {

		@Override
		public void onVolumeChanged(int volume) {

		}

		private long lastCunrrentTime;

		@Override
		public void onResult(VerifierResult result) {
			// Re-enables the pad before branching, so on failure the user can retry at once.
			img_voice.setEnabled(true);
			tv_click_talk.setVisibility(View.INVISIBLE);
			stopAnim();
			VibratorUtil.Vibrate(VoiceVertifyActivity.this, 400);
			// result 成功ret 0 失败非0
			if (result.ret == 0) {
				tv_voice_tips.setVisibility(View.VISIBLE);
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_ok));
				// "vertify" sends the result to the server through qrConfirm, which finishes the
				// screen only after the request succeeds. Every other route reports straight to
				// the handler and finishes here.
				if ("vertify".equals(from)) {
					qrConfirm(longitude, latitude, FLAG_SUCCESS, event_id);
				} else {
					FxLog.d(TAG, "auth_token=" + TelbevoSDK.getAuthToken());
					if (null != resultHandler) {
						Message msg = Message.obtain();
						msg.what = 10026;
						Bundle bundle = new Bundle();
						bundle.putString("auth_token", TelbevoSDK.getAuthToken());
						msg.setData(bundle);
						resultHandler.sendMessage(msg);
					}
					if (mFromPlugin) {
						Intent intent = new Intent();
						intent.putExtra("lock", FLAG_SUCCESS);
						setResult(RESULT_OK, intent);
					}
					// Marks the application as having passed the lock check before the screen
					// closes.
					application.setCheckLock(true);
					finish();
				}
			} else {
				tv_voice_tips.setVisibility(View.VISIBLE);
				// A failed attempt invalidates the old digits, so new ones are pulled from the SDK
				// and regrouped in fours.
				verifyPwd = (TelbevoSDK.getNumber());
				voice_number.setText(verifyPwd.replaceAll("\\d{4}(?!$)",
						"$0 "));// 每4个数加空格
				// Known error codes each map to their own tip string, and any other code falls
				// back to check_fail1.
				switch (result.err) {
				case 11600:
					tv_voice_tips
							.setText(getString(com.telbevo.sdk.R.string.voice_general));
					break;
				case 11602:
					tv_voice_tips
							.setText(getString(com.telbevo.sdk.R.string.voice_truncated));
					break;
				case 11603:
					tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_noise));
					break;
				case 11604:
					tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_low));
					break;
				case 11606:
					tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_store));
					break;
				case 11607:
					tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.context_error));
					break;
				case 11608:
					tv_voice_tips
							.setText(getString(com.telbevo.sdk.R.string.voice_no_enough_audio));
					break;
				default:
					tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_fail1));
					break;
				}
			}
		}

		// Unlike onResult, every branch here re-enables the pad and stops the animation itself.
		// Code 10116 additionally shows a toast, and only the default branch also forces the tip
		// visible.
		@Override
		public void onSpeechError(SpeechError error) {
			VibratorUtil.Vibrate(VoiceVertifyActivity.this, 400);
			verifyPwd = (TelbevoSDK.getNumber());
			voice_number.setText(verifyPwd
					.replaceAll("\\d{4}(?!$)", "$0 "));// 每4个数加空格

			switch (error.getErrorCode()) {

			case 10116:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_fail));
				ToastUtils.showToast(VoiceVertifyActivity.this,
						"Invalid voice information");
				break;
			case 11600:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_general));
				break;
			case 11602:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_truncated));
				break;
			case 11603:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_noise));
				break;
			case 11604:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_low));
				break;
			case 11606:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.voice_store));
				break;
			case 11607:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.context_error));
				break;
			case 11608:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips
						.setText(getString(com.telbevo.sdk.R.string.voice_no_enough_audio));
				break;
			default:
				img_voice.setEnabled(true);
				stopAnim();
				tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_fail));
				tv_voice_tips.setVisibility(View.VISIBLE);
				break;
			}
		}

		@Override
		public void onEndOfSpeech() {
			// Shown between the end of speech and the verifier's answer.
			tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_laoding));
			tv_voice_tips.setVisibility(View.VISIBLE);
		}

		@Override
		public void onBeginOfSpeech() {

		}

		// A general SDK error does not allow a retry: the handler receives 10027 and the screen
		// closes.
		@Override
		public void onError(ErrorInfo errorInfo) {
			if (null != resultHandler) {
				resultHandler
						.sendEmptyMessage(10027);
			}
			finish();
		}
	};

	/**
	 * Releases any earlier player before creating the next, so repeated presses never hold more
	 * than one MediaPlayer.
	 */
	private void PlayMusic(int MusicId) {
		if (music != null) {
			music.release();
		}
		music = MediaPlayer.create(this, MusicId);
		music.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the check cannot be resumed after the user leaves; a return
		// always starts over.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in afterViews, then frees the beep player and the SDK's
		// voice session.
		EventBus.getDefault().unregister(this);
		if (music != null) {
			music.release();
			music = null;
		}
		TelbevoSDK.cleanVoice();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back works only for try-verify or plugin callers: the handler gets 10028 and a plugin
		// caller gets "lock" = "-1". For any other caller the key does nothing.
		if (isTryVertify || mFromPlugin) {
			if (null != resultHandler) {
				resultHandler
						.sendEmptyMessage(10028);
			}

			if (mFromPlugin) {
				Intent intent = new Intent();
				intent.putExtra("lock", FLAG_CANCEL);
				setResult(RESULT_OK, intent);
			}
			super.onBackPressed();
		}

	}

	private void qrConfirm(String longitude, String latitude, String flag,
			String event_id) {
		// Carries the current token and username along with the location, the result flag and the
		// event id.
		QRAuthInfo qrAuthInfo = new QRAuthInfo(token, username, longitude,
				latitude, flag, event_id);

		TelbevoSDK.qrConfirm(VoiceVertifyActivity.this, qrAuthInfo,
				new RequestListener() {

					@Override
					public void onSuccess(Bundle bundle) {

						// Only a success flag forwards the auth token; the screen finishes after
						// any server success.
						if (FLAG_SUCCESS.equals(flag)) {
							// 交出验证结果
							if (null != resultHandler) {
								Message msg = Message.obtain();
								msg.what = 10026;
								Bundle bundle1 = new Bundle();
								bundle1.putString("auth_token",
										TelbevoSDK.getAuthToken());
								msg.setData(bundle1);
								resultHandler.sendMessage(msg);
							}
						}

						finish();
					}

					@Override
					public void onFailed(ErrorInfo errorInfo) {
						// On server failure the screen stays open, showing check_fail plus the
						// server message when one is supplied.
						tv_voice_tips.setText(getString(com.telbevo.sdk.R.string.check_fail));
						if (errorInfo != null) {
							ToastUtils.showToast(getApplicationContext(),
									errorInfo.errorMsg);
						}
					}
				});
	}

	// 停止录音动画
	private void stopAnim() {
		AnimationDrawable animation = (AnimationDrawable) img_voice
				.getBackground();// 获取ImageView上的动画背景
		animation.stop(); // 停止动画
		img_voice.setBackgroundDrawable(null);
		img_voice.setBackgroundResource(com.telbevo.sdk.R.drawable.voice_record_anim);
		tv_click_talk.setVisibility(View.VISIBLE);
	}

	private String formatNumber(String verifyPassword) {

		return null;
	}

	@Bean
	LoginBean mMdLogin;

	@Click(R.id.other_login)
	void clickOtherLogin() {

		// Username is switched to the last uid before voiceDelete, so the voice record removed is
		// that user's.
		username = application.getLastUid();
		mMdLogin.doLogout();
		voiceDelete();

		// Clears every lock setting so that, after logging out, the login screen opened next,
		// prefilled with that uid, starts with no lock or voice training configured.
		settingBean.setLockPatternSet(false);
		settingBean.setLockPatternEnable(false);
		settingBean.setLockPatternType(-1);
		settingBean.setHasVoiceTrain(false);
		startActivity(ConnectIntentBuilder.buildLogin(this.username, null));
		finish();
	}

	/**
	 * 得到token后重新初始化语音验证
	 * 
	 * @param event
	 */
	public void onEvent(MdEvent.TelbevoTokenEvent event) {
		if (event != null) {
			MdEvent.Status status = event.getStatus();

			// Only a Success status refreshes credentials and restarts initialisation; other
			// statuses are ignored.
			if (status == MdEvent.Status.Success) {
				FxLog.d(TAG, "token get success");
				username = settingBean.getUsername();
				token = settingBean.getTelbevoToken();
				img_voice.setEnabled(true);
				initVoiceSdk();
			}
		}
	}

	/**
	 * Requests removal of the voice record for the current token and username; both callbacks are
	 * empty, so the outcome is not acted on.
	 */
	public void voiceDelete() {
		// 实例化实体类对象
		VoiceInfo info = new VoiceInfo(token, username);
		// 调用主类方法和主类传进来的参数
		TelbevoSDK.voiceDelete(this, info, new RequestListener() {
			// 成功会回调的方法
			@Override
			public void onSuccess(Bundle bundle) {

			}

			// 失败会回调的方法
			@Override
			public void onFailed(ErrorInfo errorInfo) {
			}
		});
	}
}

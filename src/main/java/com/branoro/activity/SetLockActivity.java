/*
 * Lets the user draw a new unlock pattern twice and saves it when both drawings match. The first
 * valid drawing goes into mPatterns[0] and is mirrored in the read-only preview, and the second
 * goes into mPatterns[1]; mTime tracks which step is active. On a match the sequence's MD5 is
 * written to the settings bean with the lock flags, and lockSuccess finishes the screen after a
 * short delay. Skip, clear and cancel buttons let the user leave or start again.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.TelbevoSettingBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.MD5Util;
import com.branoro.connect.R;
import com.branoro.widget.lock.LockPatternUtils;
import com.branoro.widget.lock.LockPatternView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_set_lock)
public class SetLockActivity extends MdBaseActivity {

	@ViewById(R.id.lock_view)
	LockPatternView   mLockView;

	@ViewById(R.id.lock_preview)
	LockPatternView   mLockPreView;

	@ViewById(R.id.lock_clear_pattern)
	TextView          mClearTV;

	@ViewById(R.id.lock_set_tips)
	TextView          mTipsTV;

	@ViewById(R.id.lock_set_skip)
	TextView          mSkipTV;

	@Extra
	boolean           isFromLogin;
	@Extra("from")
	String            from;

	@Bean
	ConnectApplicationBean    applicationBean;

	@Bean
	TelbevoSettingBean mSettingBean;

	/**
	 * mTime is 0 while the first pattern is awaited and 1 during confirmation.
	 */
	private String[]  mPatterns;
	private int       mTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so they are already in place when the base class's onCreate
		// runs.
		doNotStartService = true;
		noActionBar = true;
		super.onCreate(savedInstanceState);
	}

	@Click(R.id.lock_set_skip)
	void skipClick() {
		mSettingBean.setSkipLockPattern(true);
		finish();
	}

	@Click(R.id.lock_clear_pattern)
	void clearClick() {
		// Returns to step one; the old mPatterns[0] is overwritten by the next valid drawing.
		mTime = 0;
		mTipsTV.setText(R.string.lock_set_clear_unlock_pic);
		mClearTV.setVisibility(View.INVISIBLE);
		mLockPreView.clearPattern();
	}

	@AfterViews
	protected void afterViews() {
		// Returning true consumes every touch, so the preview only displays the first pattern and
		// cannot be drawn on.
		mLockPreView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		mPatterns = new String[2];
		mLockView.setTactileFeedbackEnabled(false);
		mLockView.setOnPatternListener(new LockPatternView.OnPatternListener() {

			@Override
			public void onPatternStart() {
				mLockView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			}

			@Override
			public void onPatternCleared() {

			}

			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

			}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				// Fewer than three cells is rejected. For example, a two-dot stroke shows the
				// wrong state, is wiped after 500 ms, and mTime does not advance.
				if (pattern == null || pattern.size() < 3) {
					applicationBean.showToast(R.string.lock_set_pwd_error);
					mLockView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					clearPattern(mLockView);

					return;
				}

				mClearTV.setVisibility(View.VISIBLE);
				String data = LockPatternUtils.convertToSequence(pattern);
				if (mTime == 0) {
					mLockPreView.setPattern(LockPatternView.DisplayMode.Correct, pattern);
					mPatterns[0] = data;
					mTipsTV.setText(R.string.lock_set_confirm_lock_pwd);
					clearPattern(mLockView);
					mTime++;
				} else if (mTime == 1) {
					mPatterns[1] = data;
					boolean isMatter = mPatterns[0].equals(mPatterns[1]);
					if (isMatter) {
						// Only the hash of the sequence string is stored, not the sequence itself.
						String md5s = MD5Util.getMd5(data);
						mSettingBean.setLockPattern(md5s);
						mSettingBean.setLockPatternSet(true);
						mSettingBean.setLockPatternEnable(true);
						mSettingBean.setLockPatternType(0);
						lockSuccess();
					} else {
						applicationBean.showToast(R.string.lock_set_confirm_not_matter);
						mLockView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						clearPattern(mLockView);
					}
				}
			}
		});

		// The skip link appears only when the caller passed a non-empty from extra.
		mSkipTV.setVisibility(TextUtils.isEmpty(from) ? View.GONE : View.VISIBLE);

		if (isFromLogin) {

		} else {

		}
	}

	/**
	 * The 500 ms delay leaves the drawn pattern, including any wrong-state colouring, visible
	 * briefly before it is wiped.
	 */
	@UiThread(delay = 500)
	void clearPattern(LockPatternView patternView) {
		patternView.clearPattern();
	}

	@UiThread(delay = 500)
	void lockSuccess() {
		application.setCheckLock(true);
		// From login, the flags already written in onPatternDetected are written again; otherwise
		// a success GestureTrainEvent is posted on the default EventBus.
		if(isFromLogin){
			mSettingBean.setLockPatternSet(true);
			mSettingBean.setLockPatternEnable(true);
			mSettingBean.setLockPatternType(0);
		}else{
			EventBus.getDefault().post(new MdEvent.GestureTrainEvent(MdEvent.Status.Success));
		}
		finish();
	}

	@Click(R.id.lock_set_cancel)
	void cliclCancel(){
		finish();
	}



}

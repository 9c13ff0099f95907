/*
 * Animates a view inside a LinearLayout sliding in or out by tweening one margin: the top margin
 * when the view sits at the bottom, otherwise the bottom margin. The constructor puts the view at
 * its start margin and makes it visible before any frame runs. Each frame of applyTransformation
 * then writes an interpolated margin and requests layout. The last frame sets the end margin and
 * the final visibility exactly once.
 */
package com.branoro.cloud.android.filebrowser;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 自定义动画类
 */
public class ExpandAnimation extends Animation {
	private View mAnimatedView;
	
	private LinearLayout.LayoutParams mViewLayoutParams;
	
	private int mMarginStart;
	
	private int mMarginEnd;
	
	private boolean mIsVisibleAfter = false;
	
	private boolean mWasEndedAlready = false;
	
	private boolean mIsAtBottom = false;
	
	/**
	 * 初始化动画,入口参数分别是 动画作用的 view，动画时长，动画结束后 View 是否可见，View要移动的距离，View 是否位于底部
	 * @param view
	 * @param duration
	 * @param isShow
	 * @param deltaY
	 * @param isAtBottom
	 */
	public ExpandAnimation(View view, int duration, boolean isShow, int deltaY, boolean isAtBottom) {
		setDuration(duration);
		mAnimatedView = view;
		// The view's layout params must be LinearLayout.LayoutParams or this cast throws; the same
		// params object is then edited in place on every frame.
		mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		
		mIsAtBottom = isAtBottom;
		mIsVisibleAfter = isShow;
		
		// 显示时从 -deltaY 移动到 0，隐藏时从 0 移动到 -deltaY
		mMarginStart = isShow ? -deltaY : 0;
		mMarginEnd = isShow ? 0 : -deltaY;

		// 如果是在底部，则设置 topMargin 来进行动画，否则设置 bottomMargin
		if(mIsAtBottom) {
			mViewLayoutParams.topMargin = mMarginStart;
		} else {
			mViewLayoutParams.bottomMargin = mMarginStart;
		}
		mAnimatedView.requestLayout();
		
		mAnimatedView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		
		if (interpolatedTime < 1.0f) {
			// (end - start) * 时间因子 + start，移动到该位置
			if(mIsAtBottom) {
				// Linear step: showing with deltaY 100 gives start -100 and end 0, so at time 0.5
				// the margin is -100 + (int)(100 * 0.5) = -50.
				mViewLayoutParams.topMargin = mMarginStart + (int)((mMarginEnd - mMarginStart) * interpolatedTime);
			} else {
				mViewLayoutParams.bottomMargin = mMarginStart + (int)((mMarginEnd - mMarginStart) * interpolatedTime);
			}
			mAnimatedView.requestLayout();
		} else if (!mWasEndedAlready) {
			if(mIsAtBottom) {
				mViewLayoutParams.topMargin = mMarginEnd;
			} else {
				mViewLayoutParams.bottomMargin = mMarginEnd;
			}
			mAnimatedView.requestLayout();
			
			// 如果是显示，则进行显示设置
			if(mIsVisibleAfter) {
				mAnimatedView.setVisibility(View.VISIBLE);
			} else {
				mAnimatedView.setVisibility(View.GONE);
			}
			mWasEndedAlready = true;
		}
	}
}

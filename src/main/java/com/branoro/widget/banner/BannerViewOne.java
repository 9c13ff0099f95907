/*
 * Auto-scrolling, endlessly looping banner built on ViewPager. The adapter reports a huge page
 * count, setRealCount gives the real item count, and pages map back to items by modulo. A Timer
 * advances one page per interval on the UI thread while touches pause it; an optional indicator
 * row follows the selected item and single taps reach a click listener. initial must run before
 * setRealCount, since its activity drives inflation, the timer and the scroller.
 */
package com.branoro.widget.banner;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class BannerViewOne extends ViewPager {

	private GestureDetector gDetector;
	private View.OnClickListener clickListener;
	private Activity mActivity;
	private Timer timer;

	private int mCount = 0;
	private int mScrollTime = 0;
	private int oldIndex = 0;
	private int curIndex = 0;
	/**
	 * Set by setAdapter so the next setRealCount jumps to the middle of the page range once.
	 */
	private boolean isFirstSetCurretItem = false;
	private int _ovalLayoutId, _ovalLayoutItemId, _focusedId, _normalId;
	private LinearLayout _ovalLayout;

	public BannerViewOne(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initial(Activity mainActivity, int scrollTime) {
		gDetector = new GestureDetector(mainActivity, new TapGestureListener());
		mActivity = mainActivity;
		mScrollTime = scrollTime;

	}

	/**
	 * Needs an adapter already set and initial already called.
	 */
	public synchronized void setRealCount(int count) {
		mCount = count;
		if (getAdapter().getCount() > 1 && isFirstSetCurretItem) {
			isFirstSetCurretItem = false;
			// With an Integer.MAX_VALUE page count and 4 items: 1073741823 minus 1073741823 % 4
			// (3) gives page 1073741820, which maps to item 0 and leaves room to scroll both ways.
			int itcount = getAdapter().getCount() / 2
					- getAdapter().getCount() / 2 % count;
			setCurrentItem(itcount);
		}
		if (mCount == 1) {
			setCurrentItem(0);
		}
		loadOvalLayout();
		// Auto-scroll only with a non-zero interval and more than one item; each call installs a
		// fresh scroller, restarts the timer and replaces the touch listener.
		if (mScrollTime != 0 && mCount > 1) {
			BannerScroller bs = new BannerScroller(mActivity);
			bs.setDuration(this, 500);
			startTimer();
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the event still reach onTouchEvent; any action but UP,
					// including CANCEL, stops the timer, and only UP restarts it.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						startTimer();
					} else {
						stopTimer();
					}
					return false;
				}
			});
		}

	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		isFirstSetCurretItem = true;
	}

	public void setAdapter(PagerAdapter adapter, int count) {
		super.setAdapter(adapter);
		isFirstSetCurretItem = true;
		setRealCount(count);
	}

	public void setOvalLayout(LinearLayout ovalLayout, int ovalLayoutId,
			int ovalLayoutItemId, int focusedId, int normalId) {
		_ovalLayout = ovalLayout;
		_ovalLayoutId = ovalLayoutId;
		_ovalLayoutItemId = ovalLayoutItemId;
		_focusedId = focusedId;
		_normalId = normalId;
		loadOvalLayout();
	}

	/**
	 * Builds one indicator per real item with the first highlighted, and replaces the page
	 * listener so selection moves the highlight; with one item or no activity the row is hidden.
	 */
	private void loadOvalLayout() {
		if (_ovalLayout != null && mActivity != null && mCount > 1) {
			_ovalLayout.setVisibility(View.VISIBLE);
			_ovalLayout.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			for (int i = 0; i < mCount; i++) {
				View iView = inflater.inflate(_ovalLayoutId, null);
				_ovalLayout.addView(iView);
			}
			_ovalLayout.getChildAt(0).findViewById(_ovalLayoutItemId)
					.setBackgroundResource(_focusedId);
			oldIndex = 0;

			setOnChangeSelected(new setOnBannerChangeListener() {
				@Override
				public void onChangeSelected(int i) {
					curIndex = i;
					_ovalLayout.getChildAt(oldIndex)
							.findViewById(_ovalLayoutItemId)
							.setBackgroundResource(_normalId);
					_ovalLayout.getChildAt(curIndex)
							.findViewById(_ovalLayoutItemId)
							.setBackgroundResource(_focusedId);
					oldIndex = curIndex;
				}
			});

		} else if (_ovalLayout != null) {
			_ovalLayout.setVisibility(View.GONE);
		}
	}

	public interface setOnBannerChangeListener {
		public void onChangeSelected(int index);
	}

	/**
	 * setOnPageChangeListener keeps a single listener, so this replaces any earlier one; e.g. page
	 * 1073741821 with 4 items is item 1.
	 */
	public void setOnChangeSelected(final setOnBannerChangeListener listener) {
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				curIndex = position % mCount;
				if (listener != null) {
					listener.onChangeSelected(curIndex);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public int getCurIndex() {
		return curIndex;
	}

	/**
	 * Stopping first keeps at most one timer; the first tick comes after one interval. Timer
	 * threads may not touch views, so each tick hops to the UI thread.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCurrentItem(getCurrentItem() + 1);
					}
				});
			}
		}, mScrollTime, mScrollTime);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes auto-scroll on return to a window, under the same conditions setRealCount uses.
		if (mActivity != null && mScrollTime != 0 && mCount > 1) {
			startTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timer so no page changes are posted while detached.
		stopTimer();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		if (ret) {
			// Once this pager handles a touch, parents are asked not to intercept the rest of the
			// gesture, so swipes do not scroll an enclosing container.
			requestDisallowInterceptTouchEvent(true);
		}
		return ret;
	}

	public void setMyOnClickListener(View.OnClickListener cl) {
		clickListener = cl;
	}

	private void callListener() {
		if (clickListener != null) {
			// curIndex is a real item index, which the adapter maps by modulo; the view passed on
			// is the one instantiateItem returns.
			Object v = getAdapter().instantiateItem(BannerViewOne.this,
					curIndex);
			clickListener.onClick((View) v);
		}
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			callListener();
			return false;
		}

	}

	private float mLastMotionX;
	private final int MOVE_LIMITATION = 20;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCount <= 1) {
			return super.onTouchEvent(ev);
		} else {
			if (gDetector != null) {
				gDetector.onTouchEvent(ev);
			}
			final int action = ev.getAction();
			final float x = ev.getX();
			switch (action) {
			case MotionEvent.ACTION_UP:
				// An UP within 20 px of its DOWN reaches super as a CANCEL, so a short move settles
				// back rather than as a swipe. Taps reach callListener through gDetector above.
				if (Math.abs(x - mLastMotionX) < MOVE_LIMITATION) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					ev.setAction(action);
					return false;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				break;
			}
			return super.onTouchEvent(ev);
		}
	}

	private class BannerScroller extends Scroller {
		public BannerScroller(Context context) {
			super(context);
		}

		public BannerScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		private int mDuration = 500;

		// Replaces the ViewPager's private scroller so page changes use mDuration
		public void setDuration(ViewPager vp, int time) {
			try {
				// If the field lookup or assignment fails, the exception is swallowed and the
				// pager keeps its own scroller.
				Field sField = ViewPager.class.getDeclaredField("mScroller");
				sField.setAccessible(true);
				setmDuration(time);
				sField.set(vp, this);
			} catch (Exception e) {

			}
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// The requested duration is ignored, so every scroll takes mDuration, 500 ms unless
			// changed.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}
	}

}

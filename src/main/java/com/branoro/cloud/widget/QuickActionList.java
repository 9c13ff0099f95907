/*
 * Shows quick actions as a popup list whose size comes from the screen dimensions. The constructor
 * reads display metrics from the hosting Activity, inflates the list layout and sets the popup
 * width. populateQuickActions binds the given actions to the ListView through an anonymous adapter
 * and sends item clicks to the base class's click listener. onMeasureAndLayout places the popup
 * above or below the anchor, whichever side has more room, and dismiss then resets the location
 * view through onDismiss.
 */
package com.branoro.cloud.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.connect.R;

import java.util.List;

/**
 * 快速行动 - 列表样式.
 * 
 */
public class QuickActionList extends QuickActionWidget<QuickAction> {
	/**
	 * Looked up once in the constructor, then used for adapter binding and click handling.
	 */
	private ListView mListView;

	/**
	 * The context must be an Activity, because it is cast to read window metrics; any other
	 * Context throws ClassCastException. The width is 274/640 of the screen width, so a 1080-pixel
	 * screen gives 1080*274/640 = 462 after integer division.
	 */
	public QuickActionList(Context context) {
		super(context);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.cloud_file_multi_operation_list);
		setWidth(dm.widthPixels * 274 / 640);

		// This must come after setContentView, since the list is found inside the content view.
		mListView = (ListView) getContentView().findViewById(R.id.gdi_list);
	}

	@Override
	protected void populateQuickActions(List<QuickAction> quickActions) {
		// Rows read quickActions directly, so the count and row content follow the list passed in;
		// the item id is the position.
		mListView.setAdapter(new BaseAdapter() {
			private ColorStateList mDefaultTextColors;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) convertView;
				if (convertView == null) {
					view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.cloud_file_multi_operation_pan_list_item,
							null);
					// Saves the inflated row's original colors so that a recycled row can be set
					// back to them.
					mDefaultTextColors = view.getTextColors();
				}

				QuickAction action = quickActions.get(position);
				view.setText(action.mTitle);
				// Flagged actions get middle-gray text; otherwise the saved colors are restored so
				// a reused row does not keep gray text from an earlier action.
				if (action.ismIsSetTextColor()) {
					view.setTextColor(QuickActionList.super.getContext().getResources().getColor(R.color.color_txt_middle_gray));
				} else if (mDefaultTextColors != null) {
					view.setTextColor(mDefaultTextColors);
				}
				view.setCompoundDrawablesWithIntrinsicBounds(action.mDrawable, null, null, null);
				// Row height is 11/142 of the screen height; for example, 1920 gives 21120/142 =
				// 148.
				view.setHeight(getScreenHeight() * 11 / 142);
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return quickActions.size();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListView.invalidate();
				// Dismissing before the callback means the listener sees the popup already closed
				// when dismiss-on-click is set.
				if (getDismissOnClick()) {
					dismiss();
				}
				getOnQuickActionClickListener().onQuickActionClicked(QuickActionList.this, position, quickActions.get(position));
			}
		});
	}

	@Override
	protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.MATCH_PARENT);

		// The measured height is needed only to lift the popup above the anchor.
		int rootHeight = contentView.getMeasuredHeight();
		int offset = getArrowOffsetY();

		int dyTop = anchorRect.top;
		int dyBottom = getScreenHeight() - anchorRect.bottom;
		// Example: with a screen height of 1920 and an anchor from 1200 to 1280, dyTop is 1200 and
		// dyBottom is 640, so the popup goes on top at yPos = 1200 - rootHeight + offset. Ties
		// place it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;
		int yPos = onTop ? anchorRect.top - rootHeight + offset : anchorRect.bottom - offset;
		// For example, a 1080-pixel screen gives 1080*4/7 = 617.
		setWidgetSpecs(getScreenWidth() * 4 / 7, yPos, onTop);
	}

	@Override
	public void dismiss() {
		// onDismiss runs after every dismissal through this method, including the dismiss-on-click
		// path.
		super.dismiss();
		onDismiss();
	}

	/**
	 * 当快速选择器关闭时候
	 */
	public void onDismiss() {
		// Acts only when the location view is an ImageView. It resets the icon, stops its
		// animation and redraws both the view and its parent, which is cast to ViewGroup.
		if (mLocationView != null && mLocationView instanceof ImageView) {
			ImageView iv = (ImageView) mLocationView;
			iv.setImageResource(R.drawable.cloud_ic_option);
			iv.clearAnimation();
			iv.invalidate();
			((ViewGroup) iv.getParent()).invalidate();
		}
	}

	/**
	 * Returns the list found in the constructor, or null if that lookup found nothing.
	 */
	public ListView getmListView() {
		if (mListView != null) {
			return mListView;
		}
		return null;
	}
}

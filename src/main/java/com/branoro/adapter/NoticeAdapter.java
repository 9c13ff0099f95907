/*
 * Shows a list of RyMessage notices as rows with an avatar, a formatted time and either the plain
 * body or a spannable built from the message's rich text. Every row uses the same avatar drawable.
 * It starts as the default head and setJid may swap it based on how mServiceNoBean classifies the
 * jid. Rich-text rows hand the string builder a ViewDrawableCallback, so the builder can redraw
 * that text view or refresh the whole list. refresh calls notifyDataSetChanged on the UI thread,
 * and clearData also empties the builder's cache.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.ServiceNoBean;
import com.branoro.core.R;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

@EBean
public class NoticeAdapter extends MdBaseAdapter<RyMessage> {

	@SystemService
	LayoutInflater inflater;
	@Bean
	ConnectApplicationBean applicationBean;
	@RootContext
	Context context;
	@App
	ConnectApplication application;
	@Bean
	ServiceNoBean mServiceNoBean;

	@Bean
	RichTextStringBuilder stringBuilder;

	/**
	 * Passed to the string builder for each rich-text row; set only through setJid.
	 */
	private String jid;
	/**
	 * Shared by all rows, so changing it affects every row on the next bind.
	 */
	int headResId;

	@AfterInject
	void afterInject() {
		headResId = R.drawable.default_head;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no view to recycle; the holder is kept as the
		// view's tag so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(com.branoro.connect.R.layout.view_notice_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RyMessage message = getItem(position);
		if (message != null) {
			RyRooyeeRichText richText = message.getRichText();
			// Set on every bind so link spans in the text respond to taps.
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
			if (richText == null) {// 普通消息
				holder.messageView.setText(message.getBody());
			} else {// 图文
				// The callback wraps this row's text view, so the builder can invalidate it
				// through updateTextView or refresh the list through notifyDataUpdate.
				holder.messageView.setText(stringBuilder.getSpannableString(position, holder.messageView, richText, jid, false, new ViewDrawableCallback(holder.messageView)));
			}
			holder.datetimeView.setVisibility(View.VISIBLE);
			// The message stamp is passed in epoch milliseconds and formatted relative to the
			// current time.
			holder.datetimeView.setText(getRelativeTimeSpanString(context, message.getStamp().getTime()));
			holder.headView.setImageResource(headResId);
		}
		return convertView;
	}

	@Override
	public void clearData() {
		super.clearData();
		// The builder cache is emptied together with the rows.
		stringBuilder.clearCache();
	}

	/**
	 * Forwards builder callbacks to this adapter; updateRemindMessage and setViewTag do nothing,
	 * and getProgressBarView returns null.
	 */
	class ViewDrawableCallback implements RichTextStringBuilder.UpdateCallback {

		private View view;

		ViewDrawableCallback(View view) {
			this.view = view;
		}

		@Override
		public void updateTextView() {
			view.invalidate();
		}

		@Override
		public void updateRemindMessage() {

		}

		@Override
		public void notifyDataUpdate() {
			// Goes through refresh so the list is notified on the UI thread even if the builder
			// calls back from another thread.
			NoticeAdapter.this.refresh();
		}

		@Override
		public void setViewTag(String resourceId) {

		}

		@Override
		public View getProgressBarView() {
			return null;
		}

	}

	private class ViewHolder {
		ImageView headView;
		TextView datetimeView;
		EmojiconTextView messageView;

		public ViewHolder(View convertView) {
			headView = (ImageView) convertView.findViewById(com.branoro.connect.R.id.head_image);
			datetimeView = (TextView) convertView.findViewById(com.branoro.connect.R.id.date_time);
			messageView = (EmojiconTextView) convertView.findViewById(com.branoro.connect.R.id.message_emoji);
		}
	}

	public void setJid(String jid) {
		this.jid = jid;
		// The notice check wins if both match; if neither matches, headResId keeps whatever value
		// it had before.
		if (mServiceNoBean.isNoticeByJid(jid)) {
			headResId = R.drawable.ic_normal_notice;
		} else if (mServiceNoBean.isSystemNoticeByJid(jid)) {
			headResId = R.drawable.ic_normal_sys_notice;
		}
	}

	/**
	 * Returns a time only when the two instants are under 24 hours apart and fall on the same
	 * weekday. It returns a numeric date with year when the years differ, and otherwise the
	 * abbreviated month, day and 24-hour time. Example: now Wednesday 09:00 and a stamp from
	 * Tuesday 22:00 in the same year are 11 hours apart, but the weekdays differ, so the third
	 * format is used. The absolute difference means future stamps are treated the same way.
	 */
	public CharSequence getRelativeTimeSpanString(Context context, long time) {
		long now = System.currentTimeMillis();
		long span = Math.abs(now - time);
		CharSequence result;
		// New Time objects use the default time zone, so the weekday and year comparisons are in
		// local time.
		Time sNowTime = new Time();
		Time sThenTime = new Time();
		sNowTime.set(now);
		sThenTime.set(time);
		int flags;
		if (span < DateUtils.DAY_IN_MILLIS && sNowTime.weekDay == sThenTime.weekDay) {
			flags = DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME;
			result = DateUtils.formatDateTime(context, time, flags);
		} else if (sNowTime.year != sThenTime.year) {
			flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
			result = DateUtils.formatDateTime(context, time, flags);
		} else {
			flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
			result = DateUtils.formatDateTime(context, time, flags);
		}

		return result;
	}

	/**
	 * REUSE runs the body directly when already on the UI thread and posts it there otherwise.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	void refresh() {
		notifyDataSetChanged();
	}
}

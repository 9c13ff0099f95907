/*
 * Binds message rows for a list whose layout depends on which service number `mIdentifier` names:
 * to-do, schedule, mail, or a default layout. Each row shows a date and a read marker, plus
 * sender, body and subject text. Long-pressing the main text opens a copy popup, but only while
 * the list is idle. `setIdentifier` must be called before rows are drawn, because `getView` checks
 * it on every call. `afterInject` must run first, since it creates the XMPP managers and the
 * selection set. In edit mode, a checkbox on each row adds or removes that row's position in
 * `mSelectSet`, which callers read through `getSelectSet`.
 */
package com.branoro.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.widget.LinkTextView;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * The annotated fields are filled by the generated `PushMessageListAdapter_` subclass, which then
 * calls `afterInject`.
 */
@EBean
public class PushMessageListAdapter extends MdBaseAdapter<RyMessage> {

	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	/**
	 * These four managers stay null until `afterInject` fetches them from `xmppBean`.
	 */
	RySessionManager sessionManager;
	RyInviteManager inviteManager;
	RyJidProperty property;
	RyMessageManager mRyMessageManager;

	@RootContext
	Context mContext;
	@Bean
	ServiceNoBean mServiceNoBean;

	@SystemService
	Vibrator vibrator;

	@Bean
	RichTextStringBuilder stringBuilder;

	@Bean
	RyConfigBean configBean;

	// 选中的集合
	private Set<Integer> mSelectSet;

	// 是否编辑模式
	private boolean mIsEditMode;

	// 当前标示
	private String mIdentifier;

	// listview滚动状态
	private boolean isListViewIdle = true;

	// 复制弹窗
	private PopupWindow popupWindow;

	/**
	 * `getView` passes this value to `mServiceNoBean` for every row to choose the layout branch,
	 * so rows drawn before a change keep their old layout until they are drawn again.
	 */
	public void setIdentifier(String mIdentifier) {
		this.mIdentifier = mIdentifier;
	}

	/**
	 * While this is false, `canShowPopupWindow` refuses, so a long press during scrolling opens no
	 * copy popup.
	 */
	public void setListViewIdle(boolean idle) {
		isListViewIdle = idle;
	}

	/**
	 * Returns true only when a popup has been created and is on screen; it is false before the
	 * first long press and after the popup is dismissed.
	 */
	public boolean showCopy() {
		if (popupWindow != null && popupWindow.isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * `mSelectSet` is created here, so it is non-null for `getView` and the selection methods once
	 * injection has finished.
	 */
	@AfterInject
	void afterInject() {
		sessionManager = xmppBean.provideSessionManager();
		inviteManager = xmppBean.provideInviteManager();
		property = xmppBean.provideJidProperty();
		mRyMessageManager = xmppBean.provideMessageManager();
		mSelectSet = new HashSet<Integer>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled row reuses its `Holder` from the tag, so `findViewById` runs only once per
		// inflated row.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_message_list_item, null);
			holder.date_tv = (TextView) convertView
					.findViewById(R.id.view_message_list_item_date);
			holder.title_tv = (LinkTextView) convertView
					.findViewById(R.id.view_message_list_item_title);
			holder.subject_tv = (LinkTextView) convertView
					.findViewById(R.id.view_message_list_item_subject);
			holder.content_tv = (LinkTextView) convertView
					.findViewById(R.id.view_message_list_item_content);
			holder.read = (CheckedTextView) convertView
					.findViewById(R.id.view_message_list_item_read);
			holder.readMail = (CheckedTextView) convertView
					.findViewById(R.id.view_message_list_item_mail_read);
			holder.pc = convertView
					.findViewById(R.id.view_message_list_item_pc);
			holder.select_cb = (CheckBox) convertView
					.findViewById(R.id.view_message_list_item_select);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 消息对象
		RyMessage message = getItem(position);
		if (message != null) {
			Date date = message.getStamp();
			// Shown when the message has no stamp; otherwise the stamp's milliseconds are
			// formatted by `TimeUtil`.
			String timeStr = "00:00";
			if (date != null) {
				timeStr = TimeUtil.formatDateToYMDHM(date.getTime());
			}
			holder.date_tv.setText(timeStr);
			if (message.isRead()) {
				holder.read.setChecked(true);
				holder.readMail.setChecked(true);
			} else {
				holder.read.setChecked(false);
				holder.readMail.setChecked(false);
			}

			// To-do layout: sender as title, body as subject, no content line, and the `pc` marker
			// visible unless the message can be handled on mobile.
			if (mServiceNoBean.isToDoByIdentifier(mIdentifier)) {
				holder.read.setVisibility(View.VISIBLE);
				holder.readMail.setVisibility(View.GONE);
				holder.pc.setVisibility(View.VISIBLE);
				// `canHandleOnMobile` is true only when the extra `mc_mobile` equals "1", so in
				// that case the marker is hidden.
				if (!canHandleOnMobile(position)) {
					holder.pc.setVisibility(View.VISIBLE);
				} else {
					holder.pc.setVisibility(View.GONE);
				}
				setTextView(holder.title_tv, message.getExtra().get(
						"mc_sender"));
				setTextView(holder.subject_tv, message.getBody());
				holder.content_tv.setVisibility(View.GONE);

				holder.subject_tv
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (canShowPopupWindow((LinkTextView) v)) {
									showPopupWindow(v);
								}
								return true;
							}
						});
			} else if (mServiceNoBean.isScheduleByIdentifier(mIdentifier)) {

				// Schedule layout: the body is URL-decoded as UTF-8 before display (for example
				// "a%20b" becomes "a b"), the subject goes in the content line, and only the
				// content line gets the copy long-press.
				holder.read.setVisibility(View.VISIBLE);
				holder.readMail.setVisibility(View.GONE);
				holder.pc.setVisibility(View.GONE);
				setTextView(holder.title_tv, message.getExtra().get(
						"mc_sender"));
				try {
					String msg = URLDecoder.decode(message.getBody(), "UTF-8");
					setTextView(holder.subject_tv, msg);
					setTextView(holder.content_tv, message.getSubject());
					holder.content_tv
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									if (canShowPopupWindow((LinkTextView) v)) {
										showPopupWindow(v);
									}
									return true;
								}
							});

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else if (mServiceNoBean.isMailByIdentifier(mIdentifier)) {
				// Mail layout: a separate mail read marker replaces the normal one, and the body
				// is limited to one line with the subject shown below it.
				holder.read.setVisibility(View.GONE);
				holder.readMail.setVisibility(View.VISIBLE);
				holder.pc.setVisibility(View.GONE);
				holder.subject_tv.setMaxLines(1);
				setTextView(holder.title_tv, message.getExtra().get(
						"mc_sender"));
				setTextView(holder.subject_tv, message.getBody());
				setTextView(holder.content_tv, message.getSubject());
				holder.content_tv
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (canShowPopupWindow((LinkTextView) v)) {
									showPopupWindow(v);
								}
								return true;
							}
						});
			} else {
				// Default layout: body and subject are set directly, without `setTextView`, so an
				// empty value leaves its view visible with no text.
				holder.read.setVisibility(View.VISIBLE);
				holder.readMail.setVisibility(View.GONE);
				holder.pc.setVisibility(View.GONE);
				holder.content_tv.setVisibility(View.GONE);
				holder.pc.setVisibility(View.GONE);
				holder.title_tv.setText(message.getBody());
				holder.subject_tv.setText(message.getSubject());
				holder.subject_tv
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (canShowPopupWindow((LinkTextView) v)) {
									showPopupWindow(v);
								}
								return true;
							}
						});
			}
			// 选中
			boolean selected = mSelectSet.contains(position);
			// The new listener is attached before `setChecked`. Any change that `setChecked` fires
			// then reaches this row's listener rather than the listener left from the row the view
			// was recycled from.
			if (mIsEditMode) {
				holder.select_cb.setVisibility(View.VISIBLE);
				holder.select_cb
						.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									mSelectSet.add(position);
								} else {
									mSelectSet.remove(position);
								}
							}
						});
				holder.select_cb.setChecked(selected);
			} else {
				// Leaving edit mode drops the selection only for rows as they are drawn; positions
				// of rows not redrawn stay in the set.
				if (selected) {
					mSelectSet.remove(position);
				}
				holder.select_cb.setVisibility(View.GONE);
			}
		} else {
			// For a null item, only the checkbox is hidden; the other views keep what the recycled
			// row last showed.
			holder.select_cb.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 是否可以弹出复制框
	 */
	private boolean canShowPopupWindow(LinkTextView textView) {
		// Both conditions must hold: the list is not scrolling, and the pressed `LinkTextView`
		// reports `isClickableSpan()` as false.
		if (isListViewIdle && !textView.isClickableSpan()) {
			return true;
		}
		return false;
	}

	/**
	 * 消息复制
	 */
	private void showPopupWindow(final View v) {
		// Builds a new popup on every call and stores it in `popupWindow`; `showCopy` reports on
		// that field.
		View toastView = LayoutInflater.from(mContext).inflate(
				R.layout.chat_popup_window, null);
		popupWindow = new PopupWindow(toastView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		View chat_toast_copy = toastView.findViewById(R.id.chat_toast_copy);
		View chat_toast_transpond = toastView
				.findViewById(R.id.chat_toast_transpond);
		View chat_toast_separated = toastView
				.findViewById(R.id.chat_toast_separated);
		// Only the copy action is offered here; the forward action and its separator are hidden.
		chat_toast_transpond.setVisibility(View.GONE);
		chat_toast_separated.setVisibility(View.GONE);

		// set focusable attribute
		popupWindow.setFocusable(true);
		// With a background drawable set, a touch outside the popup dismisses it, including on
		// older platform versions.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Gravity 0 places the popup by absolute screen coordinates. Example: a view at (20, 800)
		// on a 1080-wide display gives x = 20 + 540 − 60 = 500 and y = 700.
		popupWindow.showAtLocation(v, 0, location[0]
				+ ScreenUtil.getDisplayWidth(mContext) / 2 - 60,
				location[1] - 100);

		// 复制消息
		chat_toast_copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The copy button dismisses the popup, then copies the text of the long-pressed
				// view `v`, not of the button that was clicked.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				ClipboardManager copy = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				TextView tv = (TextView) v;
				copy.setText(tv.getText().toString());
				applicationBean.showToast(R.string.mc_copy_success);
			}
		});

		// 震动提示
		vibrator.vibrate(50);
	}

	/**
	 * 设置文本信息：如果没有则不显示该项
	 */
	private void setTextView(TextView tv, String msg) {
		// Null or empty text hides the view; otherwise it is made visible again, which undoes a
		// hide left by a recycled row.
		if (TextUtils.isEmpty(msg)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(msg);
		}
	}

	/**
	 * 是否可以在移动端处理
	 */
	private boolean canHandleOnMobile(int position) {
		// Returns false for a missing item, missing extras, or an `mc_mobile` value other than
		// "1". `containsKey` runs first, so `equals` is never called on a null value.
		RyMessage myMessage = getItem(position);
		if (myMessage != null && myMessage.getExtra() != null) {
			if (myMessage.getExtra().containsKey("mc_mobile")
					&& myMessage.getExtra().get("mc_mobile").equals("1")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Takes effect as rows are next drawn, since `getView` checks the flag for each row.
	 */
	public void setEditMode(boolean active) {
		mIsEditMode = active;
	}

	/**
	 * Positions are list indexes, so they refer to different messages if the data is reordered.
	 */
	public void addToSelectSet(int position) {
		mSelectSet.add(position);
	}

	/**
	 * Returns the adapter's own set, so callers' changes also change what `getView` shows as
	 * checked.
	 */
	public Set<Integer> getSelectSet() {
		return mSelectSet;
	}

	/**
	 * Caches a row's child views so that binding a recycled row needs no further lookups.
	 */
	static class Holder {
		public TextView date_tv;
		public CheckedTextView read;
		public CheckedTextView readMail;
		public LinkTextView title_tv;
		public LinkTextView subject_tv;
		public LinkTextView content_tv;
		public View pc;
		public CheckBox select_cb;
	}

}

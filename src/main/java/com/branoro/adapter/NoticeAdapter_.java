/*
 * Fills NoticeAdapter's injected fields from a Context and makes refresh safe to call from any
 * thread. getInstance_ builds a new adapter each time. init_ looks up the inflater, application
 * and beans, stores the context, then calls afterInject so the default avatar is set only after
 * the fields exist.
 */
package com.branoro.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.ServiceNoBean_;

public final class NoticeAdapter_ extends NoticeAdapter {
	private Context context_;
	/**
	 * Bound to the main looper so refresh calls from other threads run on the UI thread.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	private NoticeAdapter_(Context context) {
		context_ = context;
		init_();
	}

	public static NoticeAdapter_ getInstance_(Context context) {
		return new NoticeAdapter_(context);
	}

	private void init_() {
		inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		application = ConnectApplication_.getInstance();
		mServiceNoBean = ServiceNoBean_.getInstance_(context_);
		stringBuilder = RichTextStringBuilder_.getInstance_(context_);
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		context = context_;
		afterInject();
	}

	/**
	 * Repeats init_ with the new context. This replaces every bean and resets headResId to the
	 * default, so the avatar chosen by an earlier setJid is lost until setJid is called again.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public void refresh() {
		// On the main thread the list is notified at once; otherwise the notify is posted to the
		// main thread and runs later.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.refresh();
		} else {
			handler_.post(new Runnable() {
				public void run() {
					NoticeAdapter_.super.refresh();
				}
			});
		}
	}
}

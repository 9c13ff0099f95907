/*
 * Creates one ConnectApplicationBean_ for the whole process and runs each of its inherited calls
 * on a suitable thread. The first getInstance_ builds it on the application context and fills the
 * injected beans in init_, which then runs afterInject. Every later call returns that same object.
 * Toast and image-loading calls run the parent method directly when already on the main thread.
 * From any other thread they post the call to a main-looper Handler, so the caller returns before
 * the work is done. The refresh, roaming-message and language calls, and the two-argument
 * loadHeadImage, hand the parent method to BackgroundExecutor instead, and pass any Throwable to
 * the default uncaught-exception handler.
 */
package com.branoro.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConnectApplicationBean_
		extends ConnectApplicationBean {

	private Context context_;
	/**
	 * Bound to the main looper when the bean is built, so posted runnables run on the UI thread
	 * whichever thread created the instance.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	/**
	 * Null until the first getInstance_ call, then holds the single shared instance.
	 */
	private static ConnectApplicationBean_ instance_;

	public static ConnectApplicationBean_ getInstance_(Context context) {
		if (instance_ == null) {
			// The active OnViewChangedNotifier is set aside while the bean and its dependencies
			// are built, then put back, so their construction does not report to whatever notifier
			// the caller had installed.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			// Keeps the application context rather than the caller's, so the process-wide
			// singleton does not hold on to an Activity.
			instance_ = new ConnectApplicationBean_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private ConnectApplicationBean_(Context context) {
		context_ = context;
	}

	/**
	 * Every dependency is fetched through its own getInstance_, which creates that singleton on
	 * first use. afterInject runs last so it sees every field already filled.
	 */
	private void init_() {
		serviceNoBean = com.branoro.bean.ServiceNoBean_.getInstance_(context_);
		configBean = com.branoro.bean.RyConfigBean_.getInstance_(context_);
		pluginBean = com.branoro.bean.PluginBean_.getInstance_(context_);
		xmppBean = com.branoro.bean.RyXMPPBean_.getInstance_(context_);
		appBean = com.branoro.bean.AppBean_.getInstance_(context_);
		// Sets the context field inherited from the parent chain, which parent code reads.
		context = context_;
		afterInject();
	}

	public void showToast(final String msg) {
		// Compares the calling thread with the main looper's thread. On the main thread the toast
		// is shown synchronously; otherwise post returns at once and the toast appears later.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.showToast(msg);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					// The qualified super is needed because a plain super inside the anonymous
					// Runnable would refer to Object, not to the parent bean.
					ConnectApplicationBean_.super.showToast(msg);
				}
			});
		}
	}

	public void loadUrlImage(final ImageView imageView, final String url,
			final int defaultRes, final int round) {
		// The parameters are final so the posted Runnable can capture them. The parent loader runs
		// on the main thread in both branches.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadUrlImage(imageView, url, defaultRes, round);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadUrlImage(imageView, url,
							defaultRes, round);
				}
			});
		}
	}

	public void loadUrlImage(final ImageView imageView, final String url,
			final Drawable defaultDrawable,
			final ImageLoadingListener imageLoadingListener) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadUrlImage(imageView, url, defaultDrawable,
					imageLoadingListener);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super
							.loadUrlImage(imageView, url, defaultDrawable,
									imageLoadingListener);
				}
			});
		}
	}

	public void showToast(final int resId) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.showToast(resId);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.showToast(resId);
				}
			});
		}
	}

	public void loadUrlImage(final ImageView imageView, final String url,
			final int defaultRes, final int round,
			final ImageLoadingListener listener) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadUrlImage(imageView, url, defaultRes, round, listener);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadUrlImage(imageView, url,
							defaultRes, round, listener);
				}
			});
		}
	}

	public void loadResourceImage(final ImageView imageView,
			final long resourceId) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadResourceImage(imageView, resourceId);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadResourceImage(imageView,
							resourceId);
				}
			});
		}
	}

	public void loadHeadImageBackground(final ImageView imageView,
			final String jid) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadHeadImageBackground(imageView, jid);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadHeadImageBackground(
							imageView, jid);
				}
			});
		}
	}

	public void loadHeadImage(final ImageView imageView, final String jid,
			final boolean isContactImage) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadHeadImage(imageView, jid, isContactImage);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadHeadImage(imageView, jid,
							isContactImage);
				}
			});
		}
	}

	/**
	 * Returns nothing, so running it through the main-thread post gives the caller no result
	 * either way.
	 */
	public void getResourceImage(final long resourceId) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.getResourceImage(resourceId);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.getResourceImage(resourceId);
				}
			});
		}
	}

	public void loadResourceImage(final ImageView imageView,
			final long resourceId, final DisplayImageOptions options) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.loadResourceImage(imageView, resourceId, options);
		} else {
			handler_.post(new Runnable() {
				public void run() {
					ConnectApplicationBean_.super.loadResourceImage(imageView,
							resourceId, options);
				}
			});
		}
	}

	/**
	 * Unlike the three-argument loadHeadImage, this overload always runs on a background thread.
	 * The Task arguments are id "", no delay and serial "loadImage".
	 */
	public void loadHeadImage(final ImageView imageView, final String jid) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "loadImage") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.loadHeadImage(imageView, jid);
				} catch (Throwable e) {
					// Any failure in the background task is forwarded to the default
					// uncaught-exception handler rather than being dropped silently.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void refreshOrganization() {
		// refreshOrganization, refreshGroup, refreshVCard, refreshDiscuss and changeImLanguage all
		// share the serial "connect", so BackgroundExecutor runs them one after another in
		// submission order.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "connect") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.refreshOrganization();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void refreshGroup() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "connect") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.refreshGroup();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void refreshVCard() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "connect") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.refreshVCard();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void refreshDiscuss() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "connect") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.refreshDiscuss();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void dealRoamingMessage() {
		// Uses an empty serial rather than "connect", so this task is not placed in the "connect"
		// queue.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.dealRoamingMessage();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void changeImLanguage() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "connect") {
			public void execute() {
				try {
					ConnectApplicationBean_.super.changeImLanguage();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}

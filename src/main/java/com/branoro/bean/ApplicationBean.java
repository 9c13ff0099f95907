/*
 * Sets up the process-wide Universal Image Loader once after injection, and provides helpers that
 * show images and toasts. afterInject configures the loader's threads, a disk cache in the
 * RyDirectory cache directory or the app cache directory, and an HTTPS-capable downloader. The
 * image helpers all go through ImageLoader.getInstance(), so they rely on afterInject having run
 * first. The loadUrlImage overloads put a placeholder into the view, reuse it for the loading,
 * empty-URL and failure states, and can round the corners.
 */
package com.branoro.bean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.branoro.common.util.ScreenUtil;
import com.branoro.core.R;
import com.branoro.helper.HttpsImageDownloader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lannonix.unicorn.storage.impl.RyDirectoryImpl;
import com.lannonix.unicorn.storage.interfaces.RyDirectory;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class ApplicationBean extends BaseBean {

	/**
	 * Created in afterInject, so it is null before injection finishes.
	 */
	RyDirectory directory;

	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
		directory = new RyDirectoryImpl(context);
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		// Three loader threads, at priority NORM_PRIORITY - 2 (5 - 2 = 3), with the most recently
		// queued request served first.
		builder.threadPoolSize(3);
		builder.threadPriority(Thread.NORM_PRIORITY - 2);
		builder.tasksProcessingOrder(QueueProcessingType.LIFO);
		// Falls back to the app's own cache directory when RyDirectory offers none.
		if (directory.getCacheDir() != null) {
			builder.diskCache(new UnlimitedDiskCache(directory.getCacheDir()));
		} else {
			builder.diskCache(new UnlimitedDiskCache(context.getCacheDir()));
		}
		// Limits of 100 MB (100 × 1024 × 1024 = 104,857,600 bytes) and 1000 files.
		builder.diskCacheSize(100 * 1024 * 1024);
		builder.diskCacheFileCount(1000);
		builder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
		// Passing false turns off the decoder's logging.
		builder.imageDecoder(new BaseImageDecoder(false));
		builder.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
		builder.imageDownloader(new HttpsImageDownloader(context));
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(builder.build());
	}

	public RyDirectory getDirectory() {
		return directory;
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * The corner radius is half the view's width. For example, a 200 px wide view gets a radius of
	 * 100. A view not yet laid out reports width 0, and 90 dp converted to pixels is used instead.
	 */
	public void loadUrlImageRound(ImageView imageView, String url, int defaultRes) {
		int w = imageView.getWidth() / 2;
		if (w == 0) {
			w = ScreenUtil.dip2px(imageView.getContext(), 90f);
		}
		loadUrlImage(imageView, url, defaultRes, w);
	}

	/**
	 * With REUSE, the body runs at once on the UI thread and is posted there from any other
	 * thread.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void loadUrlImage(ImageView imageView, final String url, int defaultRes, int radius) {
		// A resource id of 0 means no placeholder was chosen, so the app icon is used instead.
		if (defaultRes == 0) {
			defaultRes = R.drawable.appicon;
		}
		int newDefaultRes = defaultRes;
		imageView.setImageResource(newDefaultRes);
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.showImageOnLoading(newDefaultRes);
		options.showImageForEmptyUri(newDefaultRes);
		options.showImageOnFail(newDefaultRes);
		options.cacheInMemory(true);
		options.imageScaleType(ImageScaleType.EXACTLY);
		options.cacheOnDisk(true);
		options.considerExifParams(true);
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
		options.bitmapConfig(Bitmap.Config.RGB_565);
		// A radius of zero or less keeps the loader's default displayer, so the image is not
		// rounded.
		if (radius > 0) {
			options.displayer(new RoundedBitmapDisplayer(radius));
		}
		getImageLoader().displayImage(url, imageView, options.build());
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void loadUrlImage(ImageView imageView, final String url, int defaultRes, int radius, ImageLoadingListener listener) {
		if (defaultRes == 0) {
			defaultRes = R.drawable.appicon;
		}
		int newDefaultRes = defaultRes;
		imageView.setImageResource(newDefaultRes);
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.showImageOnLoading(newDefaultRes);
		options.showImageForEmptyUri(newDefaultRes);
		options.showImageOnFail(newDefaultRes);
		options.cacheInMemory(true);
		options.imageScaleType(ImageScaleType.EXACTLY);
		options.cacheOnDisk(true);
		options.considerExifParams(true);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		if (radius > 0) {
			options.displayer(new RoundedBitmapDisplayer(radius));
		}
		getImageLoader().displayImage(url, imageView, options.build(), listener);
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void loadUrlImage(ImageView imageView, final String url, Drawable defaultDrawable, ImageLoadingListener imageLoadingListener) {
		// A null drawable becomes a transparent one, so the view is cleared rather than left
		// showing an old image. This overload never rounds corners.
		if (defaultDrawable == null) {
			defaultDrawable = new ColorDrawable(Color.TRANSPARENT);
		}
		imageView.setImageDrawable(defaultDrawable);
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.showImageOnLoading(defaultDrawable);
		options.showImageForEmptyUri(defaultDrawable);
		options.showImageOnFail(defaultDrawable);
		options.cacheInMemory(true);
		options.imageScaleType(ImageScaleType.EXACTLY);
		options.cacheOnDisk(true);
		options.considerExifParams(true);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		getImageLoader().displayImage(url, imageView, options.build(), imageLoadingListener);
	}

	/**
	 * Radius 0 with default resource 0 gives the app icon as placeholder and no rounding.
	 */
	public void loadUrlImage(ImageView imageView, String url) {
		loadUrlImage(imageView, url, 0, 0);
	}

	public void loadUrlImage(ImageView imageView, String url, int defaultRes) {
		loadUrlImage(imageView, url, defaultRes, 0);
	}

	public void loadUrlImage(ImageView imageView, String url, int defaultRes, ImageLoadingListener listener) {
		loadUrlImage(imageView, url, defaultRes, 0, listener);
	}

	/**
	 * Sets no placeholder and is not routed to the UI thread, so it runs on the caller's thread.
	 */
	public void loadImage(ImageView imageView, final String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		getImageLoader().displayImage(url, imageView, options);
	}

	/**
	 * Short toasts shown through the UI thread with the bean's context.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showToast(int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

}

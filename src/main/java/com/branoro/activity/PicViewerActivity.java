/*
 * Read-only pager over the array of image URLs passed as "urls", opening at the index given by
 * "url_pos". afterViews sets the action bar title. Only when urls is present does it create the
 * adapter and call handleData, which runs off the UI thread just to hand over to refreshView on
 * the UI thread. refreshView attaches the adapter, selects pos, and keeps the "n/total" counter in
 * step with swipes. When urls is absent, no adapter is created and the pager stays empty.
 */
package com.branoro.activity;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.widget.HackyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import uk.co.senab.photoview.PhotoView;

@EActivity(R.layout.activity_photo_view)
public class PicViewerActivity extends MdBaseActivity {


    @ViewById(R.id.pager_number)
    TextView pagerNum;

    @ViewById(R.id.photo_view_pager)
    HackyViewPager photoViewPager;

    @StringRes(com.branoro.core.R.string.photo_viewer)
    String photo_viewer;

    @Extra("urls")
    String[] urls;

    /**
     * Boxed Integer, unboxed when it is passed to setCurrentItem.
     */
    @Extra("url_pos")
    Integer pos;

    //管理器
    RyMessageManager messageManager;

    private PhotoPageAdapter adapter;

    @SystemService
    LayoutInflater inflater;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    RyXMPPBean xmppBean;

    @AfterViews
    void afterViews() {
        messageManager = xmppBean.provideMessageManager();
        // The title goes on the base activity's custom action bar, which stays visible here since
        // noActionBar is not set.
        getCustomActionBar().setTitle(photo_viewer);
        if (urls != null) {
            adapter = new PhotoPageAdapter();
            // handleData is called only together with the adapter it needs, so refreshView never
            // runs without one.
            handleData();
        }
    }

    @Background
    void handleData() {
        // Nothing is loaded in the background; this only passes control to refreshView on the UI
        // thread.
        refreshView();
    }

    @UiThread
    void refreshView() {
        photoViewPager.setAdapter(adapter);
        // ViewPager clamps an index beyond the last page, so with 3 URLs a pos of 5 shows the
        // third.
        photoViewPager.setCurrentItem(pos);
        // The counter reads back the pager's actual current item, so it matches the page really
        // shown after any clamping.
        showPagerNum(photoViewPager.getCurrentItem());
        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showPagerNum(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    void showPagerNum(int postion) {
        // The page number is one-based, so position 0 of 4 pages shows "1/4".
        pagerNum.setText((postion + 1) + "/" + adapter.getCount());
    }

    /**
     * The URL is passed to the image loader unchanged, so it must already carry a scheme the
     * loader understands. Caching, decoding and progress handling match the other viewers.
     */
    void showPhotoImage(final PhotoView photoView, final TextView progressTv, String url) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.chat_image_downloading);          // 设置图片在下载期间显示的图片
        builder.showImageForEmptyUri(R.drawable.chat_image_download_failed);  // 设置图片Uri为空或是错误的时候显示的图片
        builder.showImageOnFail(R.drawable.chat_image_download_failed);       // 设置图片加载/解码过程中错误时候显示的图片
        builder.cacheInMemory(false);                            // 设置下载的图片是否缓存在内存中
        builder.cacheOnDisk(true);                              // 设置下载的图片是否缓存在SD卡中
        builder.imageScaleType(ImageScaleType.EXACTLY);   // 图片缩放方式 EXACTLY EXACTLY_STRETCHED IN_SAMPLE_INT NONE IN_SAMPLE_POWER_OF_2
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = builder.build();
        applicationBean.getImageLoader().displayImage(url, photoView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                progressTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                progressTv.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                progressTv.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressTv.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                FxLog.i("ImageLoadingProgressListener current=" + current + " total=" + total);
                if (total > 0) {
                    // The total > 0 check avoids dividing by zero. For example, current 300 and
                    // total 1200 give "25%".
                    progressTv.setText((current * 100 / total) + "%");
                }

            }
        });
    }

    /**
     * One page per array element; the array length is fixed, so the page count never changes while
     * the screen is open.
     */
    class PhotoPageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View photoItemView = inflater.inflate(R.layout.view_photo_item, null);
            PhotoView photoView = (PhotoView) photoItemView.findViewById(R.id.photoView);
            TextView progress_tv = (TextView) photoItemView.findViewById(R.id.progress_tv);
            showPhotoImage(photoView, progress_tv, urls[position]);
            // Each page view is added to the container and returned as its own key, matching the
            // identity check in isViewFromObject.
            container.addView(photoItemView);
            return photoItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

/*
 * Shows a swipeable, zoomable gallery of images with an "n/total" counter, and saves the chosen
 * image by copying its disk-cached file into the download folder. After the views are bound,
 * afterViews sets up the title bar and calls handleData, which runs off the UI thread. handleData
 * fills imageList from every image element in the chat messages of jid, reversed, or else from the
 * urls extra. refreshView then runs on the UI thread even after a failure: it attaches
 * PhotoPageAdapter, which reads imageList live, jumps to the page equal to url, and keeps the
 * counter in step with swipes.
 */
package com.branoro.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileCopeTool;
import com.branoro.connect.R;
import com.branoro.widget.HackyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_photo_view)
public class PhotoViewerActivity extends MdBaseActivity {


    @ViewById
    TextView pager_number;

    @ViewById
    HackyViewPager photo_view_pager;

    @StringRes
    String photo_viewer;

    @ViewById
    TextView common_title_tv;

    @ViewById
    TextView common_left_tv;


    @ViewById
    RelativeLayout common_title_layout;

    @ViewById
    TextView common_right_tv;

    @ViewById
    View common_line;

    @Extra
    String jid;

    @Extra
    ArrayList<String> urls;

    @Extra
    String url;


    //管理器
    private RyMessageManager messageManager;
    //图片列表
    private List<String> imageList;

    private PhotoPageAdapter adapter;

    @SystemService
    LayoutInflater inflater;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    RyXMPPBean xmppBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate so it is already in place for whatever the base
        // class does there.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {

        messageManager = xmppBean.provideMessageManager();
        // The list and adapter are created before handleData runs, because the background task
        // fills this list and refreshView attaches this adapter.
        imageList = new ArrayList<>();
        adapter = new PhotoPageAdapter();
        common_title_tv.setText(photo_viewer);
        common_left_tv.setVisibility(View.VISIBLE);
        common_right_tv.setText(com.branoro.core.R.string.save);
        common_right_tv.setVisibility(View.VISIBLE);
        common_line.setVisibility(View.VISIBLE);
        // handleData is a background method, so this call returns at once and the message query
        // runs off the UI thread.
        handleData();
    }

    @Background
    void handleData() {
        try {
            // Clearing first means a second call rebuilds the list instead of appending duplicate
            // entries.
            imageList.clear();
            if (!TextUtils.isEmpty(jid)) {
                int messagesCount = messageManager.getImageMessagesCount(jid);
                // The count is read first so a single range query from 0 covers every image
                // message of the conversation.
                List<RyMessage> messages = messageManager.getImageMessages(jid, 0, messagesCount);
                RyRooyeeRichText richText;
                for (RyMessage message : messages) {
                    richText = message.getRichText();
                    // A message without rich text adds no images.
                    if (richText == null) {
                        continue;
                    }
                    // One message can hold several image elements; each one is added in element
                    // order.
                    for (RyRooyeeRichText.RyRichElement element : richText.getElements()) {
                        if (element instanceof RyRooyeeRichText.RyRichImage) {
                            RyRooyeeRichText.RyRichImage image = (RyRooyeeRichText.RyRichImage) element;
                            imageList.add(image.getUri().toString());
                        }
                    }
                }
                // This reverses the collected order. With images A, B, C collected in that order,
                // the pager shows C, B, A.
                Collections.reverse(imageList);
            } else if (urls != null) {

                // The urls extra is used only when jid is empty. With neither given, the list
                // stays empty and the counter reads 0/0.
                imageList.addAll(urls);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the list may hold just the images collected before
            // it.
            FxLog.e(e.getMessage());
        } finally {
            // refreshView sits in finally so the pager always gets its adapter, even after an
            // exception.
            refreshView();
        }

    }

    @UiThread
    void refreshView() {
        photo_view_pager.setAdapter(adapter);
        int pos = 0;
        // The index of url is found by linear search. With imageList [a, b, c] and url "b", pos
        // ends at 1. If url is absent, pos ends at the list size, which ViewPager clamps to the
        // last page.
        if (!TextUtils.isEmpty(url) && !imageList.isEmpty()) {

            for (String uri : imageList) {
                if (url.equals(uri)) break;
                pos++;

            }
            photo_view_pager.setCurrentItem(pos);

        }
        // The listener is attached only below, so the first page's counter must be shown
        // explicitly here.
        showPagerNum(photo_view_pager.getCurrentItem());
        photo_view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

    @Click(R.id.common_left_layout)
    void clickBack() {
        finish();
    }

    @Click(R.id.common_right_layout)
    void clickSave() {

        // The url extra takes precedence, and the current page's entry is used only when no url
        // was passed.
        String url = this.url;
        if (TextUtils.isEmpty(url)) {
            int pos = photo_view_pager.getCurrentItem();
            // The size check keeps an empty list or an out-of-range page from being read.
            if (imageList != null && imageList.size() > pos) url = imageList.get(pos);
        }
        if (TextUtils.isEmpty(url)) {
            applicationBean.showToast("保存失败！");
        } else {
            // Only an image already in the image loader's disk cache can be saved. When no cached
            // file exists, nothing happens and no toast is shown.
            File file = applicationBean.getImageLoader().getDiskCache().get(url);
            if (file != null && file.exists()) {
                try {

                    File dstFile = new File(URL.DOWNLOAD_FILES_PATH);
                    if (dstFile.exists()) {
                        if (dstFile.isDirectory()) dstFile.deleteOnExit();
                    } else {
                        // Creates the download folder, with any missing parents, when it does not
                        // exist yet.
                        dstFile.mkdirs();
                    }
                    // The copy keeps the cache file's name inside the download folder.
                    dstFile = new File(dstFile.getAbsolutePath() + File.separator + file.getName());
                    FileCopeTool.copyFile(file, dstFile);
                    applicationBean.showToast("保存成功在：" + dstFile.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    applicationBean.showToast("保存失败！");
                }

            }
        }
    }

    void showPagerNum(int postion) {
        // With no pages the counter shows "0/0"; otherwise it is one-based, so position 2 of 5
        // pages shows "3/5".
        pager_number.setText((adapter.getCount() == 0 ? 0 : postion + 1) + "/" + adapter.getCount());
    }

    /**
     * Starts an asynchronous load of url into photoView, cached on disk but not in memory and
     * decoded as RGB_565. The listeners switch the scale type and show or hide the percentage text
     * in progressTv.
     */
    void showPhotoImage(final PhotoView photoView, final TextView progressTv, String url) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.chat_image_downloading);          // 设置图片在下载期间显示的图片
        builder.showImageForEmptyUri(R.drawable.chat_image_download_failed);  // 设置图片Uri为空或是错误的时候显示的图片
        builder.showImageOnFail(R.drawable.chat_image_download_failed);       // 设置图片加载/解码过程中错误时候显示的图片
        builder.cacheInMemory(false);                            // 设置下载的图片是否缓存在内存中
        builder.cacheOnDisk(true);                              // 设置下载的图片是否缓存在SD卡中
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = builder.build();
        applicationBean.getImageLoader().displayImage(url, photoView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                // The loading placeholder is centred without being enlarged; FIT_CENTER is applied
                // only once the real bitmap arrives.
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
                // The total > 0 check avoids dividing by zero when the size is unknown. For
                // example, current 512 and total 2048 give "25%".
                if (total > 0) {
                    progressTv.setText((current * 100 / total) + "%");
                }

            }
        });
    }

    /**
     * Builds one freshly inflated page per imageList entry. instantiateItem returns the page view
     * itself as the key, which is why isViewFromObject compares by identity.
     */
    class PhotoPageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View photoItemView = inflater.inflate(R.layout.view_photo_item, null);
            PhotoView photoView = (PhotoView) photoItemView.findViewById(R.id.photoView);
            TextView progress_tv = (TextView) photoItemView.findViewById(R.id.progress_tv);
            showPhotoImage(photoView, progress_tv, imageList.get(position).toString());
            // Tapping a photo toggles the title bar, so the image can be viewed full screen.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (common_title_layout.isShown()) {
                        common_title_layout.setVisibility(View.GONE);
                    } else {
                        common_title_layout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The page must be added to the container here; destroyItem removes the same view when
            // the pager drops it.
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

package com.branoro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_photo_view)
public class PhotoViewerChooserActivity extends MdBaseActivity {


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


    private PhotoPageAdapter adapter;

    @SystemService
    LayoutInflater inflater;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    RyXMPPBean xmppBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {

        messageManager = xmppBean.provideMessageManager();
        adapter = new PhotoPageAdapter();
        common_title_tv.setText(photo_viewer);
        common_left_tv.setVisibility(View.VISIBLE);
        common_line.setVisibility(View.VISIBLE);
        common_right_tv.setText(com.branoro.core.R.string.delete);
        common_right_tv.setVisibility(View.VISIBLE);
        // The list comes straight from the urls extra, so the pager is built right away with no
        // background step.
        refreshView();

    }


    void refreshView() {
        // With an empty list no adapter is attached and the counter is left as it is.
        if (!urls.isEmpty()) {
            photo_view_pager.setAdapter(adapter);
            int pos = 0;
            if (!TextUtils.isEmpty(url)) {
                // Matching ignores case. With urls ["/a.JPG", "/b.jpg"] and url "/A.jpg", pos ends
                // at 0. If there is no match, pos ends at the list size, which ViewPager clamps to
                // the last page.
                for (String uri : urls) {
                    if (url.equalsIgnoreCase(uri)) break;
                    pos++;
                }
                photo_view_pager.setCurrentItem(pos);
            }
            // Besides the counter, this call sets url to the path of the page now shown.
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
    }

    @Click(R.id.common_left_layout)
    void clickBack() {
        Intent intent = new Intent();
        // The result is RESULT_OK whether or not anything was deleted, and it carries the current
        // list under "files".
        intent.putExtra("files", urls);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Click(R.id.common_right_layout)
    void clickDel() {

        // The deletion runs only inside the positive-button callback, after the user confirms.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.photo_viewer_dialog_del);
        builder.positiveText(com.branoro.style.R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // url holds the path of the page last shown by showPagerNum; when it is empty
                // there is nothing to remove.
                if (TextUtils.isEmpty(url)) {
                    applicationBean.showToast("删除失败！");
                } else {
                    // List.remove(Object) drops the first exact, case-sensitive match. When it
                    // returns false the list is unchanged and no message appears.
                    boolean res = urls.remove(url);
                    if (res) {
                        // After the last image is removed, the screen closes and returns the empty
                        // list. Otherwise refreshView reattaches the adapter. Because url still
                        // names the removed path, the search finds no match and the pager lands on
                        // the last page. For example, deleting one of 3 images leaves 2 pages
                        // showing "2/2", and url then becomes that page's path.
                        if (urls.isEmpty()) {
                            clickBack();
                        } else refreshView();
                    }
                }
            }
        });
        builder.negativeText(com.branoro.style.R.string.cancel);
        // Cancel has no callback, so choosing it changes nothing.
        builder.onNegative(null);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }


    void showPagerNum(int postion) {
        // The index check keeps url and the counter from reading past the end. For example, with 3
        // paths only positions 0 to 2 update them.
        if (postion < urls.size()) {
            // Keeping url in step with the visible page is what lets clickDel delete the image the
            // user is looking at.
            url = urls.get(postion);
            pager_number.setText((postion + 1) + "/" + adapter.getCount());
        }
    }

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
        applicationBean.getImageLoader().displayImage("file://" + url, photoView, options, new ImageLoadingListener() {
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
                    progressTv.setText((current * 100 / total) + "%");
                }

            }
        });
    }

    /**
     * The adapter reads urls live, so after a removal refreshView sets it on the pager again to
     * rebuild the pages.
     */
    class PhotoPageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View photoItemView = inflater.inflate(R.layout.view_photo_item, null);
            PhotoView photoView = (PhotoView) photoItemView.findViewById(R.id.photoView);
            TextView progress_tv = (TextView) photoItemView.findViewById(R.id.progress_tv);
            showPhotoImage(photoView, progress_tv, urls.get(position).toString());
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

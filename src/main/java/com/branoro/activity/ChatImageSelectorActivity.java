/*
 * Full-screen preview and selection over the list of GalleryInfo passed in the "gallery" extra. A
 * ViewPager shows each image, the select box toggles the current item's check flag in place and
 * posts a GalleryEvent, and the original box tracks isOriginal. refreshView recomputes the checked
 * total size and the "n/total" title, then invalidates the options menu so onCreateOptionsMenu can
 * redraw the send item with the selected count. The send item returns the selected paths and the
 * original flag with RESULT_OK, while the action bar's left button returns the same data with
 * RESULT_CANCELED.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.StorageUtils;
import com.branoro.connect.R;
import com.branoro.helper.CustomActionBar;
import com.branoro.model.GalleryInfo;
import com.branoro.widget.HackyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import uk.co.senab.photoview.PhotoView;

/**
 * 聊天图片选择相关
 */
@EActivity(R.layout.activity_chat_image_selector)
@OptionsMenu(R.menu.chat_gallary)
public class ChatImageSelectorActivity extends MdBaseActivity {

    @Bean
    ApplicationBean applicationBean;

    @ViewById(R.id.viewPager)
    HackyViewPager viewPager;
    private PhotoPageAdapter adapter;

    @ViewById(R.id.select_check)
    CheckBox select_check;

    @ViewById(R.id.original_check)
    CheckBox original_check;

    @Extra("gallery")
    ArrayList<GalleryInfo> datas;

    @Extra("original")
    boolean isOriginal;

    @Extra("show_original_box")
    boolean showOriginalBox;

    @Extra("options_menu_title")
    String optionsMenuTitle;

    @StringRes(com.branoro.core.R.string.gallery_send)
    String gallery_send;

    @StringRes(com.branoro.core.R.string.chat_imageselector_original)
    String original;

    @StringRes(com.branoro.core.R.string.preview)
    String preview;

    /**
     * 初始化布局
     */
    @AfterViews
    void afterViews() {
        // Without items there is nothing to page through, and the lookups by current index below
        // would fail, so the screen closes at once.
        if (datas == null || datas.size() == 0){
            finish();
            return;
        }
        if (!showOriginalBox){
            original_check.setVisibility(View.GONE);
        }
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
            @Override
            public void leftClick() {
                Intent intent = new Intent();
                intent.putExtra("files", getPathSelect());
                intent.putExtra("original", original_check.isChecked());
                // The caller still gets the current selection and original flag even though the
                // result is a cancel.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        adapter = new PhotoPageAdapter();
        viewPager.setAdapter(adapter);
        // Set before the listener is attached, so this initial state posts no GalleryEvent.
        select_check.setChecked(datas.get(viewPager.getCurrentItem()).isCheck());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A changed value here fires the select box listener below.
                select_check.setChecked(datas.get(position).isCheck());
                refreshView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        select_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the flag straight into the item in datas, which refreshView and
                // getPathSelect read, then posts that item on the EventBus.
                GalleryInfo info = datas.get(viewPager.getCurrentItem());
                info.setCheck(isChecked);
                refreshView();

                MdEvent.GalleryEvent event = new MdEvent.GalleryEvent();
                event.setGallery(info);
                EventBus.getDefault().post(event);
            }
        });
        original_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isOriginal is what refreshView reapplies to the box each time it runs, so it
                // must follow every change.
                isOriginal = isChecked;
            }
        });
        refreshView();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        adapter.notifyDataSetChanged();
        // Sums the sizes of checked items only; StorageUtils.size formats the total for the label.
        int totalSize = 0;
        for (GalleryInfo item : datas) {
            if (item.isCheck()) {
                totalSize += item.getSize();
            }
        }
        // 选中的图片总大小
        original_check.setText(String.format(original, StorageUtils.size(totalSize)));
        original_check.setChecked(isOriginal);
        // One-based position over the total; for example, the second of five images shows "2/5".
        getCustomActionBar().setTitle((viewPager.getCurrentItem() + 1) + "/" + datas.size());
        getCustomActionBar().invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 选中图片的数量
        int count = getCountSelect();

        MenuItem sendItem = menu.findItem(com.branoro.core.R.id.action_send);
        // With no custom title passed in, the gallery_send string is used; either one is formatted
        // with the selected count and the total.
        if (TextUtils.isEmpty(optionsMenuTitle)){
            optionsMenuTitle = gallery_send;
        }
        // The send item stays hidden until at least one image is checked.
        sendItem.setVisible(count > 0);
        sendItem.setTitle(String.format(optionsMenuTitle, count,datas.size()));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 获取选中图片的数量
     *
     * @return 选中图片的数量
     */
    private int getCountSelect() {
        int count = 0;
        for (GalleryInfo item : datas) {
            if (item.isCheck()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取选中图片的地址
     *
     * @return 选中图片的地址列表
     */
    private ArrayList<String> getPathSelect() {
        ArrayList<String> pathList = new ArrayList<>();
        for (GalleryInfo item : datas) {
            if (item.isCheck()) {
                // getData is the same local path used to load the image.
                pathList.add(item.getData());
            }
        }
        return pathList;
    }

    @OptionsItem(R.id.action_send)
    void clickSend() {
        Intent intent = new Intent();
        intent.putExtra("files", getPathSelect());
        intent.putExtra("original", original_check.isChecked());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ends with RESULT_CANCELED and no data, unlike the left action bar button.
     */
    void cancel() {
        setResult(RESULT_CANCELED, null);
        finish();
    }


    /**
     * Pages map one-to-one to datas. PagerAdapter's default getItemPosition leaves existing pages
     * in place on notifyDataSetChanged, so refreshView does not rebuild loaded images.
     */
    private class PhotoPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            showImageView(photoView, datas.get(position).getData());
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Resets the zoom before the view is removed.
            if (object instanceof PhotoView) {
                ((PhotoView) object).setScale(1);
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so the page key is the view.
            return view == object;
        }
    }

    /**
     * 显示原图
     * @param photoView 显示图片的控件
     * @param url 图片的本地路径
     */
    void showImageView(final PhotoView photoView, String url) {
        // Caching is off in memory and on disk, so the file is decoded again each time a page is
        // instantiated. RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.chat_image_downloading);
        builder.showImageForEmptyUri(R.drawable.chat_image_download_failed);
        builder.showImageOnFail(R.drawable.chat_image_download_failed);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        applicationBean.getImageLoader().displayImage("file://" + url, photoView, builder.build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The placeholder keeps its own size while loading and after a failure; the loaded
                // bitmap is then fitted to the view.
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
    }
}

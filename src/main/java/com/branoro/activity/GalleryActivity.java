/*
 * Lets the user pick up to `limit` images from the device's external MediaStore and returns their
 * file paths to the caller. After the views are bound, three background queries load the thumbnail
 * map, the image grid (newest first) and the bucket list, and each hands its result to a UI-thread
 * refresh method that updates its adapter. The grid adapter's selection list is the shared state:
 * grid taps, selection events and paths preselected by the caller all add to it or remove from it.
 * refreshView then redraws the preview label and the send menu item from the size of that list.
 */
package com.branoro.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.adapter.GalleryGridAdapter;
import com.branoro.adapter.GalleryTypeAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.GalleryInfo;
import com.branoro.model.GalleryTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_gallery)
@OptionsMenu(R.menu.chat_gallary)
public class GalleryActivity extends MdBaseActivity {

    /**
     * Newest images first, for both the grid and the bucket query, so the first row of the bucket
     * query is the most recent image.
     */
    static final String ORDER_GRID_MEDIA = MediaStore.Images.Media.DATE_ADDED + " DESC";
    /**
     * handleDataGallery reads id, path and size by positions 0, 1 and 2 of this array, so the
     * order must stay.
     */
    public static final String[] COLUMNS_GRID_MEDIA = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
    /**
     * Pairs each thumbnail's image id with its path; handleDataGalleryThumbnails keys its map by
     * the first column.
     */
    public static final String[] COLUMNS_GRID_THUMBNAILS = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
    /**
     * handleDataGalleryType reads bucket id, bucket name, image id and path by positions 0 to 3.
     */
    public static final String[] COLUMNS_TYPE_MEDIA = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
    static final Uri URI_MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri URI_THUMBNAILS = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    @ViewById
    GridView gridView;

    @ViewById
    ListView listView;

    @StringRes
    String tips_chat_gallery_limit, gallery_preview, gallery, gallery_send;

    @StringRes(R.string.select_done)
    String select_done;//选择完成

    /**
     * Cap on selected images, 9 when the caller sends no "limit" extra; it is also the second
     * argument of the send item's title.
     */
    @Extra("limit")
    int limit = 9;

    /**
     * Paths to start out checked; refreshGallery clears it after the first grid load.
     */
    @Extra("selected_gallery")
    ArrayList<String> selectedUrls;

    @Extra("show_original_box")
    boolean showOriginalBox;

    /**
     * Format string for the send item's title, filled with the selected count and limit;
     * onCreateOptionsMenu falls back to gallery_send when it is empty.
     */
    @Extra("options_menu_title")
    String optionsMenuTitle;

    @Bean
    GalleryTypeAdapter typeAdapter;

    @Bean
    GalleryGridAdapter gridAdapter;

    @Bean
    ApplicationBean applicationBean;

    @ViewById
    View type_layout;

    @ViewById
    TextView type_tv;

    @ViewById
    TextView preview_tv;

    /**
     * Set only when the preview screen comes back with RESULT_CANCELED and data, and sent back to
     * the preview the next time it opens.
     */
    private boolean isOriginal;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(gallery);
        listView.setAdapter(typeAdapter);
        // Picking a bucket reloads the grid for it, marks it in the list, shows its name and hides
        // the bucket panel.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryTypeInfo gti = (GalleryTypeInfo) parent.getAdapter().getItem(position);
                if (gti != null) {
                    if (gti.getBucketId() == "-1") {
                        handleDataGallery(null, null);
                    } else {
                        // A real bucket filters by BUCKET_ID, with the id bound as a selection
                        // argument rather than joined into the SQL.
                        handleDataGallery(MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{gti.getBucketId()});
                    }
                    typeAdapter.setSelectItem(gti);
                    typeAdapter.notifyDataSetChanged();
                    type_tv.setText(gti.getBucketDisplayName());
                    clickTypeLayout();
                }
            }
        });
        // The image loader pauses while the list moves and resumes once it is idle, so images load
        // only when scrolling stops.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        gridView.setAdapter(gridAdapter);
        // A tap toggles the image's membership in the adapter's selection list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryInfo gi = (GalleryInfo) parent.getAdapter().getItem(position);
                if (gi != null) {
                    boolean check = gridAdapter.getSelectItem().contains(gi);
                    if (check) {
                        gridAdapter.getSelectItem().remove(gi);
                    } else {
                        // When the selection is full, for example 9 of 9, a new image is refused
                        // with a toast and nothing is redrawn.
                        if (gridAdapter.getSelectItem().size() >= limit) {
                            applicationBean.showToast(String.format(tips_chat_gallery_limit, limit));
                            return;
                        } else {
                            // The check flag is set as well, because getPathSelect returns only
                            // entries that are checked.
                            gi.setCheck(true);
                            gridAdapter.getSelectItem().add(gi);
                        }
                    }
                    refreshView();
                }
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Each load runs on a background thread and posts its own refresh, so none of them waits
        // for another to finish.
        handleDataGalleryThumbnails();
        handleDataGallery(null, null);
        handleDataGalleryType();
        refreshView();
    }


    @Background
    void handleDataGalleryThumbnails() {
        // Maps image id to thumbnail path; both adapters receive the same map.
        HashMap<Integer, String> thumbnailsMap = new HashMap<Integer, String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(URI_THUMBNAILS, COLUMNS_GRID_THUMBNAILS, null, null, null);
            // With no rows the map stays empty; a null cursor throws here and lands in the catch.
            if (cursor.moveToFirst()) {
                do {
                    int imageId = cursor.getInt(cursor.getColumnIndex(COLUMNS_GRID_THUMBNAILS[0]));
                    String data = cursor.getString(cursor.getColumnIndex(COLUMNS_GRID_THUMBNAILS[1]));
                    thumbnailsMap.put(imageId, data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs in finally, so the adapters get whatever was collected even after a failure.
            refreshGalleryThumbnails(thumbnailsMap);
        }
    }

    /**
     * With a null selection every image is listed; with BUCKET_ID=? only one bucket's images are
     * listed.
     */
    @Background
    void handleDataGallery(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        List<GalleryInfo> lists = new ArrayList<GalleryInfo>();
        try {
            cursor = getContentResolver().query(URI_MEDIA, COLUMNS_GRID_MEDIA, selection, selectionArgs, ORDER_GRID_MEDIA);
            if (cursor.moveToFirst()) {
                do {
                    GalleryInfo gi = new GalleryInfo();
                    gi.setId(cursor.getInt(cursor.getColumnIndex(COLUMNS_GRID_MEDIA[0])));
                    gi.setData(cursor.getString(cursor.getColumnIndex(COLUMNS_GRID_MEDIA[1])));
                    gi.setSize(cursor.getInt(cursor.getColumnIndex(COLUMNS_GRID_MEDIA[2])));
                    lists.add(gi);
                    // Images whose path was passed in "selected_gallery" start out checked;
                    // refreshGallery selects them.
                    if (selectedUrls != null && selectedUrls.contains(gi.getData())) {
                        gi.setCheck(true);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            refreshGallery(lists);
        }
    }

    /**
     * Builds one entry per bucket, with image counts, in a single pass over all images.
     */
    @Background
    void handleDataGalleryType() {
        Cursor cursor = null;
        List<GalleryTypeInfo> lists = new ArrayList<GalleryTypeInfo>();
        HashMap<String, Integer> countMap = new HashMap<String, Integer>();
        int totalCount = 0;
        // Path of the first row, which is the newest image; it becomes the cover of the all-images
        // entry.
        String fristData = "";
        try {
            cursor = getContentResolver().query(URI_MEDIA, COLUMNS_TYPE_MEDIA, null, null, ORDER_GRID_MEDIA);
            if (cursor.moveToFirst()) {
                do {
                    GalleryTypeInfo gti = new GalleryTypeInfo();
                    gti.setBucketId(cursor.getString(cursor.getColumnIndex(COLUMNS_TYPE_MEDIA[0])));
                    gti.setBucketDisplayName(cursor.getString(cursor.getColumnIndex(COLUMNS_TYPE_MEDIA[1])));
                    gti.setImageId(cursor.getInt(cursor.getColumnIndex(COLUMNS_TYPE_MEDIA[2])));
                    gti.setData(cursor.getString(cursor.getColumnIndex(COLUMNS_TYPE_MEDIA[3])));
                    if (TextUtils.isEmpty(fristData)) {
                        fristData = gti.getData();
                    }
                    // Counts rows per bucket id; three rows in bucket A leave A mapped to 3.
                    if (countMap.containsKey(gti.getBucketId())) {
                        int count = countMap.get(gti.getBucketId()) + 1;
                        countMap.put(gti.getBucketId(), count);
                    } else {
                        countMap.put(gti.getBucketId(), 1);
                    }
                    // An entry is added only when no equal one, by GalleryTypeInfo.equals, is
                    // already listed, so the earliest, newest row is the one kept.
                    if (!lists.contains(gti)) {
                        lists.add(gti);
                    }
                    totalCount++;
                } while (cursor.moveToNext());

                // Counts are applied after the loop, because only then are the totals known.
                for (GalleryTypeInfo gti : lists) {
                    gti.setCount(countMap.get(gti.getBucketId()));
                }

                // Leading "all images" entry
                GalleryTypeInfo data = new GalleryTypeInfo();
                // The "-1" id marks this entry for the list's click handler, which then loads the
                // grid with no filter.
                data.setBucketId("-1");
                data.setBucketDisplayName(gallery);
                data.setData(fristData);
                data.setCount(totalCount);
                // Goes in at index 0 so it heads the list; it is added only when the query
                // returned rows.
                lists.add(0, data);

            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            refreshGalleryType(lists);
        }
    }

    /**
     * REUSE runs the method at once when already on the UI thread and posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshGalleryThumbnails(HashMap<Integer, String> thumbnailsMap) {
        gridAdapter.setThumbnailsMap(thumbnailsMap);
        gridAdapter.notifyDataSetChanged();
        typeAdapter.setThumbnailsMap(thumbnailsMap);
        typeAdapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshGallery(List<GalleryInfo> lists) {
        // The preselected images join the selection once; a later load, such as picking a
        // bucket, leaves the selection as the user has made it.
        for (GalleryInfo gi : lists) {
            if (gi.isCheck() && !gridAdapter.getSelectItem().contains(gi)) {
                gridAdapter.getSelectItem().add(gi);
            }
        }
        selectedUrls = null;
        gridAdapter.setData(lists);
        gridAdapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshGalleryType(List<GalleryTypeInfo> lists) {
        typeAdapter.setData(lists);
        typeAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the paths of selected entries that are also checked, in the order they were
     * selected.
     */
    private ArrayList<String> getPathSelect() {
        ArrayList<String> files = new ArrayList<String>();
        for (GalleryInfo entity : gridAdapter.getSelectItem()) {
            if (entity.isCheck()) {
                files.add(entity.getData());
            }
        }
        return files;
    }


    /**
     * Runs again each time refreshView invalidates the menu; the send item is hidden while nothing
     * is selected, and with 3 selected and limit 9 the title format gets 3 and 9.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (TextUtils.isEmpty(optionsMenuTitle)) {
            optionsMenuTitle = gallery_send;
        }
        MenuItem send = menu.findItem(com.branoro.core.R.id.action_send);
        send.setVisible(gridAdapter.getSelectItem().size() > 0);
        send.setTitle(String.format(optionsMenuTitle, gridAdapter.getSelectItem().size(), limit));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the selected paths under "files" with "original" as false, then closes.
     */
    @OptionsItem(com.branoro.core.R.id.action_send)
    void clickSend() {
        Intent intent = new Intent();
        intent.putExtra("files", getPathSelect());
        intent.putExtra("original", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Click(com.branoro.core.R.id.type_tv)
    void clickType() {
        // Toggles the bucket panel.
        type_layout.setVisibility(type_layout.isShown() ? View.GONE : View.VISIBLE);
    }

    @Click(com.branoro.core.R.id.type_layout)
    void clickTypeLayout() {
        type_layout.setVisibility(View.GONE);
    }

    @Click(com.branoro.core.R.id.preview_tv)
    void clickPreview() {
        // Opens the preview with the selection, original flag and title under request code 0x0a;
        // it does nothing while the selection is empty.
        if (gridAdapter.getSelectItem().size() > 0) {
            Intent intent = ConnectIntentBuilder.buildChatImageSelector();
            intent.putExtra("gallery", gridAdapter.getSelectItem());
            intent.putExtra("original", isOriginal);
            intent.putExtra("show_original_box", showOriginalBox);
            intent.putExtra("options_menu_title", optionsMenuTitle);
            startActivityForResult(intent, 0x0a);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any child result with data and RESULT_OK is passed on unchanged as this screen's result;
        // a cancel with data only keeps the original flag.
        if (intent != null) {
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK, intent);
                finish();
            }else if(resultCode == RESULT_CANCELED){
                isOriginal = intent.getBooleanExtra("original", false);
            }
        }
    }

    /**
     * Redraws the grid, shows the count on the preview label, hides the label at zero and rebuilds
     * the menu.
     */
    void refreshView() {
        gridAdapter.notifyDataSetChanged();
        preview_tv.setText(String.format(gallery_preview, gridAdapter.getSelectItem().size()));
        preview_tv.setVisibility(gridAdapter.getSelectItem().size() > 0 ? View.VISIBLE : View.GONE);
        getCustomActionBar().invalidateOptionsMenu();
    }

    /**
     * Applies a selection change made outside the grid: a checked image not yet selected is added,
     * an unchecked one that is selected is removed, and any other case redraws nothing.
     */
    public void onEventMainThread(MdEvent.GalleryEvent event) {
        GalleryInfo gi = event.getGallery();
        if (gi != null) {
            if (gi.isCheck() && !gridAdapter.getSelectItem().contains(gi)) {
                gridAdapter.getSelectItem().add(gi);
                refreshView();
            } else if (!gi.isCheck() && gridAdapter.getSelectItem().contains(gi)) {
                gridAdapter.getSelectItem().remove(gi);
                refreshView();
            }
        }
    }

}

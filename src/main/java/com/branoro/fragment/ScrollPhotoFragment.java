/*
 * Shows the most recently added device images in a horizontal list and lets the user pick up to
 * nine of them, reporting each accepted change to the host activity. afterViews hands the images
 * and selectedImages lists to the adapter and wires the click toggle. It then starts
 * handleDataGallery on a background thread, whose rows come back through addImages on the UI
 * thread to be appended and redrawn. onAttach must already have cast the activity to
 * PhotoSelectListener, since the click handler calls listener without a null check.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.branoro.adapter.ScrollImageAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_photo_scroll)
public class ScrollPhotoFragment extends MdBaseFragment {


    /**
     * Implemented by the host activity; it receives the selection list after every accepted
     * toggle.
     */
    public interface PhotoSelectListener{
        void onPhotoSelect(List<String> mSelectedImages);
    }

    /**
     * Newest first, so the rows kept under MAX are the latest additions.
     */
    static final String ORDER_GRID_MEDIA = MediaStore.Images.Media.DATE_ADDED + " DESC";
    /**
     * Selection cap: with nine paths selected, a tenth tap is refused with a toast.
     */
    private static final int LIMIT = 9;
    private static final int MAX = 20;
    private PhotoSelectListener listener;
    /**
     * Only the DATA column (index 1), the file path, is read from each row.
     */
    public static final String[] COLUMNS_GRID_MEDIA = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE };
    static final Uri URI_MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Bean
    ConnectApplicationBean applicationBean;
    @ViewById(R.id.photo_recycler_view)
    RecyclerView recyclerView;
    @ViewById(R.id.no_pictures)
    TextView no_pictures;

    @Bean
    ScrollImageAdapter adapter;
    /**
     * Format string filled with the current selection count when the cap blocks a pick.
     */
    @StringRes
    String nine_photo_select;
    private List<String> selectedImages;
    private List<String> images;

    /**
     * The lists are created before the adapter and the background query receive them, so the click
     * handler and addImages find them non-null.
     */
    @AfterViews
    void afterViews() {
        selectedImages = new ArrayList<>();
        images = new ArrayList<>();
        adapter.setImages(images);
        adapter.setSelected(selectedImages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new ScrollImageAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                // A selected path is removed; an unselected one is added only while fewer than
                // LIMIT are selected. Example: with 9 selected, tapping a tenth shows the toast
                // with 9 and returns before the redraw and the listener call.
                String path = images.get(position);
                if (selectedImages.contains(path)){
                    //已存在，就移除
                    selectedImages.remove(path);
                }else {
                    //不存在
                    if (selectedImages.size()>= LIMIT){
                        applicationBean.showToast(String.format(nine_photo_select,selectedImages.size()));
                        return;
                    }else {
                        selectedImages.add(path);
                    }
                }
                refreshView();
                // The listener gets the fragment's own selectedImages list, not a new list.
                listener.onPhotoSelect(selectedImages);
            }
        });
        handleDataGallery(null, null);
    }

    /**
     * Runs off the UI thread. It stops after MAX (20) rows; that early return still closes the
     * cursor in finally. The rows reach images on the UI thread, through addImages.
     */
    @Background
    void handleDataGallery(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        List<String> rows = new ArrayList<>();
        try {
            cursor = getActivity().getContentResolver().query(URI_MEDIA,
                    COLUMNS_GRID_MEDIA, selection, selectionArgs, ORDER_GRID_MEDIA);
            // If the query returns a null cursor, this call throws, the catch logs it and rows
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    if (rows.size() >= MAX) {
                        return;
                    }

                    // Each row contributes its file path; the column index is looked up again on
                    // every iteration.
                    rows.add(cursor.getString(cursor.getColumnIndex(COLUMNS_GRID_MEDIA[1])));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failed query is only logged; images gets any rows read before the failure.
            FxLog.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Because this is in finally, images is filled whether the loop ended normally,
            // stopped at MAX, or failed.
            addImages(rows);
        }
    }

    /**
     * Returns the live list, so callers see later toggles and clearSelected.
     */
    public List<String> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Empties the selection and redraws; the listener is not told.
     */
    public void clearSelected(){
        selectedImages.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Attaching fails at once when the activity does not implement PhotoSelectListener; the cast
     * failure is rethrown as a RuntimeException naming the activity class.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PhotoSelectListener) activity;
        }catch (ClassCastException e){
            throw new RuntimeException(activity.getClass().getSimpleName() + " must implements PhotoSelectListener");
        }
    }

    /**
     * With REUSE the body runs inline when already on the UI thread and is posted otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void addImages(List<String> rows) {
        images.addAll(rows);
        // The adapter is notified only when more than one path is present; a single appended row
        // gets no redraw request here.
        if (images.size() >1 ){
            refreshView();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        adapter.notifyDataSetChanged();
    }
}

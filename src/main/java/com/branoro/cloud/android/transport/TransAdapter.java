/*
 * Binds transfer-task rows from a cursor into a sticky-header list, choosing each row's layout
 * from its status code. Taps on a row's operator button go to the transfer service as pause or
 * resume calls. A second cursor of completed tasks is watched alongside the main one: its count
 * decides which rows fall under which header, and its changes refresh this adapter. Construct the
 * adapter, call setTransService before taps can act, and call destroy to drop the observer on the
 * completed cursor.
 */
package com.branoro.cloud.android.transport;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.trans.ITransService;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.connect.R;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TransAdapter extends CursorAdapter implements OnClickListener, StickyListHeadersAdapter {
    public static final String LOG_TAG = "TransAdapter";

    /**
     * Held as the concrete activity so getString and network checks use it; bindView separately
     * casts the context it is given to the same type for mode and selection lookups.
     */
    private TransportActivity mContext;

    private LayoutInflater mInflater = null;
    private String mAccount;
    /**
     * Only its row count is read; the last that many rows of the main cursor are treated as the
     * completed group.
     */
    private Cursor mCompletedCursor;

    private DataSetObserver mDataSetObserver;

    /**
     * The third super argument turns on auto-requery, so changes to the main cursor reach
     * onContentChanged; the completed cursor must be non-null because an observer is registered on
     * it right away.
     */
    public TransAdapter(String account, TransportActivity context, Cursor cursor, Cursor completeCursor) {
        super(context, cursor, true);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mAccount = account;
        mCompletedCursor = completeCursor;
        // Forwards changes and invalidation of the completed cursor to this adapter's listeners,
        // so headers and counts redraw even when only that cursor moves.
        mDataSetObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                notifyDataSetChanged();
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
                super.onInvalidated();
            }

        };
        mCompletedCursor.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Unregisters the observer added in the constructor; without this call the completed cursor
     * keeps a reference to this adapter.
     */
    public void destroy() {
        mCompletedCursor.unregisterDataSetObserver(mDataSetObserver);
    }

    /**
     * Stays null until setTransService is called, and onClick ignores taps while it is null.
     */
    private ITransService mTransService;

    public void setTransService(ITransService iTransService) {
        mTransService = iTransService;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Requeries the completed cursor whenever the main cursor's content changes, so the header
        // counts stay in step; a null or closed cursor is skipped.
        if (mCompletedCursor != null && !mCompletedCursor.isClosed()) {
            mCompletedCursor.requery();
        }
    }

    class HeaderViewHolder {
        TextView index;
    }

    class ViewHolder {

        public ImageView mIV_Icon = null;
        public TextView mTV_Name = null;
        public ImageView mIB_Operator = null;
        public ImageView mIB_Selection = null;
        public ProgressBar mPB_Progress = null;
        public TextView mTV_Speed = null;
        public TextView mTV_Description = null;

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_trans_list_item_header, parent, false);
            holder.index = (TextView) convertView.findViewById(R.id.index);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // When every row is completed there is one group, labelled with the completed count.
        // Otherwise, with 10 rows and 3 completed, positions 7 to 9 get the completed label
        // showing 3, and positions 0 to 6 get the running label showing 10 - 3 = 7.
        if (mCompletedCursor.getCount() == getCount()) {
            holder.index.setText(mContext.getString(R.string.transport_complete_label, mCompletedCursor.getCount()));
        } else {
            if (hasRunningLabel(position)) {
                holder.index.setText(mContext.getString(R.string.transport_complete_label, mCompletedCursor.getCount()));
            } else {
                holder.index.setText(mContext.getString(R.string.transport_run_label, getCount() - mCompletedCursor.getCount()));
            }
        }
        return convertView;
    }

    /**
     * Header id 1 marks the trailing completed group and 0 the rows above it; when all rows are
     * completed every row gets 0, matching the single header from getHeaderView.
     */
    @Override
    public long getHeaderId(int position) {
        return hasRunningLabel(position) ? 1 : 0;
    }

    /**
     * True for positions inside the last count rows, and false for every position when the
     * completed count equals the total.
     */
    private boolean hasRunningLabel(int position) {
        int count = mCompletedCursor.getCount();
        int total = getCount();
        return (count != total && position >= total - count);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder caches each child view so bindView avoids repeated
        // lookups.
        View v = mInflater.inflate(R.layout.cloud_trans_item, null);
        ViewHolder holder = new ViewHolder();

        holder.mIV_Icon = (ImageView) v.findViewById(R.id.item_transport_icon);
        holder.mIB_Operator = (ImageView) v.findViewById(R.id.item_transport_operator);
        holder.mIB_Selection = (ImageView) v.findViewById(R.id.item_transport_selection);
        holder.mPB_Progress = (ProgressBar) v.findViewById(R.id.item_transport_progress_bar);
        holder.mTV_Name = (TextView) v.findViewById(R.id.item_transport_name);
        holder.mTV_Description = (TextView) v.findViewById(R.id.file_description);
        holder.mTV_Speed = (TextView) v.findViewById(R.id.file_speed);

        // One listener, this adapter, serves every row's operator button; the row's task is found
        // from the button's tag set in bindView.
        holder.mIB_Operator.setOnClickListener(this);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Each call reads the current cursor row into a fresh model, and that model is stored on
        // the operator button for onClick.
        TransModel item = new TransModel(cursor);
        String fileName = item.getString("file_name");
        holder.mTV_Name.setText(fileName);
        holder.mIB_Operator.setTag(item);

        String ext = FileNameUtil.getExtFromFilename(fileName);
        int ressId = FileIconHelper.getFileIcon(ext);
        holder.mIV_Icon.setImageResource(ressId);

        // Views are recycled, so each status branch sets the visibility of every view it uses; a
        // status outside these six leaves the views as the recycled row had them.
        switch (item.getInt("status")) {
            case 1400:
                setRunningView(holder, item);
                break;
            case 1401:
                setPauseView(holder, item);
                break;
            // Status 1402 uses the running layout only while is_running is set, and the waiting
            // layout otherwise.
            case 1402:
                if (item.getBoolean("is_running")) {
                    setRunningView(holder, item);
                } else {
                    setWaitingView(holder, item);
                }
                break;
            case 1403:
                setFailedView(holder, item);
                break;
            case 1404:
                setCanNotResumeView(holder, item);
                break;
            case 1405:
                setSucceedView(holder, item);
                break;
        }
        // The activity's mode decides whether the checkbox shows; in multi-select it is checked
        // when the task id, as a string, is in the activity's selection.
        switch (((TransportActivity) context).getModle()) {
            case MULTISELECT:
                holder.mIB_Selection.setVisibility(View.VISIBLE);
                boolean contains = ((TransportActivity) context).selectedTransContainsItem(item.getId() + "");
                holder.mIB_Selection.setImageResource(contains ? R.drawable.cloud_icon_file_checked : R.drawable.cloud_icon_file_unchecked);
                break;

            default:
                holder.mIB_Selection.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Shows the text for fail_reason and hides the progress, speed and operator views.
     */
    private void setFailedView(ViewHolder holder, TransModel item) {
        holder.mIB_Operator.setVisibility(View.GONE);
        holder.mPB_Progress.setVisibility(View.GONE);
        holder.mTV_Speed.setVisibility(View.GONE);
        holder.mTV_Description.setVisibility(View.VISIBLE);
        switch (item.getInt("fail_reason")) {
            // Reason 1600 also removes the local file through deleteFile each time this row is
            // bound.
            case 1600:
                holder.mTV_Description.setText(R.string.trans_failed);
                deleteFile(item);
                break;
            case 1605:
                holder.mTV_Description.setText(R.string.no_more_space);
                break;
            case 1608:
                holder.mTV_Description.setText(R.string.write_not_permited);
                break;
            case 1604:
                holder.mTV_Description.setText(R.string.network_time_out);
                break;
            case 1609:
                holder.mTV_Description.setText(R.string.file_locked);
                break;
            case 1610:
                holder.mTV_Description.setText(R.string.file_already_exist);
                break;
            case 1606:
                holder.mTV_Description.setText("文件受损");
                break;
            case 1607:
                holder.mTV_Description.setText("需要请求");
                break;
            default:
                holder.mTV_Description.setText(R.string.trans_failed);
                break;
        }
        // Without a network the reason text is replaced by the waiting-for-wifi text, whatever
        // fail_reason was.
        if (!NetworkHelpers.isNetworkAvailable(mContext, false, false)) {
            holder.mTV_Description.setText(R.string.waitting_wifi);
        }
    }

    /**
     * Hides the operator button, so this state offers no pause or resume from the list.
     */
    private void setCanNotResumeView(ViewHolder holder, TransModel item) {
        holder.mPB_Progress.setVisibility(View.GONE);
        holder.mTV_Speed.setVisibility(View.GONE);
        holder.mTV_Description.setVisibility(View.VISIBLE);
        holder.mIB_Operator.setVisibility(View.GONE);
        // Any other reason shows the general failure text.
        switch (item.getInt("fail_reason")) {
            case 1601:
                holder.mTV_Description.setText(R.string.file_too_large);
                break;
            case 1602:
                holder.mTV_Description.setText(R.string.file_size_is_zero);
                break;
            default:
                holder.mTV_Description.setText(R.string.trans_failed);
                break;
        }
    }

    private void setWaitingView(ViewHolder holder, TransModel item) {
        holder.mPB_Progress.setVisibility(View.GONE);
        holder.mTV_Description.setText(R.string.waitting);
        holder.mTV_Description.setVisibility(View.VISIBLE);
        holder.mTV_Speed.setVisibility(View.GONE);
        holder.mIB_Operator.setVisibility(View.GONE);
        // The bar is hidden but its progress is still updated; the size check avoids dividing by
        // zero, and for example cursize 250 of size 1000 gives 25.
        if (item.getLong("size") != 0) {
            holder.mPB_Progress.setProgress((int) (item.getLong("cursize") * 100 / item.getLong("size")));
        }
    }

    /**
     * Shows the resume icon on the operator button, which onClick turns into a resumeTask call for
     * status 1401.
     */
    private void setPauseView(ViewHolder holder, TransModel item) {
        holder.mIB_Operator.setImageResource(R.drawable.cloud_item_transport_resume);
        holder.mIB_Operator.setContentDescription(mContext.getString(R.string.resume));
        holder.mIB_Operator.setVisibility(View.VISIBLE);
        holder.mPB_Progress.setVisibility(View.GONE);
        holder.mTV_Speed.setVisibility(View.GONE);
        holder.mTV_Description.setText(R.string.task_paused);
        holder.mTV_Description.setVisibility(View.VISIBLE);
        if (item.getLong("size") != 0) {
            holder.mPB_Progress.setProgress((int) (item.getLong("cursize") * 100 / item.getLong("size")));
        }
    }

    /**
     * Shows the pause icon; onClick sends pauseTask for statuses 1400 and 1402, the two statuses
     * that reach this layout.
     */
    private void setRunningView(ViewHolder holder, TransModel item) {
        holder.mIB_Operator.setImageResource(R.drawable.cloud_item_transport_pause);
        holder.mIB_Operator.setContentDescription(mContext.getString(R.string.pause));
        holder.mIB_Operator.setVisibility(View.VISIBLE);
        holder.mPB_Progress.setVisibility(View.VISIBLE);
        // When size is 0, the speed and description views are hidden.
        if (item.getLong("size") != 0) {
            holder.mPB_Progress.setProgress((int) (item.getLong("cursize") * 100 / item.getLong("size")));
            holder.mTV_Speed.setText(FileUtil.convertSpeed(item.getInt("speed")));
            holder.mTV_Speed.setVisibility(View.VISIBLE);
            // Reads as current size over total size, each formatted by convertStorage.
            holder.mTV_Description.setText(FileUtils.convertStorage(item.getLong("cursize")) + "/" + FileUtils.convertStorage(item.getLong("size")));
            holder.mTV_Description.setVisibility(View.VISIBLE);
        } else {
            holder.mTV_Speed.setVisibility(View.GONE);
            holder.mTV_Description.setVisibility(View.GONE);
        }
    }

    /**
     * Completed rows show the finish time and total size, with no controls.
     */
    private void setSucceedView(ViewHolder holder, TransModel item) {
        holder.mTV_Speed.setVisibility(View.GONE);
        holder.mPB_Progress.setVisibility(View.GONE);
        holder.mIB_Operator.setVisibility(View.GONE);
        holder.mTV_Description.setText(DateUtils.formatDateString(item.getLong("finished_time")) + "  " + FileUtils.convertStorage(item.getLong("size")));
        holder.mTV_Description.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The tag is the model bound in bindView, so the status acted on is the one from the last
        // bind, not a fresh read of the cursor.
        TransModel item = (TransModel) v.getTag();
        if (mTransService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_transport_operator:
                try {
                    // Statuses 1400 and 1402 pause and 1401 and 1403 resume; other statuses do
                    // nothing. Both callbacks ignore the result, so the list changes only when the
                    // cursor does.
                    switch (item.getInt("status")) {
                        case 1400:
                        case 1402:
                            mTransService.pauseTask(mAccount, item.getInt("_id"), new ICallback.Stub() {

                                @Override
                                public void done(Result result) throws RemoteException {
                                }
                            });

                            break;
                        case 1401:
                        case 1403:
                            mTransService.resumeTask(mAccount, item.getInt("_id"), new ICallback.Stub() {

                                @Override
                                public void done(Result result) throws RemoteException {
                                }

                            });
                            break;
                    }
                } catch (RemoteException e) {
                    // Failures of either call are logged under the same pauseTask message and
                    // otherwise dropped.
                    Log.e(LOG_TAG, "pauseTask", e);
                }
                break;
            default:
                break;
        }

    }

    // Removes the partially written local file of a failed non-zero task type
    private void deleteFile(TransModel item) {
        // The path is local_path and file_name joined with a slash; the result of delete is not
        // checked.
        int taskType = item.getInt("task_type");
        if (taskType != 0) {
            String localPath = item.getString("local_path") + "/" + item.getString("file_name");
            File f = new File(localPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

}

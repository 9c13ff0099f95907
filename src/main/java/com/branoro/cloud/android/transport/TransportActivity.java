/*
 * Shows the account's transfer records on two swipeable pages, uploads at index 0 and downloads at
 * index 1, each a sticky-header list whose TransAdapter gets two content-provider cursors filtered
 * by task_type and, when known, by account. The tab radio group and the pager are kept in step
 * through onClick and onPageChanged. A long press or the manager action bar item switches to
 * multi-select mode, which shows popup top and bottom bars. In that mode the click handlers,
 * select-all and delete all share one selection list of ids and a map from each id to its local
 * path. Delete removes each selected task through the inherited mTransService and, for downloads,
 * can also delete the local files.
 */
package com.branoro.cloud.android.transport;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.cloud.android.util.TranslucentHelper;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.cloud.widget.PagedView;
import com.branoro.connect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Every list, pager and button listener registered in this class points back to this activity, so
 * one instance handles clicks, long presses and page changes for both pages.
 */
public class TransportActivity extends BasicActivity implements AdapterView.OnItemClickListener,View.OnClickListener,PagedView.OnPagedViewChangeListener,AdapterView.OnItemLongClickListener{

    /**
     * Action bar item id that onHandleActionBarItemClick turns into entering multi-select mode.
     */
    private static final int ACTION_ITEM_MANAGER = 100;
    private static final String TAG = TransportActivity.class.getSimpleName();

    private ActionBar mActionBar;

    private PagedView mPager;
    private LinearLayout mTransView;
    private ArrayList<View> mPageViews;

    private RadioGroup mRadioGroup;

    /**
     * Tab ids equal page indices: the upload container is added to the pager first, so it is page
     * 0 and downloads are page 1.
     */
    private static final int ID_UPLOAD_TAB = 0;
    private static final int ID_DOWNLOAD_TAB = 1;

    private StickyListHeadersListView mDownCompletedList;
    private TransAdapter mDownCompletedAdapter;

    private StickyListHeadersListView mUploadCompletedList;
    private TransAdapter mUploadCompletedAdapter;

    private String mAccount;
    PopupWindow topBarPopupWindow;
    private PopupWindow bottomBarPopupWindow;
    private LinearLayout mLinearBottomBar;
    private LinearLayout mLinearTopBar;

    private TextView mTitleMultiSelectCont;
    /**
     * Selected ids are kept as decimal strings in insertion order, and the map holds the same ids
     * as keys with the full local path as value; addSelected and removeSelected keep the two in
     * step.
     */
    private ArrayList<String> selectTransModelList = new ArrayList<String>();
    private HashMap<String, String> selectTransModelPathMap = new HashMap<String, String>();

    public enum Modle {
        NORMAL, MULTISELECT
    }

    /**
     * Starts in NORMAL; setModle is the only place that changes it, so the popup bars always
     * follow the mode.
     */
    private Modle mModle = Modle.NORMAL;
    /**
     * Read from the launching intent, defaulting to false; it decides whether the back icon is
     * shown.
     */
    private boolean mKeyIsFromGroup;
    public Modle getModle(){
        return this.mModle;
    }
    /**
     * The contains check keeps ids unique, so selecting an item twice (for example by select-all
     * after a manual pick) stores its path only once.
     */
    private void addSelected(String transid,String lpath){
        if(!selectTransModelList.contains(transid)){
            selectTransModelList.add(transid);
            selectTransModelPathMap.put(transid,lpath);
        }
    }

    /**
     * Both removals go by the id key alone, so the entry leaves the list and the map together.
     */
    private void removeSelected(String transid,String lpath){
        selectTransModelList.remove(transid);
        selectTransModelPathMap.remove(transid);
    }

    private void clearSelected(){
        selectTransModelList.clear();
        selectTransModelPathMap.clear();
    }

    /**
     * Returns the live list rather than a copy, so callers iterate the same collection that
     * clearSelected empties.
     */
    protected ArrayList<String> getSelected(){
        return selectTransModelList;
    }

    protected HashMap<String,String> getPathSelected(){
        return selectTransModelPathMap;
    }

    /**
     * Linear search over the id strings; callers must pass the id in the same getId()+"" form used
     * when adding.
     */
    public boolean selectedTransContainsItem(String transid){
        return getSelected().contains(transid);
    }


    private TextView mBtnMultiCancel;
    private TextView mBtnMultiDelete;
    private TextView mBtnMultiSelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTextView();
        initViews();
        initList();
    }

    private void initTextView() {
        mKeyIsFromGroup = getIntent().getBooleanExtra("is_from_group",false);
        mRadioGroup = (RadioGroup) findViewById(R.id.lay_transport);
        // The upload tab is checked first, matching page 0, which the pager shows first.
        changeTitleState(ID_UPLOAD_TAB);
        findViewById(R.id.btn_transport_download).setOnClickListener(this);
        findViewById(R.id.btn_transport_upload).setOnClickListener(this);
    }

    /**
     * Values other than the two tab ids fall through the switch and leave the checked button
     * unchanged.
     */
    private void changeTitleState(int which) {
        switch (which){
            case ID_DOWNLOAD_TAB:mRadioGroup.check(R.id.btn_transport_download);
                break;
            case ID_UPLOAD_TAB:mRadioGroup.check(R.id.btn_transport_upload);
        }
    }

    private void initViews() {
        mTransView = (LinearLayout) findViewById(R.id.linear_trans_view);
        mPager = (PagedView)findViewById(R.id.pager);

        setTitle(getString(R.string.home_transport));

        mActionBar = getSuActionBar();
        mActionBar.setLeftIcon(getResources().getDrawable(R.drawable.cloud_gd_action_bar_back));
        // The back icon is visible only when the activity was opened with is_from_group set to
        // true.
        mActionBar.setLeftActionBarVisiable(mKeyIsFromGroup?View.VISIBLE:View.GONE);
        if(getModle()==Modle.MULTISELECT){
            setModle(getModle());
        }
    }

    /**
     * Any failure while reading the current account is swallowed and leaves mAccount null; both
     * list builders then drop the account filter and pass null selection args.
     */
    private void initList() {
        try {
            mAccount = CloudBasicHelper.getInstance().getAccountManager().getCurrentAccount();
        } catch (Exception e) {
        }

        mPageViews = new ArrayList<View> ();

        LayoutInflater inflater=getLayoutInflater();
        View downloadContainer = inflater.inflate(R.layout.cloud_tab_trans_list,null);
        View uploadContainer = inflater.inflate(R.layout.cloud_tab_trans_list, null);
        // The order of these adds fixes the page indices that onPageChanged, setModle, onClick and
        // doTransSelectAll test with currentPage==1.
        mPageViews.add(uploadContainer);
        mPageViews.add(downloadContainer);
        mPager.setAdapter(new TransPagerAdapter(mPageViews, this));
        mPager.setOnPageChangeListener(this);

        mDownCompletedList =(StickyListHeadersListView)downloadContainer.findViewById(R.id.trans_complete_list);
        mUploadCompletedList =(StickyListHeadersListView)uploadContainer.findViewById(R.id.trans_complete_list);

        initDownloadUIView();
        initUploadUIView();

    }
    private void initDownloadUIView() {
        // Args are built only when the account is non-empty, which is exactly when the query gets
        // its single ? placeholder, so placeholders and args always match in count.
        String[] selectionArgs = TextUtils.isEmpty(mAccount) ? null : new String[]{mAccount};
        // task_type 1 is a download task
        StringBuilder query = new StringBuilder(50)
                .append("task_type").append(" = '").append(1).append("'");
        // With account "a" the selection becomes "task_type = '1' and account = ?" with args
        // {"a"}; with no account it stays "task_type = '1'".
        if(!TextUtils.isEmpty(mAccount)){
            query.append(" and ").append("account").append(" = ?");
        }
        // This cursor holds every download row for the account, ordered by finished_time and then
        // status.
        Cursor completeCursor = getContentResolver().query(TransModel.getContentUri(), null, query.toString(), selectionArgs, "finished_time, status");

        // The second cursor narrows the same filter to status 1405; both cursors go to one adapter
        // for the download page.
        query = new StringBuilder(50)
                .append("status").append(" in('").append(1405).append("')").append(" and ")
                .append("task_type").append(" = '").append(1).append("'");
        if(!TextUtils.isEmpty(mAccount)){
            query.append(" and ").append("account").append(" = ?");
        }
        Cursor runningCursor = getContentResolver().query(TransModel.getContentUri(), null, query.toString(), selectionArgs, null);

        // The adapter keeps both cursors and is released through destroy() in onDestroy.
        mDownCompletedAdapter = new TransAdapter(mAccount, this, completeCursor,runningCursor);
        mDownCompletedList.setAdapter(mDownCompletedAdapter);
        mDownCompletedList.setOnItemClickListener(this);
        mDownCompletedList.setOnItemLongClickListener(this);
        mDownCompletedList.setFastScrollEnabled(false);

    }
    /**
     * Same shape as initDownloadUIView for task_type 0, except the first query also requires
     * is_show = '1', giving for example "task_type = '0' and account = ? and is_show = '1'"; the
     * status 1405 query has no is_show filter.
     */
    public void initUploadUIView(){
        String[] selectionArgs = TextUtils.isEmpty(mAccount) ? null : new String[]{mAccount};
        // task_type 0 is an upload task
        StringBuilder query = new StringBuilder(50)
                .append("task_type").append(" = '").append(0).append("'");
        if(!TextUtils.isEmpty(mAccount)){
            query.append(" and ").append("account").append(" = ?");
        }
        query.append(" and ").append("is_show").append(" = '").append(1).append("'");
        Cursor completeCursor = getContentResolver().query(TransModel.getContentUri(), null, query.toString(), selectionArgs, "finished_time, status");

        query = new StringBuilder(50)
                .append("status").append(" in('").
                        append(1405).append("')")
                .append(" and ")
                .append("task_type").append(" = '").append(0).append("'");
        if(!TextUtils.isEmpty(mAccount)){
            query.append(" and ").append("account").append(" = ?");
        }
        Cursor runningCursor = getContentResolver().query(TransModel.getContentUri(), null, query.toString(), selectionArgs, null);

        mUploadCompletedAdapter = new TransAdapter(mAccount, this, completeCursor,runningCursor);
        mUploadCompletedList.setAdapter(mUploadCompletedAdapter);
        mUploadCompletedList.setOnItemClickListener(this);
        mUploadCompletedList.setOnItemLongClickListener(this);
        mUploadCompletedList.setFastScrollEnabled(false);
    }

    /**
     * The adapters are released and both popups dismissed before super.onDestroy; hideTopActionBar
     * also empties the selection.
     */
    @Override
    protected void onDestroy() {
        if(mDownCompletedAdapter !=null){
            mDownCompletedAdapter.destroy();
        }
        if(mUploadCompletedAdapter !=null){
            mUploadCompletedAdapter.destroy();
        }
        hideTopActionBar();
        hideBottomActionBar();

        super.onDestroy();
    }

    /**
     * Page 1 focuses the download list and any other page the upload list; then the radio group is
     * synced and the mode reset to NORMAL, so a selection never carries over from one page to the
     * other.
     */
    public void onPageChanged(PagedView pagedView, int oldPageNum, int newPageNum) {
        if(newPageNum==1){
            mDownCompletedList.requestFocus();
        }else{
            mUploadCompletedList.requestFocus();
        }
        changeTitleState(newPageNum);
        setModle(Modle.NORMAL);
    }

    @Override
    public void onStartTracking(PagedView pagedView) {

    }

    @Override
    public void onStopTracking(PagedView pagedView) {

    }

    /**
     * Always returns true, consuming the press. In NORMAL it starts a fresh selection holding only
     * this row and enters multi-select; in MULTISELECT it toggles the row exactly as onItemClick
     * does.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (null != object && object instanceof Cursor) {
            Cursor c = (Cursor) object;
            // An empty cursor is closed and the press is consumed without changing any state.
            if (c.getCount() <= 0) {
                c.close();
                return true;
            }

            TransModel item = new TransModel(c);
            switch (getModle()) {
                case MULTISELECT:
                    // The numeric id is turned into a string with +"" so it matches the keys
                    // stored by addSelected.
                    if (selectedTransContainsItem(item.getId() + "")) {
                        ((ImageView) view.findViewById(R.id.item_transport_selection)).setImageResource(R.drawable.cloud_icon_file_unchecked);
                        // The full path joins local_path and file_name with a slash: "/sdcard/dl"
                        // and "a.txt" give "/sdcard/dl/a.txt".
                        removeSelected(item.getId() + "",item.getString("local_path")
                                + "/" + item.getString("file_name"));
                    } else {
                        ((ImageView) view.findViewById(R.id.item_transport_selection)).setImageResource(R.drawable.cloud_icon_file_checked);
                        addSelected(item.getId() +"",item.getString("local_path") + "/" + item.getString("file_name"));
                    }
                    setSelectCountAndButtonState();
                    break;
                case NORMAL:
                    // Clearing first means the new multi-select session starts with exactly one
                    // item, which setModle then shows as a count of 1.
                    clearSelected();
                    addSelected(item.getId()+"",item.getString("local_path") + "/" + item.getString("file_name"));
                    setModle(Modle.MULTISELECT);
                    break;
            }
        }
        return true;
    }

    /**
     * The title and delete views exist only after the popup bars have been inflated, so this must
     * run only in multi-select mode after showTopActionBar and showBottomActionBar; delete is
     * enabled only when at least one item is selected.
     */
    private void setSelectCountAndButtonState(){
        mTitleMultiSelectCont.setText(getString(R.string.selected_files_size, getSelected().size()));
        if (getSelected().size() <= 0) {
            mBtnMultiDelete.setEnabled(false);
        } else {
            mBtnMultiDelete.setEnabled(true);
        }
    }

    /**
     * NORMAL dismisses both bars, and hideTopActionBar also clears the selection. MULTISELECT
     * shows both bars before setting the count, because the count and the delete button live in
     * those newly inflated bars.
     */
    private void setModle(Modle mModle){
        this.mModle = mModle;
        switch (this.mModle){
            case NORMAL:
                hideTopActionBar();
                hideBottomActionBar();
                break;
            case MULTISELECT:
                showBottomActionBar();
                showTopActionBar();
                setSelectCountAndButtonState();
                break;
        }
        // Only the adapter of the visible page is notified, so its rows redraw their check marks
        // for the new mode.
        if(mPager.getActualCurrentPage()==1){
            mDownCompletedAdapter.notifyDataSetChanged();
        }else{
            mUploadCompletedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The old popup is dismissed first, so repeated calls never stack two bottom bars.
     */
    private void showBottomActionBar(){
        hideBottomActionBar();
        //批量操作栏
        mLinearBottomBar= (LinearLayout)LayoutInflater.from(this).inflate(R.layout.cloud_bar_bottom_action_tran, null);
        int bottomh=(int)this.getResources().getDimension(R.dimen.sl_bottom_bar_height);
        int[] location = new int[2];
        mTransView.getLocationOnScreen(location);
        bottomBarPopupWindow = new PopupWindow(mLinearBottomBar, LayoutParams.MATCH_PARENT,bottomh);
        bottomBarPopupWindow.setAnimationStyle(R.style.AnimBottom);
        // The bar is anchored at the bottom of the content view and raised by the navigation bar
        // height, so it sits above that bar.
        bottomBarPopupWindow.showAtLocation(this.getContentView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, TranslucentHelper.getNavigationBarHeight(this));
        // The layout is freshly inflated each time, so the delete button must be looked up and
        // bound again.
        mBtnMultiDelete=(TextView)mLinearBottomBar.findViewById(R.id.btn_file_delete);
        mBtnMultiDelete.setOnClickListener(this);
    }

    private void hideBottomActionBar(){
        if (bottomBarPopupWindow != null) {
            bottomBarPopupWindow.dismiss();
        }
    }


    /**
     * Any previous top popup is dismissed before a new one is inflated, placed directly above
     * mTransView at y = view top minus bar height; a view top of 300px and a bar height of 96px
     * put it at y 204.
     */
    public void showTopActionBar(){
        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
        mLinearTopBar= (LinearLayout)LayoutInflater.from(this).inflate(R.layout.cloud_bar_top_action,null);
        mTitleMultiSelectCont=(TextView) mLinearTopBar.findViewById(R.id.gd_action_bar_title);
        int viewh=(int)this.getResources().getDimension(R.dimen.gd_action_bar_height);
        topBarPopupWindow = new PopupWindow(mLinearTopBar, LayoutParams.MATCH_PARENT, viewh);
        topBarPopupWindow.setAnimationStyle(R.style.AnimTop);
        int[] location = new int[2];
        mTransView.getLocationOnScreen(location);
        topBarPopupWindow.showAtLocation(mTransView, Gravity.NO_GRAVITY, location[0], (location[1] - viewh));
        // The cancel and select-all buttons come from the new layout, so the select-all label
        // starts from the layout text on every show.
        mBtnMultiCancel=(TextView)mLinearTopBar.findViewById(R.id.btn_multi_cancel);
        mBtnMultiSelect=(TextView)mLinearTopBar.findViewById(R.id.btn_multi_select);
        mBtnMultiCancel.setOnClickListener(this);
        mBtnMultiSelect.setOnClickListener(this);
    }

    /**
     * Clearing here means that leaving multi-select by any route discards the chosen items.
     */
    public void hideTopActionBar(){
        clearSelected();
        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tab buttons only scroll the pager; onPageChanged then syncs the radio group and
            // resets the mode.
            case R.id.btn_transport_upload:
                mPager.smoothScrollToPage(0);
                break;
            case R.id.btn_transport_download:
                mPager.smoothScrollToPage(1);
                break;
            // On the download page a dialog asks first and offers deleting local files; on the
            // upload page deletion runs at once with deleteLocal false, so local files are kept.
            case R.id.btn_file_delete:
                int currentPage=mPager.getActualCurrentPage();
                if(currentPage==1){
                    Dialog dialogDeleteDown=doDeleteDownTranItemDlg();
                    dialogDeleteDown.show();
                }else{
                    doDelete(false);
                }
                break;
            case R.id.btn_multi_cancel:
                clearSelected();
                setModle(Modle.NORMAL);
                break;
            case R.id.btn_multi_select:
                doTransSelectAll();
                break;
        }
    }

    /**
     * The button label decides the direction: if it reads select_no_all, the selection is cleared
     * and the label flips back; otherwise every row of the adapter's cursor is added and the label
     * flips. Duplicates are skipped by addSelected, and the count is refreshed in both cases.
     */
    private void doTransSelectAll(){
        //判断是上传还是下载
        if(mPager.getActualCurrentPage()==1){
            if(mBtnMultiSelect.getText().toString().trim().equals(getString(R.string.select_no_all))){
                clearSelected();
                mBtnMultiSelect.setText(R.string.select_all);
            }else{
                Cursor cursor=mDownCompletedAdapter.getCursor();
                // With a null cursor nothing is added and the label stays as it was.
                if(cursor!=null){
                    for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
                        TransModel tm=new TransModel(cursor);
                        addSelected(tm.getId()+"",tm.getString("local_path") + "/" + tm.getString("file_name"));
                    }
                    mBtnMultiSelect.setText(R.string.select_no_all);
                }
            }
            mDownCompletedAdapter.notifyDataSetChanged();
        }else{
            if(mBtnMultiSelect.getText().toString().trim().equals(getString(R.string.select_no_all))){
                clearSelected();
                mBtnMultiSelect.setText(R.string.select_all);
            }else{
                Cursor cursor=mUploadCompletedAdapter.getCursor();
                if(cursor!=null){
                    for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
                        TransModel tm=new TransModel(cursor);
                        addSelected(tm.getId()+"",tm.getString("local_path") + "/" + tm.getString("file_name"));
                    }
                    mBtnMultiSelect.setText(R.string.select_no_all);
                }
            }
            mUploadCompletedAdapter.notifyDataSetChanged();
        }
        setSelectCountAndButtonState();
    }



    /**
     * In MULTISELECT the row's check icon is swapped in place and the selection toggled; in NORMAL
     * the row's file is opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (null != object && object instanceof Cursor) {
            Cursor c = (Cursor) object;
            // An empty cursor is closed and the click is ignored.
            if (c.getCount() <= 0) {
                c.close();
                return;
            }

            TransModel item = new TransModel(c);
            switch (getModle()) {
                case MULTISELECT:
                    if (selectedTransContainsItem(item.getId()+"")) {
                        ((ImageView) view.findViewById(R.id.item_transport_selection)).setImageResource(R.drawable.cloud_icon_file_unchecked);
                        removeSelected(item.getId()+"",item.getString("local_path")
                                + "/" + item.getString("file_name"));
                    } else {
                        ((ImageView) view.findViewById(R.id.item_transport_selection)).setImageResource(R.drawable.cloud_icon_file_checked);
                        addSelected(item.getId()+"",item.getString("local_path") + "/" + item.getString("file_name"));
                    }
                    setSelectCountAndButtonState();
                    break;
                case NORMAL:
                    normalItemClick(parent, item);
                    break;
            }
        }
    }

    /**
     * Only rows with status 1405 react. For downloads (task_type 1) the full path is local_path +
     * "/" + file_name, while for uploads (task_type 0) local_path alone is the full path. A
     * missing file shows a toast, with a different message for each type.
     */
    private void normalItemClick(AdapterView<?> parent, TransModel item) {
        if(item.getInt("status")==1405){
            int taskType = item.getInt("task_type");
            //本地文件全路径等于local_path+file_name
            if(taskType == 1){
                String LocalPath=item.getString("local_path") + "/" + item.getString("file_name");
                File file=new File(LocalPath);
                if(file.exists()){
                    FileUtil.openFile(new File(LocalPath), this);
                }else{
                    showMsgToast(getString(R.string.file_not_exists_need_download));
                }
            }else if(taskType == 0) {
                String LocalPath=item.getString("local_path");
                File file=new File(LocalPath);
                if(file.exists()){
                    FileUtil.openFile(new File(LocalPath), this);
                }else{
                    showMsgToast(getString(R.string.file_not_exists));
                }
            }
        }
    }


    /**
     * The check box is captured by the positive button listener, which deletes only when the
     * current account is non-empty and passes the box state as deleteLocal; the negative button
     * has no listener and just closes the dialog.
     */
    private Dialog doDeleteDownTranItemDlg(){
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fileDeleteDialogContentView = layoutInflater.inflate(R.layout.cloud_dialog_delete, null);
        TextView view = (TextView) fileDeleteDialogContentView.findViewById(R.id.message);
        view.setText(getString(R.string.delete_trans_message));

        CheckBox checkBox = (CheckBox) fileDeleteDialogContentView.findViewById(R.id.box_delete_local);
        return new CustomDialog.Builder(this)
                .setTitle(R.string.file_delete)
                .setView(fileDeleteDialogContentView)
                .setPositiveButton(com.branoro.style.R.string.ok,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!TextUtils.isEmpty(getCurrentAccount())){
                            boolean isChecked=checkBox.isChecked();
                            doDelete(isChecked);
                        }
                    }

                }).setNegativeButton(com.branoro.style.R.string.cancel,null)
                .create();
    }


    /**
     * Each selected id string was made from getId(), so it parses back to the int the service
     * expects.
     */
    private void doDelete(final boolean deleteLocal) {
        try {
            final ArrayList<String> TransModelList=getSelected();
            for(int i=0;i<TransModelList.size();i++){
                String strid=TransModelList.get(i);
                final int id = Integer.parseInt(strid);
                //判断是否能删除本地下载文件
                if(deleteLocal){
                    // The path comes from the map under the same id; the file is deleted only if
                    // it exists, and the result of delete() is not checked.
                    String lpath=getPathSelected().get(strid);
                    File file=new File(lpath);
                    if(file.exists()){
                        file.delete();
                    }
                }
                // One removeTask call per item with an empty callback. A RemoteException stops the
                // loop, so the remaining items are not removed and the mode stays MULTISELECT.
                mTransService.removeTask(mAccount,id, false ,new ICallback.Stub() {
                            @Override
                            public void done(Result result) throws RemoteException {

                            }
                        });
            }
            // This must follow the loop, because switching to NORMAL clears the same live list the
            // loop iterates.
            setModle(Modle.NORMAL);
        } catch (RemoteException e) {
            Log.e(TAG,"removeTask",e);
        }
    }

    @Override
    public int getContentViewID() {
        return R.layout.cloud_activity_transport;
    }

    @Override
    public int getNeedServiceType() {
        return 5;
    }

    /**
     * Both adapters were built in onCreate, so when service type 4 connects they can receive the
     * inherited mTransService.
     */
    @Override
    protected void onServiceConnected(int serviceType) {
        if (serviceType == 4) {
            mDownCompletedAdapter.setTransService(mTransService);
            mUploadCompletedAdapter.setTransService(mTransService);
        }
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    /**
     * Whatever the item, the method returns false.
     */
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        int actionBarId = item.getItemId();
        switch (actionBarId) {
            case ACTION_ITEM_MANAGER:
                setModle(Modle.MULTISELECT);
                break;
        }
        return false;
    }

    /**
     * Routes the left icon through onBackPressed, so it also leaves multi-select before closing.
     */
    @Override
    public boolean onHandleLeftActionBarItemClick(int position) {
        onBackPressed();
        return true;
    }

    /**
     * A first back press in multi-select only drops the selection and returns to NORMAL; a press
     * in NORMAL finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(getModle()==Modle.MULTISELECT){
            clearSelected();
            setModle(Modle.NORMAL);
        }else{
            finish();
        }
    }

}

/*
 * Shows a preview of a single shared file and lets the user download it, open the downloaded copy,
 * or send it on to a folder picker. onCreate reads the ShareItem from the intent and picks one of
 * three views from the file name. Pictures and GIFs show a server thumbnail. Office or PDF files
 * of at most 10 MiB that are not yet on disk are shown page by page through PreviewPdfHelper. Any
 * other file gets a default panel with its icon, name and size. Downloads go through the system
 * DownloadManager into a per-user cache folder, and a receiver registered in onCreate and
 * unregistered in onDestroy watches for the enqueued download to finish.
 */
package com.branoro.cloud.android.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.NetworkHelpers;
import cn.drasalio.android.utils.SDCardUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.util.ImagePreviewLoader;
import com.branoro.cloud.android.util.PathUtil;
import com.branoro.cloud.android.util.PdfCacheManager;
import com.branoro.cloud.client.model.ShareItem;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.cloud.widget.ZoomImageView;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.rest.CloudRestClient;
import com.branoro.rest.result.CloudPreFileInfoResult;
import com.branoro.tool.NetWorkUtil;

import java.io.File;
import java.io.IOException;

public class RemoteShareFilePreviewActivity extends BasicActivity implements View.OnClickListener {
	private static final String TAG = RemoteShareFilePreviewActivity.class.getSimpleName();

	/**
	 * Intent extra key under which forwardToSelectedFolderActivity passes the absolute path of the
	 * local copy of the share.
	 */
	public static final String SAVE_FILE_NAME = "save_file_path";
	/**
	 * The initial 3 is always replaced in initData, where a missing extra gives 1; in doMove the
	 * value 1 allows a move without the ACL check.
	 */
	public int mSelectPart = 3;
	/**
	 * This field and the next two are filled from intent extras and default to 0 when the extras
	 * are absent.
	 */
	public long mCurrentDirGid = 0;
	public long mCurrentDirFid = 0;
	public long mCurrentDirParent = 0;

	public String mCurrentDirName;

	private ActionBar mActionBar;

	private LinearLayout mPreviewDefaultLY;
	private TextView mPreviewTipsTv;
	private TextView mPreviewOpenTipsTv;
	private Button mFileDownload;
	private TextView mFileName;

	private WebView mWebView;
	private ZoomImageView mPicView;
	/**
	 * Only handlePreviewPhoto(String) assigns this bitmap; onDestroy recycles it when it is
	 * non-null.
	 */
	private Bitmap bm;

	private FrameLayout mPdfLayout;

	/**
	 * Id returned by the most recent enqueue; the receiver ignores completions with any other id,
	 * so a later download hides the result of an earlier one.
	 */
	private long myDownloadReference;

	private ShareItem mShareItem;

	private FrameLayout mPreviewPhotoLY;
	private FrameLayout mContainer;

	private TextView mPageTV;
	private Button mPreBtn;
	private Button mNextBtn;

	private PreviewPdfHelper mPdfHelper;

	/**
	 * Name of the subfolder under the per-user root where downloaded shares are stored.
	 */
	public static final String SHARE_FILE_DOWNLOAD = "ShareFileDownload";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before initViewUI, because initViewUI dereferences mShareItem and its
		// fileInfo without null checks.
		initViewBar();
		initData();
		initViewUI();
		// The receiver is registered after the views exist, because its callback writes to
		// mFileDownload.
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mDownloadReceiver, filter);
	}

	private void initViewBar() {
		mActionBar = getSuActionBar();

		// The option item is added with id 2001 but then hidden, and onHandleActionBarItemClick
		// returns false for every item.
		NormalActionBarItem functionItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
		functionItem.setDrawable(R.drawable.cloud_ic_option);
		addActionBarItem(functionItem, 2001);
		functionItem.getItemView().setVisibility(View.INVISIBLE);

	}

	private void initViewUI() {
		mPreviewPhotoLY = (FrameLayout) findViewById(R.id.lay_preview);
		mPreviewTipsTv = (TextView) findViewById(R.id.tv_preview_tips);

		mPreviewOpenTipsTv = (TextView) findViewById(R.id.tv_preview_open_tips);

		mPreviewDefaultLY = (LinearLayout) findViewById(R.id.lay_default);
		mFileDownload = (Button) findViewById(R.id.file_download);
		mPdfLayout = (FrameLayout) findViewById(R.id.pdf_layout);

		// "Downloaded" only means a file exists at the local path, so a partly written file also
		// counts.
		if (isDownloaded(mShareItem.shareId, mShareItem.name)) {
			mFileDownload.setText(getString(R.string.cloud_share_file_downloaded));
			downLoadStateText(true);
		} else {
			mFileDownload.setText(getString(R.string.cloud_share_file_download));
			downLoadStateText(false);
		}
		// Worked cases: a .jpg of any size takes the photo path; a 5 MiB .pdf not on disk takes
		// the PDF path; the same .pdf once it exists locally, or a 12 MiB .docx, falls through to
		// the default panel.
		boolean isViewPitrueOnLine = FileIconHelper.openPictureValiable(mShareItem.fileInfo.name);
		boolean isViewGifOnLine = FileIconHelper.openGifValiable(mShareItem.fileInfo.name);
		boolean isViewOffice = FileIconHelper.openValiable(mShareItem.fileInfo.name);
		boolean isViewPdf = FileIconHelper.openPdfValiabe(mShareItem.fileInfo.name);
        if (isViewPitrueOnLine||isViewGifOnLine) {
			handlePreviewPhoto();
		} else if((isViewOffice||isViewPdf) && mShareItem.fileInfo.size <= 10485760L && !isDownloaded(mShareItem.shareId, mShareItem.name)) {
			handlePreviewOffice();
		} else {
			handlePreviewOther();
		}
	}

	private void initData() {
		Intent intent = getIntent();
		mSelectPart = intent.getIntExtra("select_part", 1);
		mCurrentDirGid = intent.getLongExtra("current_gid", 0);
		mCurrentDirFid = intent.getLongExtra("current_fid", 0);
		mCurrentDirParent = intent.getLongExtra("current_parent", 0);
		mCurrentDirName = getString(R.string.ui_main_menu_show_net_files);

		// The share extra must be present; every later step reads mShareItem without checking it.
		mShareItem = intent.getParcelableExtra("extra_share_info");
	}

	/**
	 * Switches the two tip labels between the "downloaded, tap to open" and "preview not
	 * supported" wording.
	 */
	private void downLoadStateText(boolean hasDownloaded) {
		if(hasDownloaded) {
			mPreviewTipsTv.setText(R.string.cloud_tips_downloaded);
			mPreviewOpenTipsTv.setText(R.string.cloud_tips_open);
		}else {
			mPreviewTipsTv.setText(R.string.cloud_tips_preview_file_not_support);
			mPreviewOpenTipsTv.setText(R.string.cloud_tips_preview_open);
		}
	}

	/**
	 * 处理预览其他类型的文件
	 */
	private void handlePreviewOther() {

		// The extension chooses the large type icon shown in the default panel.
		String ext = FileNameUtil.getExtFromFilename(mShareItem.fileInfo.name);
		mPreviewPhotoLY.setVisibility(View.GONE);
		mPreviewDefaultLY.setVisibility(View.VISIBLE);
		mPdfLayout.setVisibility(View.GONE);
		setTitle(getString(R.string.cloud_activity_preview));

		ImageView extIcon = (ImageView) findViewById(R.id.ext_icon);
		extIcon.setImageResource(FileIconHelper.getFileLargeIcon(ext));

		mFileName = (TextView) findViewById(R.id.file_name);
		mFileName.setText(mShareItem.fileInfo.name);
		// This replaces the generic preview title set a few lines above, so the panel ends up
		// titled with the file name.
		setTitle(mShareItem.fileInfo.name);

		TextView fileSize = (TextView) findViewById(R.id.file_size);
		// The raw byte size is formatted into a readable storage string.
		fileSize.setText(FileUtils.convertStorage(mShareItem.fileInfo.size));

	}

	/**
	 * 处理预览图片
	 */
	private void handlePreviewPhoto(String filepath) {

		// Renders an image already on disk; BitmapFactory.decodeFile returns null for an
		// unreadable file, so bm.getWidth throws and the catch falls back to the default panel.
		String ext = FileNameUtil.getExtFromFilename(mShareItem.fileInfo.name);
		mPreviewPhotoLY.setVisibility(View.VISIBLE);
		mPreviewDefaultLY.setVisibility(View.GONE);

		setTitle(mShareItem.fileInfo.name);

		mWebView = (WebView) findViewById(R.id.webkit);
		mPicView = (ZoomImageView) findViewById(R.id.pic_view);
		try {
			bm = BitmapFactory.decodeFile(filepath);
			int width = bm.getWidth();
			int height = bm.getHeight();
			// get the dimension of the screen
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);

			// The GIF is centred by half-size negative margins; for example, a 200×100 image gets
			// margin-top -50px and margin-left -100px.
			if("gif".equalsIgnoreCase(ext)) {

				mPicView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);

				mWebView.loadDataWithBaseURL("file:///", 
				"<html><img src=\"" + filepath + "\" style=\"position:absolute;"
				+"top:50%;left:50%;margin-top:-" + height/2 + "px;"
				+"margin-left:-" + width/2 + "px;\"></html>", "text/html", "utf-8", "");
			} else {
				mPicView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				mPicView.setImageBitmap(bm);
			}
		} catch (Exception e) {
			showMsgToast(getString(R.string.web_view_file_failed));
			e.printStackTrace();
			handlePreviewOther();
		}
		
	}

	private void handlePreviewPhoto() {
		// Picture path used by initViewUI: the image comes from the server's share thumbnail
		// endpoint at screen width and height, not from a local file.
		String ext = FileNameUtil.getExtFromFilename(mShareItem.fileInfo.name);
		mPreviewPhotoLY.setVisibility(View.VISIBLE);
		mPreviewDefaultLY.setVisibility(View.GONE);
		mPdfLayout.setVisibility(View.GONE);

		setTitle(mShareItem.fileInfo.name);

		mWebView = (WebView) findViewById(R.id.webkit);
		mPicView = (ZoomImageView) findViewById(R.id.pic_view);
		try {
			if ("gif".equalsIgnoreCase(ext)) {
				mPicView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				// The web view loads the same screen-size share thumbnail that other pictures get.
				mWebView.loadUrl(getServerUri() + "/s/api/shareThumbnail?shareId=" + mShareItem.shareId + "&fid=" + mShareItem.fid
						+ "&width=" + SystemUtil.getDisplayWidth(this) + "&height=" + SystemUtil.getDisplayHeight(this));
			} else {
				mWebView.setVisibility(View.GONE);
				// The fid is passed as a string; the listener either shows the loaded bitmap or
				// falls back to a type icon.
				ImagePreviewLoader.getInstance().loadImage(getServerUri() + "/s/api/shareThumbnail", mShareItem.shareId, mShareItem.fid+"",
						SystemUtil.getDisplayWidth(this), SystemUtil.getDisplayHeight(this), new ImagePreviewLoader.OnImageLoadListener() {
							@Override
							public void onCompleted(Bitmap bitmap) {
								mPicView.setImageBitmap(bitmap);
								mPicView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onError() {
								// The fallback icon is chosen by the extension of the share's own
								// name, not by fileInfo.name.
								String ext = FileNameUtil.getExtFromFilename(mShareItem.name);
								mPicView.setImageBitmap(
										BitmapFactory.decodeResource(getResources(), FileIconHelper.getFileIcon(ext)));
							}
						});
			}
		} catch (Exception e) {
			showMsgToast(getString(R.string.web_view_file_failed));
			e.printStackTrace();
			handlePreviewOther();
		}
	}
	
	private void handlePreviewOffice() {
		// Shows only the PDF layout, wires the previous and next buttons to a fresh helper, and
		// starts the page-info fetch on a background thread.
		mPreviewPhotoLY.setVisibility(View.GONE);
		mPreviewDefaultLY.setVisibility(View.GONE);
		mPdfLayout.setVisibility(View.VISIBLE);
		setTitle(getString(R.string.cloud_activity_preview));

		mContainer = (FrameLayout) findViewById(com.branoro.core.R.id.container);
		mPageTV = (TextView) findViewById(R.id.page_tv);

		mPreBtn = (Button) findViewById(R.id.left_btn);
		mNextBtn = (Button) findViewById(R.id.right_btn);

		mPdfHelper = new PreviewPdfHelper(this);
		mPreBtn.setOnClickListener(mPdfHelper);
		mNextBtn.setOnClickListener(mPdfHelper);
		
		mPdfHelper.requestNetwork();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// bm is non-null only if the local-file photo path ran.
		if (bm != null) {
			bm.recycle();
		}
		
		if(mPdfHelper != null) {
			mPdfHelper.destroy();
		}
		
		// This call pairs with registerReceiver in initReceiver.
		unregisterReceiver(mDownloadReceiver);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public int getContentViewID() {
		return R.layout.cloud_remote_share_file_preview_activity;
	}

	@Override
	public int getNeedServiceType() {
		return 31;
	}

	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.Back;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int position) {
		 finish();
		return true;
	}

	/**
	 * 点击预览文件
	 */
	@Override
	public void onClick(View v) {
		// Three view ids are handled: the default panel opens the local copy, the move button
		// checks rights, and the download button runs the checks below.
		switch (v.getId()) {
		case R.id.lay_default:
			openFile();
			break;
		case R.id.file_move_to_group:
			doMove();
			break;
		case R.id.file_download:
			// The checks run in this order: storage ready, network available, size limit, then
			// network type; each failure shows a toast and stops.
			if (!SDCardUtil.isSDCardReady()) {
				showNoSDcardMsgToast();
				return;
			}
			if (!NetworkHelpers.isNetworkAvailable(this)) {
				showNoNetworkMsgToast();
				return;
			}
			// Shares larger than 10 MiB are refused with a tip instead of being downloaded.
			if (mShareItem.fileInfo.size> 10485760L) {
				showMsgToast(getString(R.string.cloud_share_file_more_tip));
			} else {
				int netType = NetWorkUtil.getNetWorkType(this);
				// Any network other than Wi-Fi asks for confirmation first. The download itself
				// starts only from the dialog's positive button.
				if (NetWorkUtil.NETWORK_WIFI != netType) {
					new MaterialDialog.Builder(this).title(
							com.branoro.core.R.string.tips_dialog).content(
							R.string.cloud_not_wifi_download).positiveText(
							  com.branoro.style.R.string.ok).onPositive(
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
									doAddDownloadTask(mShareItem.shareId, mShareItem.name);
								}

							}).negativeText(
							  com.branoro.style.R.string.cancel).show();
				} else {
					doAddDownloadTask(mShareItem.shareId, mShareItem.name);
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when no local copy exists. Otherwise the copy is opened with a VIEW intent
	 * whose MIME type comes from its extension, and a toast appears if no app can handle it.
	 */
	private void openFile() {
		File file = getShareLocalFile(mShareItem.shareId, mShareItem.name);
		if (file.exists() && file.isFile()) {
			Uri uri = Uri.fromFile(file);
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension
					(FileNameUtil.getExtFromFilename(file.getName()));

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(uri, mime);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showMsgToast(getString(R.string.web_view_file_failed));
			}
		}
	}

	/**
	 * 移动
	 */
	private void doMove() {
		// mSelectPart 1 allows the move outright; any other value needs the move right from the
		// file's ACL.
		boolean flag = false;
		if (mSelectPart == 1) {
			flag = true;
		}else {
			flag = FileAclRight.isHasMoveRight(mShareItem.fileInfo.fid, mShareItem.fileInfo.right);
		}
		if (flag) {
			forwardToSelectedFolderActivity();
		} else {
			showMsgToast(getString(R.string.access_deny_move));
		}
	}
	
	/**
	 * 首先弹出文件夹树选择界面，然后根据用户选择进行下一步操作
	 */
	private void forwardToSelectedFolderActivity() {
		// Opens the folder browser in save mode with the share and its local path, then closes
		// this preview so that screen takes over.
		Intent intent = new Intent(this, RemoteFileBrowserActivity.class);
		intent.setAction("save");
		intent.putExtra("is_select_save_destination", true);
		intent.putExtra("current_name", getString(R.string.ui_main_menu_show_net_files));
		intent.putExtra("select_part", 1);
		intent.putExtra("extra_share_info", mShareItem);
		intent.putExtra(SAVE_FILE_NAME,getShareLocalFile(mShareItem.shareId, mShareItem.name).getAbsolutePath());
		startActivity(intent);
		finish();
	}

	/**
	 * Checks only that the path exists; it does not check size or whether a download is complete.
	 */
	private boolean isDownloaded(String shareId, String name) {
		File localFile = getShareLocalFile(shareId, name);
		return localFile.exists();
	}

	protected void doAddDownloadTask(final String shareId, final String name) {
		// An existing local copy needs confirmation, because downloadTask deletes it before
		// downloading again.
		if (isDownloaded(shareId, name)) {
			new MaterialDialog.Builder(this).title(
					com.branoro.core.R.string.tips_dialog).content(R.string.cloud_share_file_exists)
					.positiveText(
					  com.branoro.style.R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
							downloadTask(shareId, name);
						}
					}).negativeText(
					  com.branoro.style.R.string.cancel).show();
		} else {
			downloadTask(shareId, name);
		}
	}

	private void downloadTask(String shareId, String name) {
		// The old copy is deleted first, so the new download writes to the same path the existence
		// checks use.
		File localFile = getShareLocalFile(shareId, name);
		if (localFile.exists()) {
			localFile.delete();
		}
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The download URL carries only the shareId; the name is used only for the local path and
		// the notification text.
		Uri uri = Uri.parse(getServerUri() + "/s/api/shareDownload?" + "shareId=" + shareId);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The request may run over Wi-Fi or mobile data; the user confirms mobile data beforehand.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setTitle(getString(R.string.cloud_title_download));
		request.setDescription(name);
		request.setDestinationUri(Uri.fromFile(localFile));
		request.setVisibleInDownloadsUi(true);
		// The id is stored so the completion receiver can recognise this download.
		myDownloadReference = downloadManager.enqueue(request);
	}

	/**
	 * The file name is shareId and name joined with no separator; for example, shareId "ab12" and
	 * name "report.pdf" give "ab12report.pdf". If the result resolves outside the folder,
	 * separators and ".." are replaced: "ab12../x" becomes "ab12.._x" and then "ab12___x".
	 */
	private File getShareLocalFile(String shareId, String name) {
		String basePath = getShareFilePath();
		File localFile = new File(basePath, shareId + name);
		if (!isInsideFolder(new File(basePath), localFile)) {
			String fileName = (shareId + name).replace('/', '_').replace('\\', '_').replace("..", "__");
			localFile = new File(basePath, fileName);
		}
		return localFile;
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * "ShareFileDownloadX" from matching the prefix, and the folder itself does not count as
	 * inside it. An IOException counts as outside, so the caller falls back to the rewritten name.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String basePath = folder.getCanonicalPath();
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true only when DownloadManager has a row for this id with status successful; a null
	 * cursor or missing row gives false, and the cursor is always closed.
	 */
	private boolean isDownloadSuccessful(long reference) {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(reference));
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
					== DownloadManager.STATUS_SUCCESSFUL;
		} finally {
			cursor.close();
		}
	}

	@NonNull
	private String getShareFilePath() {
		// The root depends on the current user's uid, so each user's downloaded shares live in a
		// separate folder, which is created here when missing.
		String cacheRootPath = PathUtil.getInstance().getRootPath(ConnectApplication_.getInstance().getUid());
		String shareFilePath = cacheRootPath + File.separator + SHARE_FILE_DOWNLOAD;
		File rootFile = new File(shareFilePath);
		if (!rootFile.isDirectory()) {
			rootFile.mkdirs();
		}
		return shareFilePath;
	}

	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
				// The extra defaults to -1 when absent. A completion is reported only if it
				// carries the stored id and succeeded, so a failed download shows no message.
				long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (myDownloadReference == reference && isDownloadSuccessful(reference)) {
					showMsgToast(getString(R.string.cloud_share_file_download_completed));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFileDownload.setText(getString(R.string.cloud_share_file_downloaded));
							// 下载完预览典型的其他文件
							handlePreviewOther();
							downLoadStateText(true);
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Drives the paged preview: run fetches the page count and page URLs off the UI thread,
	 * PdfCacheManager delivers a file per page to onCompleted, and each page is drawn in a new
	 * PDFView. The previous and next buttons stay disabled until that view reports loadComplete.
	 */
	private class PreviewPdfHelper implements Runnable, PdfCacheManager.CacheListener, View.OnClickListener, OnLoadCompleteListener {
		
		/**
		 * Pages are 1-based; total starts equal to page and is replaced by the server's page count
		 * in run.
		 */
		private int page = 1;
		private int total = page;
		private String ext;
		private String token;
		
		private CloudRestClient client;
		
		private PdfCacheManager pdfCacheManager;
		
		private Context mContext;
		
		public PreviewPdfHelper(Context context) {
			ext = FileNameUtil.getExtFromFilename(mShareItem.fileInfo.name);
			// The SSO token is read once from the stored configuration under the key
			// "user_ssotoken" and reused for the preview request.
			token = RyConfigBean_.getInstance_(context).getConfiguration().getString("user_ssotoken");
			client = ConnectApplication_.getInstance().getCloudRestClient();
			mContext = context;
		}

		public void requestNetwork() {
			// A previous cache manager is destroyed before run creates a new one.
			if(pdfCacheManager != null) {
				pdfCacheManager.destroy();
			}
			
			new Thread(this).start();
		}
		
		@Override
		public void onStart() {}

		@Override
		public void onFailed() {
			// A failed page fetch hides the loading indicator and only logs; the page label keeps
			// its value.
			hideLoading();
			FxLog.e(getString(R.string.cloud_tips_preview_fail));
		}

		@Override
		public void onCompleted(File file) {
			displayPreviewPdf(file);
			hideLoading();
		}

		/**
		 * 获取预览信息并加载第一页
		 */
		@Override
		public void run() {

			// With no REST client, run does nothing and no loading indicator is shown.
			if (client != null) {
				showLoading(false);
				// The preview id is the shareId and the file fid joined by "$"; for example,
				// "ab12" and 345 give "ab12$345".
				CloudPreFileInfoResult prefileInfo = client.getSharePrefileInfo(token, ext,
						mShareItem.shareId + "$" + mShareItem.fileInfo.fid);
				total = prefileInfo.getPageCount();
				// A count of zero or less is treated as a server error and closes the activity.
				if (total > 0) {
					pdfCacheManager = new PdfCacheManager(CloudPreFileInfoResult.getUrl(prefileInfo.getPages()), total);
					// This asks for page 1; the page file arrives through onCompleted.
					pdfCacheManager.move(page, this);
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							mPageTV.setText(String.format("%d/%d", page, total));
						}
					});
				}else {
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							FxLog.e("预览服务器报错！");
							finish();
						}
					});
					
				}
			}
		}
		
		public void destroy() {
			if(pdfCacheManager != null) {
				pdfCacheManager.destroy();
			}
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.left_btn:
				// Moving is clamped to 1..total; the label changes at once, while the page itself
				// appears when its file is delivered.
				if(page > 1) {
					--page;
					pdfCacheManager.move(page, this);
					mPageTV.setText(String.format("%d/%d", page, total));
				}
				break;
			case R.id.right_btn:
				if(page < total) {
					++page;
					pdfCacheManager.move(page, this);
					mPageTV.setText(String.format("%d/%d", page, total));
				}
				break;
			}
		}

		@Override
		public void loadComplete(int nbPages) {
			// Navigation is re-enabled only after PDFView has finished loading the current page.
			mPreBtn.setEnabled(true);
			mNextBtn.setEnabled(true);
		}
		
		private void displayPreviewPdf(File file) {
			// Each page replaces the container's content with a fresh PDFView; if the file is
			// missing nothing changes, and any exception is only logged.
			try {
				if(file.exists()) {
					mContainer.setVisibility(View.VISIBLE);
					mContainer.removeAllViews();
					mPreBtn.setEnabled(false);
					mNextBtn.setEnabled(false);
					
					PDFView pdfView = new PDFView(mContext, null);						
					mContainer.addView(pdfView);
					PDFView.Configurator configurator = pdfView.fromFile(file);
					configurator.onLoad(this);
					configurator.load();
				} 
			}catch (Exception e) {
				FxLog.e(e.getMessage());
			}
		}
	}
	
	

}

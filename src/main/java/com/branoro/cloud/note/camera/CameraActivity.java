/*
 * Activity that opens a device camera in the background once the preview surface exists, shows a
 * live preview, and takes a JPEG after auto focus or after a 3 s timeout. The captured bytes are
 * shown as a downsampled, rotated still. Only when Upload is pressed are they written to a file,
 * recorded as a note row and handed to the upload helper, after the transfer service allows the
 * upload. Most UI actions post messages to a main-thread Handler, and mCameraState tracks preview,
 * focus and capture across those steps. An orientation listener keeps a live JPEG rotation that
 * fillParameters copies into the camera parameters just before each capture. Flash mode is stored
 * in the default shared preferences.
 */
package com.branoro.cloud.note.camera;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CameraProfile;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasalio.android.utils.SDCardUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.trans.NoteModel;
import com.branoro.cloud.note.NoteActionHelper;
import com.branoro.cloud.note.bean.NoteInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.tool.NetWorkUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

@TargetApi(9)
public class CameraActivity extends BasicActivity implements
		View.OnClickListener, SurfaceHolder.Callback, Camera.AutoFocusCallback {

	private static final String PHOTO_EXT = ".jpg";

	private static final int MIN_SDK_VERSION = 9;

	/**
	 * Order sets the flash cycle auto, off, on, then auto again; the same index picks the label
	 * from R.array.flash_mode, so that array must list its labels in this order.
	 */
	private final String[] mFlashModes = { Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON };

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private SurfaceView mCameraView;
	private ImageView mPhoto;
	

	//top
	private View mCameraTop;
	private View mBtnCancel;
	private View mBtnFlash;
	private View mBtnSwitchCamera;
	private TextView mTVFlashModeText;

	//bottom
	private RelativeLayout mCameraBottom;
	private View mBtnUpload;
	private View mBtnRetake;
	private View mBtnShutter;
	
	private LinearLayout mLoading;

	private NoteActionHelper mNoteActionHelper;

	private MyOrientationEventListener mOrientationEventListener;
	// The device orientation in degrees.
	private int mOrientation = 0;

	// mRealTimeJpegRotation 是实时的拍摄次序
	private int mRealTimeJpegRotation = 0;

	// mJpegRotation 是实际拍摄的次序
	private int mJpegRotation = 0;
	/**
	 * Set from Camera.getNumberOfCameras() on API 9 and above, otherwise 1; a value of 1 or less
	 * hides the switch-camera button.
	 */
	private int mNumberOfCameras;
	private int mCurrentCameraId;
	/**
	 * Index of the last back-facing camera found in refreshUIView; stays 0 when no camera faces
	 * back.
	 */
	private int mDefaultCameraId;
	/**
	 * Set when capture starts and later used to name the JPEG file, so the name reflects the
	 * shutter time, not the upload time.
	 */
	private long mCaptureStartTime;
	private static HandlerThread sLooperThread = new HandlerThread(CameraActivity.TAG);

	/**
	 * Note for the current photo; its id stays 0 until insertSQL stores the row id, and retake
	 * replaces the whole object.
	 */
	private NoteInfo mNoteInfo = new NoteInfo();
	/**
	 * Picture size chosen in initCamera; while either value is 0, fillParameters leaves the
	 * camera's picture size unchanged.
	 */
	private int mWidth;
	private int mHeight;

	/**
	 * Kept so that cancel and back can cancel an init still in progress.
	 */
	private InitCameraTask mCurrentInitTask;
	
	static {
		sLooperThread.start();
	}

	/**
	 * Static, so it is shared by every instance; it is recycled before each new preview and in
	 * onDestroy.
	 */
	private static Bitmap bm;

	private static final String TAG = "CameraActivity";

	public static final String KEY_PICTURE_PATH = "picture_path";
	private static final String FLASH_MODE = "flash_mode";

	private static final int MSG_RETAKE = 1004;

	private static final int MSG_INIT_COMPLETED = 1007;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The camera is not opened here; InitCameraTask opens it when surfaceCreated fires.
		// initUIView must run before refreshUIView, which uses the views it looks up.
		super.onCreate(savedInstanceState);
		initTopBar();
		refreshTopBar();
		initUIView();
		refreshUIView();
	}

	private void initTopBar() {
		TextActionBarItem mNoteActionBar = getSuActionBar().newActionBarItem(
				TextActionBarItem.class);
		mNoteActionBar.setContentDescription(getString(R.string.file_share));
		addActionBarItem(mNoteActionBar, ACTION_ITEM_NOTE_SHARE);
		// The share item is registered, but the whole action bar is then hidden, so the layout's
		// cancel button is the visible way out.
		getSuActionBar().setVisibility(View.GONE);
	}

	private void refreshTopBar() {
	}

	private void initUIView() {
		mCameraBottom = (RelativeLayout) findViewById(com.branoro.core.R.id.bottom);
		// The top and bottom bars stay hidden until MSG_INIT_COMPLETED shows them.
		mCameraBottom.setVisibility(View.GONE);

		mBtnFlash = findViewById(R.id.flash);
		mBtnFlash.setVisibility(View.GONE);
		mBtnFlash.setOnClickListener(this);

		mBtnSwitchCamera = findViewById(R.id.switch_camera);
		mBtnSwitchCamera.setOnClickListener(this);

		mBtnShutter = findViewById(R.id.shutter);
		mBtnShutter.setOnClickListener(this);

		mCameraView = (SurfaceView) findViewById(R.id.surface);

		mCameraTop = findViewById(R.id.camera_top);
		mCameraTop.setVisibility(View.GONE);

		mPhoto = (ImageView) findViewById(R.id.photo);

		// Its click listener is attached in previewPhoto, because it has to capture the bytes of
		// each new photo.
		mBtnUpload = findViewById(R.id.upload);

		mBtnRetake = findViewById(R.id.retake);
		mBtnRetake.setOnClickListener(this);

		mBtnCancel = findViewById(com.branoro.core.R.id.cancel);
		mBtnCancel.setOnClickListener(this);

		mTVFlashModeText = (TextView) findViewById(R.id.flash_mode_text);
		// loading 视图在相机初始化完成前显示
		mLoading = (LinearLayout) findViewById(R.id.loading);
		mLoading.setVisibility(View.VISIBLE);
	}

	private void refreshUIView() {
		setTitle(getString(R.string.title_camera));

		mNoteActionHelper = new NoteActionHelper(this);
		mHolder = mCameraView.getHolder();
		mHolder.addCallback(this);
		// Push buffers are needed for camera preview on old platform versions and are ignored on
		// newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if (Build.VERSION.SDK_INT >= 9) {
			mNumberOfCameras = Camera.getNumberOfCameras();
			// Example: with cameras [back, front], index 0 is kept; with [front, back, back], the
			// last back camera, 2, wins.
			for (int i = 0; i < mNumberOfCameras; ++i) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mDefaultCameraId = i;
				}
			}
			mCurrentCameraId = mDefaultCameraId;
		} else {
			mNumberOfCameras = 1;
		}

		if (mNumberOfCameras <= 1) {
			mBtnSwitchCamera.setVisibility(View.GONE);
		} else {
			mBtnSwitchCamera.setVisibility(View.VISIBLE);
		}

		mOrientationEventListener = new MyOrientationEventListener(this);

		CameraUtil.initialize(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			Log.w(TAG, "auto focus success");
			capture();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCurrentInitTask = new InitCameraTask();
		mCurrentInitTask.execute();
	}

	/* 耗时操作 */
	private synchronized void initCamera(int cameraId) {
		if (mCamera == null) {
			try {
				if (Build.VERSION.SDK_INT >= 9) {
					mCamera = Camera.open(cameraId);
				} else {
					mCamera = Camera.open();
				}
				// Display orientation uses mCurrentCameraId; both callers pass that same value as
				// cameraId.
				CameraUtil.setCameraDisplayOrientation(this, mCurrentCameraId,
						mCamera);

				mCamera.setPreviewDisplay(mHolder);

				// 设置拍照照片分辨率
				Camera.Parameters params = mCamera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				int width = 0;
				int height = 0;
				Iterator<Camera.Size> it = sizes.iterator();
				while (it.hasNext()) {
					Camera.Size size = it.next();
					// A size is taken only when both sides beat the best so far, so the result is
					// not always the largest area. Example, in this order: 1600x1200 is taken,
					// 2048x1152 is skipped since 1152 is not above 1200, and 1280x960 is skipped,
					// giving 1600x1200.
					if (size.height > height && size.width > width) {
						width = size.width;
						height = size.height;
					}
				}
				mWidth = width;
				mHeight = height;
			} catch (Exception e) {
				cn.drasalio.android.log.Log.e(TAG, "open cloud_camera error ", e);
				Log.e(TAG, "open cloud_camera error ", e);
				// Leaves mCamera null after a failure, which InitCameraTask.onPostExecute treats
				// as failure and finishes the activity.
				releaseCamera();
				showMsgToast(getApplicationContext().getResources().getString(R.string.open_camera_fail));
			}
		}
	}

	/**
	 * Called right before every capture path, so flash, size, rotation and GPS reflect the moment
	 * of the shutter press, not the moment the camera opened.
	 */
	private void fillParameters() {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();

			int pictureFormat = ImageFormat.JPEG;
			params.setPictureFormat(pictureFormat);

			if (Build.VERSION.SDK_INT >= 9) {
				// Set JPEG quality.
				int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(
						mCurrentCameraId, CameraProfile.QUALITY_HIGH);
				params.setJpegQuality(jpegQuality);
			}

			String flashMode = getCurrentFlashMode();
			params.setFlashMode(flashMode);

			// 设置拍照照片分辨率
			if (mWidth > 0 && mHeight > 0) {
				params.setPictureSize(mWidth, mHeight);
			}
			// Freezes the live rotation from the orientation listener for this shot.
			mJpegRotation = mRealTimeJpegRotation;
			params.setRotation(mJpegRotation);

			// GPS information
			Location loc = getLocation(getApplicationContext());
			CameraUtil.setGpsParameters(params, loc);

			mCamera.setParameters(params);
		}
	}
	
	/**
	 * Preferences of the application context, so the flash choice outlives this activity.
	 */
	private SharedPreferences getPreferences() {
		return PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	private String getCurrentFlashMode() {
		SharedPreferences pref = getPreferences();
		String flashMode = pref.getString(FLASH_MODE,
				Camera.Parameters.FLASH_MODE_AUTO);
		return flashMode;
	}

	private void setCurrentFlashMode(String flashMode) {
		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(FLASH_MODE, flashMode);
		editor.commit();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Frees the camera whenever the surface goes away; surfaceCreated starts a new
		// InitCameraTask to reopen it.
		releaseCamera();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shutter:
			shutter();

			break;

		case R.id.retake:
			// Removing before sending collapses repeated taps into one pending message; the same
			// pattern is used for flash and camera switching.
			mHandler.removeMessages(MSG_RETAKE);
			mHandler.sendEmptyMessage(MSG_RETAKE);
			break;

		case R.id.flash:
			mHandler.removeMessages(MSG_SWITCH_FLASH);
			mHandler.sendEmptyMessage(MSG_SWITCH_FLASH);
			break;

		case R.id.switch_camera:
			mHandler.removeMessages(MSG_SWITCH_CAMERA);
			mHandler.sendEmptyMessage(MSG_SWITCH_CAMERA);
			break;

		case com.branoro.core.R.id.cancel:
			// The init task is cancelled first so its onPostExecute does not run later and post
			// MSG_INIT_COMPLETED or finish a second time.
			canceledInitCamera();
			releaseCamera();
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	private void retake() {
		// A new photo is a new note: the row of a photo whose upload was declined keeps its path.
		mNoteInfo = new NoteInfo();
		mBtnUpload.setVisibility(View.GONE);
		mBtnRetake.setVisibility(View.GONE);

		mCameraTop.setVisibility(View.VISIBLE);
		mBtnShutter.setVisibility(View.VISIBLE);

		// Restarts the preview on the still-open camera that previewPhoto stopped; the shutter is
		// enabled again after this.
		startPreview(mCamera);

		mBtnShutter.setClickable(true);
	}

	private void startPreview(Camera camera) {
		mCameraView.setVisibility(View.VISIBLE);
		mPhoto.setVisibility(View.GONE);

		if (camera != null) {
			camera.startPreview();
		}

		// Set even when camera is null, so the state can read IDLE with no open camera.
		mCameraState = CameraState.IDLE;
	}

	private void switchFlash(Camera camera) {
		String mode = getCurrentFlashMode();
		for (int i = 0; i < mFlashModes.length; ++i) {
			if (mFlashModes[i].equals(mode)) {
				// Example: a stored "off" (index 1) becomes "on" (index 2), and "on" wraps to
				// (2+1)%3 = 0, "auto". A stored value not in the array is left as it is and
				// applied unchanged.
				setCurrentFlashMode(mFlashModes[(i + 1) % mFlashModes.length]);
				mTVFlashModeText.setText(getResources().getStringArray(
						R.array.flash_mode)[(i + 1) % mFlashModes.length]);
				break;
			}
		}

		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(getCurrentFlashMode());
		camera.setParameters(params);
	}

	private void initFlash(Camera camera) {
		String mode = getCurrentFlashMode();
		for (int i = 0; i < mFlashModes.length; ++i) {
			if (mFlashModes[i].equals(mode)) {
				setCurrentFlashMode(mFlashModes[i]);
				mTVFlashModeText.setText(getResources().getStringArray(
						R.array.flash_mode)[i]);
				break;
			}
		}

		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(getCurrentFlashMode());
		camera.setParameters(params);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the orientation listener is stopped here; the camera is released through
		// surfaceDestroyed.
		mOrientationEventListener.disable();
	}

	private synchronized void releaseCamera() {
		if (mCamera != null) {
			// Preview is stopped before release, and the field is nulled so later calls do nothing
			// and initCamera can open again.
			stopPreview(mCamera);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the init task and the camera are cleaned up
		// afterwards.
		super.onBackPressed();
		canceledInitCamera();
		releaseCamera();
	}
	
	private void canceledInitCamera() {
		if (mCurrentInitTask != null && !mCurrentInitTask.isCancelled()) {
			mCurrentInitTask.cancel(true);
		}
	}

	private void capture() {
		try {
			// State is set before the SD check; each failure path puts it back to IDLE and
			// re-enables the shutter that MSG_AUTO_FOCUS disabled.
			mCameraState = CameraState.SNAPSHOT_IN_PROGRESS;

			mCaptureStartTime = System.currentTimeMillis();

			if (!SDCardUtil.isSDCardReady()) {
				Toast.makeText(getApplicationContext(), R.string.sdcard_invalid,
						Toast.LENGTH_SHORT).show();
				mCameraState = CameraState.IDLE;
				mBtnShutter.setClickable(true);
			} else {
				if (mCamera != null)
					mCamera.takePicture(shutter, raw, jpeg);
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
			mCameraState = CameraState.IDLE;
			mBtnShutter.setClickable(true);
		}
	}

	private void switchCamera() {
		// Runs on the main thread, so opening the next camera blocks the UI until it returns.
		mCameraState = CameraState.SWITCHING_CAMERA;

		if (mNumberOfCameras == 1) {
			Toast.makeText(getApplicationContext(), R.string.cannot_switch_camera,
					Toast.LENGTH_LONG).show();
		} else {
			releaseCamera();

			// Cycles through the ids; with two cameras the id goes 0, 1, 0.
			mCurrentCameraId = (mCurrentCameraId + 1) % mNumberOfCameras;
			initCamera(mCurrentCameraId);
			startPreview(mCamera);
		}

		mCameraState = CameraState.IDLE;
	}

	/**
	 * Writes the captured bytes unchanged to the helper's local root, named from mCaptureStartTime
	 * plus .jpg. It returns the path, or null after deleting a partial file when writing failed.
	 */
	private String takePhoto(byte[] data) {
		BufferedOutputStream bos = null;
		String path = null;
		boolean saved = false;
		try {
			path = NoteActionHelper.getLocalRootFile(this).getAbsolutePath() + File.separator
					+ CameraUtil.createJpegName(mCaptureStartTime)
					+ PHOTO_EXT;
			bos = new BufferedOutputStream(new FileOutputStream(
					new File(path)));
			bos.write(data);
			bos.flush();
			saved = true;
		} catch (Exception e) {
			cn.drasalio.android.log.Log.e(TAG, "take photo exception", e);
			showMsgToast(getApplicationContext().getResources().getString(R.string.upload_photo_fail));
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "takePhote " + path, e);
			cn.drasalio.android.log.Log.e(TAG, "takePhote " + path + " oom " + e.getLocalizedMessage());
			showMsgToast(getApplicationContext().getResources().getString(R.string.upload_photo_fail));
			if (path != null && (new File(path)).exists()) {
				(new File(path)).delete();
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					cn.drasalio.android.log.Log.e("CameraActivity", "BufferedOutputStream close error", e);
				}
			}
			cn.drasalio.android.log.Log
					.d(TAG,
							"r "
									+ PhotoUtil.getExif(path).getAttribute(
											"Orientation"));
		}
		// Preview was already stopped by the upload click, so the state now stays PREVIEW_STOPPED.
		mCameraState = CameraState.PREVIEW_STOPPED;
		// Both failure branches leave saved false, so any partial file is removed here.
		if (!saved && path != null) {
			(new File(path)).delete();
			return null;
		}
		return path;
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			Log.d(TAG, "recycle " + bitmap);
			bitmap.recycle();
		}
	}

	/**
	 * Returns the largest power of two not above max. Example: for 5, i goes 1, 2, 4, 8 and 8>>1
	 * gives 4. For 0 or a negative value the loop is skipped and 1>>1 gives 0, which is why the
	 * caller wraps it in Math.max(1, ...).
	 */
	private static int getPowerSize(int max) {
		int i = 1;
		while (i <= max) {
			i <<= 1;
		}
		return i >> 1;
	}

	/**
	 * Runs in the jpeg callback. It stops the preview, decodes the bounds only to pick a sample
	 * size, then decodes and rotates a scaled copy into the static bitmap.
	 */
	private void previewPhoto(final byte[] data) {
		stopPreview(mCamera);
		recycleBitmap(bm);

		int orientation = PhotoUtil.getOrientation(data);
		BitmapFactory.Options preloadOpt = new BitmapFactory.Options();
		preloadOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, preloadOpt);
		int height = preloadOpt.outHeight;
		int width = preloadOpt.outWidth;

		// 有些情况，在initView中获取到的为0，所以需要进行判断
		int neww = width;
		int newh = height;
		// When the view is not measured yet, its size falls back to the photo's own size, so the
		// ratios become 1 and no subsampling is applied.
		if (mCameraView.getWidth() > 0) {
			neww = mCameraView.getWidth();
		}
		if (mCameraView.getHeight() > 0) {
			newh = mCameraView.getHeight();
		}

		// Example: a 4000x3000 photo in a 720x960 view gives min(4000/720, 3000/960) = min(5, 3) =
		// 3, so the sample size is getPowerSize(3) = 2.
		int inSampleSize = Math.max(1, getPowerSize(Math.min(width / neww, height / newh)));
		boolean isSuccess = false;
		while (!isSuccess) {
			try {
				BitmapFactory.Options loadOpt = new BitmapFactory.Options();
				loadOpt.inSampleSize = inSampleSize;
				Bitmap beforeRotation = BitmapFactory.decodeByteArray(data, 0,
						data.length, loadOpt);

				Matrix matrix = new Matrix();  
                // Rotates by the value from PhotoUtil.getOrientation about the bitmap centre, and
                // the filtered copy replaces the static bitmap.
                matrix.setRotate(orientation, beforeRotation.getWidth() / 2, beforeRotation.getHeight() / 2);  
                bm = Bitmap.createBitmap(beforeRotation, 0, 0, beforeRotation.getWidth(), beforeRotation.getHeight(), matrix, true);  
                
				mPhoto.setVisibility(View.VISIBLE);
				mPhoto.setImageBitmap(bm);
				mCameraView.setVisibility(View.GONE);
				isSuccess = true;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "previewPhoto oom", e);
				// Each out-of-memory error doubles the sample size (1, 2, 4, ...), halving both
				// decoded sides before the next try.
				inSampleSize = inSampleSize << 1;
				isSuccess = false;
				System.gc();
			}
		}

		mCameraTop.setVisibility(View.GONE);
		mBtnShutter.setVisibility(View.GONE);
		mBtnShutter.setClickable(false);

		mBtnUpload.setVisibility(View.VISIBLE);
		mBtnRetake.setVisibility(View.VISIBLE);
		mBtnUpload.setClickable(true);
		// The listener captures data, so the full JPEG stays in memory until Upload is pressed or
		// the photo is retaken.
		mBtnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPreview(mCamera);
				
				String path = takePhoto(data);
				// If saving failed, the activity stays on the preview screen with the camera still
				// open.
				if (path == null) {
					return;
				}

				mNoteInfo.lpath = path;
				// insertSQL needs lpath, so it must run after the path is set. The camera is
				// released afterwards because the upload dialogs end by finishing the activity.
				insertSQL();

				doUserConfirm(mNoteInfo);
				canceledInitCamera();
				releaseCamera();
			}
		});
	}

	public void doUserConfirm(final NoteInfo mNoteInfo) {
		// 4 is the Wi-Fi network type
		if(NetWorkUtil.getNetWorkType(this) != NetWorkUtil.NETWORK_WIFI){
			new MaterialDialog.Builder(this).title(com.branoro.core.R.string.tips_dialog).
				content(R.string.cloud_not_wifi_upload)
				.positiveText(com.branoro.style.R.string.ok).onPositive(
				new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog,
							DialogAction dialogAction) {
						createUploadDialog(mNoteInfo);
					}
			}).negativeText(com.branoro.style.R.string.cancel).show();
		}else{
			createUploadDialog(mNoteInfo);
		}
	}
	
	private void createUploadDialog(final NoteInfo mNoteInfo) {
		long totalSize = (new File(mNoteInfo.lpath)).length();
		try {
			// Asks the transfer service whether totalSize bytes may be uploaded. The dialogs are
			// built inside runOnUiThread so they are created on the main thread whatever thread
			// done() runs on.
			mTransService.allowUpload(0L, totalSize, new ICallback.Stub() {

				@Override
				public void done(Result result) throws RemoteException {
					if (result.getError() == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new MaterialDialog.Builder(CameraActivity.this)
										.content(R.string.note_needed_upload)
										.positiveText(com.branoro.style.R.string.ok).onPositive(
												new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(
															MaterialDialog materialDialog,
															DialogAction dialogAction) {
														// The target folder ids come from the launching
														// intent and default to 0 when absent.
														Intent intent = getIntent();
														FileInfo fileinfo = new FileInfo();
														fileinfo.gid = intent.getLongExtra(
																"current_gid", 0);
														fileinfo.fid = intent.getLongExtra(
																"current_fid", 0);
														mNoteActionHelper.upload(mNoteInfo, fileinfo);
														finish();
													}
												}).negativeText(com.branoro.style.R.string.cancel)
										.onNegative(
												new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(
															MaterialDialog materialDialog,
															DialogAction dialogAction) {
														finish();
													}
												}).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On an error result the activity stays open after the dialog
								// closes; the note row and the file are kept.
								new MaterialDialog.Builder(CameraActivity.this)
										.title(com.branoro.core.R.string.tips_dialog).content(R.string.cloud_out_of_free_space)
										.positiveText(com.branoro.style.R.string.ok).onPositive(
										new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(
													MaterialDialog materialDialog,
													DialogAction dialogAction) {
												materialDialog.dismiss();
											}
										}).show();
							}
						});
					}
				}
			});
		} catch (RemoteException e) {
			cn.drasalio.android.log.Log.e(TAG, "add file upload failed", e);
			showMsgToast(getApplicationContext().getResources().getString(R.string.upload_photo_fail));
			finish();
		}
	}

	private void insertSQL() {
		// The id check inserts at most one row per NoteInfo, so pressing Upload again for the same
		// photo adds no duplicate row; retake resets it with a new NoteInfo.
		if (mNoteInfo.id <= 0 && !TextUtils.isEmpty(mNoteInfo.lpath)) {
			ContentValues values = new ContentValues();
			values.put("lpath", mNoteInfo.lpath);
			values.put("account", getCurrentAccount());
			values.put("notetype", "photo");

			Uri uri = getContentResolver().insert(NoteModel.getContentUri(),
					values);
			mNoteInfo.id = ContentUris.parseId(uri);
		}
	}

	private Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			//ignore
		}
	};

	private Camera.PictureCallback raw = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// ignore and do not take up more memory
		}
	};

	/**
	 * A null data leaves the state at SNAPSHOT_IN_PROGRESS with no preview shown.
	 */
	private Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			if (data != null) {
				previewPhoto(data);
			}
		}
	};

	private void stopPreview(Camera camera) {
		if (camera != null) {
			// Pending auto focus is cancelled so a late onAutoFocus cannot trigger a capture on a
			// stopped preview.
			camera.cancelAutoFocus();
			camera.stopPreview();
		}

		mCameraState = CameraState.PREVIEW_STOPPED;
	}

	private static final int MSG_AUTO_FOCUS = 1001;
	private static final int MSG_SWITCH_CAMERA = 1002;
	private static final int MSG_SWITCH_FLASH = 1003;
	private static final int MSG_SHUTTER_IMMEDIATELY = 1005;
	private static final int MSG_CHECK_AUTO_FOCUS = 1006;
	public static final int ACTION_ITEM_NOTE_SHARE = 1001;

	/**
	 * Time after a shutter press before MSG_CHECK_AUTO_FOCUS forces a capture if focusing has not
	 * finished.
	 */
	private final int CHECK_AUTO_FOCUS_TIMEOUT_MS = 3000;

	/**
	 * Created as a field while the activity is built on the main thread, so every message is
	 * handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_FOCUS:
				mCameraState = CameraState.FOCUSING;
				// Parameters are applied before focusing, and the shutter is disabled until the
				// capture fails or the photo is retaken.
				fillParameters();
				mBtnShutter.setClickable(false);
				mCamera.autoFocus(CameraActivity.this);
				break;
			case MSG_SWITCH_CAMERA:
				switchCamera();
				break;

			case MSG_RETAKE:
				retake();
				break;

			case MSG_SWITCH_FLASH:
				switchFlash(mCamera);
				break;

			case MSG_SHUTTER_IMMEDIATELY:
				fillParameters();
				capture();
				break;

			case MSG_CHECK_AUTO_FOCUS:
				// A successful focus has already moved the state to SNAPSHOT_IN_PROGRESS through
				// capture, so the timeout does nothing in that case.
				if (mCameraState == CameraState.FOCUSING) {
					// Auto focus did not finish in time; take the picture anyway.
					mCameraState = CameraState.SNAPSHOT_IN_PROGRESS;
					Log.w(TAG, "check auto focus");
					mCamera.cancelAutoFocus();
					fillParameters();
					capture();
				}
				break;

			case MSG_INIT_COMPLETED:
				mCameraTop.setVisibility(View.VISIBLE);
				mCameraBottom.setVisibility(View.VISIBLE);
				
				mLoading.setVisibility(View.GONE);
				// Sent only when the init task ended with an open camera; the bars and preview
				// become visible together.
				startPreview(mCamera);
				break;

			default:
				break;
			}
		};
	};

	private enum CameraState {
		PREVIEW_STOPPED, // 未加载(或释放) or 已捕捉图片
		IDLE, // 已经加载 or 预览
		FOCUSING, // 聚焦中
		SNAPSHOT_IN_PROGRESS, // 会话中
		SWITCHING_CAMERA // 切换（前后）摄像头
	}

	private CameraState mCameraState = CameraState.PREVIEW_STOPPED;

	@Override
	public int getContentViewID() {
		return R.layout.cloud_activity_camera;
	}

	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.Back;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int id) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmap(bm);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are handled only on the first press, with a camera open and the state IDLE;
		// anything else, including back while busy, goes to the default handling.
		if (mCamera == null || event.getRepeatCount() != 0
				|| mCameraState != CameraState.IDLE) {
			return super.onKeyDown(keyCode, event);
		}

		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			shutter();
			handled = true;
			break;

		case KeyEvent.KEYCODE_BACK:
			releaseCamera();
			finish();
			handled = true;
			break;

		default:
			break;
		}

		return handled;
	}

	private void shutter() {
		// Focus starts at once and the 3 s check is scheduled; removing both first means a second
		// press restarts the timeout window.
		mHandler.removeMessages(MSG_AUTO_FOCUS);
		mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
		mHandler.removeMessages(MSG_CHECK_AUTO_FOCUS);
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_AUTO_FOCUS,
				CHECK_AUTO_FOCUS_TIMEOUT_MS);
	}

	private class MyOrientationEventListener extends
			OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first orient
			// the camera then point the cloud_camera to floor or sky, we still have
			// the correct orientation.
			if (mCamera == null || orientation == ORIENTATION_UNKNOWN)
				return;
			// Example: a rounded device orientation of 90 with a display rotation of 270 gives
			// (90+270)%360 = 0 as the compensation passed to getJpegRotation.
			mOrientation = CameraUtil.roundOrientation(orientation,
					mOrientation);

			// 在此获取的只是Jpegrotation 的一个实时情况
			// When the screen is unlocked, display rotation may change. Always
			// calculate the up-to-date orientationCompensation.
			int orientationCompensation = (mOrientation + CameraUtil
					.getDisplayRotation(CameraActivity.this)) % 360;

			int jpegRotation;
			if (Build.VERSION.SDK_INT >= 9) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
				jpegRotation = CameraUtil.getJpegRotation(cameraInfo,
						orientationCompensation);
			} else {
				jpegRotation = CameraUtil.getJpegRotation(orientationCompensation);
			}

			// Only stored here; fillParameters copies it into mJpegRotation when a shot is
			// prepared.
			if (mRealTimeJpegRotation != jpegRotation) {
				mRealTimeJpegRotation = jpegRotation;
			}
		}
	}

	private Location getLocation(Context context) {
		LocationManager locMan = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Tries the last GPS fix, then the last network fix, and may return null when neither
		// exists.
		Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locMan
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return location;
	}

	@Override
	public int getNeedServiceType() {
		return 7;
	}
	
	/**
	 * initCamera catches its own exceptions, so doInBackground almost always returns true. A
	 * failure then shows up as mCamera being null, and onPostExecute finishes the activity without
	 * the error toast, which only appears for a false result.
	 */
	private class InitCameraTask extends AsyncTask<Void, Void, Boolean> {


		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				initCamera(mCurrentCameraId);
				return true;	
			} catch (Exception e) {
				cn.drasalio.android.log.Log.e(TAG, "init cloud_camera error", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCamera != null && result)
				mHandler.sendEmptyMessage(MSG_INIT_COMPLETED);
			else {
				if (!result) {
					Toast.makeText(getApplicationContext(), R.string.init_camera_error, Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}
	}

}

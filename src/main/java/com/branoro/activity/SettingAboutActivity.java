/*
 * Shows the about screen: the app version, a check for a newer release, and links to the guide
 * pages, feedback and a QR code. afterViews blanks the version label and starts checkForUpgrade on
 * a background thread. That method stores the server's VersionInfo in mNewVersionInfo and writes
 * the newest version back through setLatestVersion. Tapping the version row uses that stored info
 * to offer an update; accepting shows a radial progress dialog, and downloadApk runs a
 * DownloadTask whose listener drives the dialog and installs the APK when it finishes. The package
 * type decides which rows and which guide page are used.
 */
package com.branoro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.RoleBean;
import com.branoro.common.config.URL;
import com.branoro.common.download.DownloadTask;
import com.branoro.common.download.DownloadTaskListener;
import com.branoro.common.util.DialogUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.model.VersionInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.VersionResult;
import com.branoro.widget.RadialProgressWidget;
import com.nineoldandroids.animation.ObjectAnimator;

import java.net.MalformedURLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_setting_about)
public class SettingAboutActivity extends MdBaseActivity {

	@Bean
	RoleBean                roleBean;
	@Bean
	MdRestErrorHandler      mdRestErrorHandler;
	@Bean
	ApplicationBean applicationBean;


	@App
	ConnectApplication      application;

	@StringRes
	String                  setting_about;
	@StringRes
	String                  base_appkey;

	@ViewById
	TextView                setting_about_version;
	@ViewById
	LinearLayout            setting_about_feedback_layout;
	@ViewById
	TextView                setting_about_current_version;
	@ViewById
	View                    layout_chain_qrcode;
	@ViewById
	LinearLayout            setting_about_new_version_introduction_layout;
	@ViewById
	ImageView               img_chain_qrcode;

	@ViewById
	View                    setting_about_qrcode_layout;
	@ViewById
	View                    chain_qrcode_right_arrow;

	/**
	 * mDownloadTask is kept so that cancelling the progress dialog can cancel it. mNewVersionInfo
	 * stays null until checkForUpgrade gets an accepted result, and it is written off the UI
	 * thread.
	 */
	private DownloadTask mDownloadTask;
	private VersionInfo mNewVersionInfo;
	private Dialog      mProgressDialog;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		// Set before super.onCreate, so it is already in place when the base class's onCreate
		// runs.
		noActionBar= true;
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void afterViews() {
		setting_about_version.setText(URL.APP_VERSION);
		// The label stays blank until checkForUpgrade reports, and stays blank if no user jid is
		// stored or the result is rejected.
		setLatestVersion("");
		checkForUpgrade();

		// The introduction row starts visible; only the CONNECT_OUT case hides it, and any other
		// pack type leaves the rows as laid out.
		setting_about_new_version_introduction_layout.setVisibility(View.VISIBLE);
		switch (application.getPackType()) {
			case CONNECT_OUT:
				setting_about_current_version.setText(String.format(getString(R.string.out_setting_about_current_version), URL.APP_VERSION));
				setting_about_feedback_layout.setVisibility(View.GONE);
				setting_about_new_version_introduction_layout.setVisibility(View.GONE);

				// This pack type shows the QR code row instead of the feedback and introduction
				// rows.
				setting_about_qrcode_layout.setVisibility(View.VISIBLE);
				//内测版，替换二维码
				if(TextUtils.equals(application.getPackageName(), "com.branoro.connect.out.test")){
					img_chain_qrcode.setBackgroundResource(R.drawable.chain_qrcode_icon_test);
				}
				break;
			case CONNECT:
				setting_about_qrcode_layout.setVisibility(View.GONE);
				setting_about_current_version.setText(String.format(getString(R.string.mc_setting_about_current_version), URL.APP_VERSION));
				break;
			default:
				break;
		}

		// Sizes the QR image after the container has been laid out, because its width and height
		// are not known before then.
		layout_chain_qrcode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the sizing run once rather than on every
				// layout pass.
				layout_chain_qrcode.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int w = layout_chain_qrcode.getWidth();
				int h = layout_chain_qrcode.getHeight();
				// The image becomes a square of 90% of the smaller side. For example, a 400 by 300
				// container gives 300, then 270 by 270.
				if (w >= h) {
					w = h;
				}
				w = w * 9 / 10;
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) img_chain_qrcode.getLayoutParams();
				layoutParams.width = w;
				layoutParams.height = w;
				img_chain_qrcode.setLayoutParams(layoutParams);
				// After measuring, the container is hidden; clickQrcode shows it on demand.
				layout_chain_qrcode.setVisibility(View.GONE);
			}
		});
	}

	@Click(R.id.setting_about_version_main_layout)
	void clickVersionUpdate() {
		// A null mNewVersionInfo means no accepted check result has arrived, so the user is told
		// the version is still being fetched.
		if (mNewVersionInfo != null) {
			if (mNewVersionInfo.hasNewVerion()) {
				// 现实给用户
				String tips = String.format(getString(R.string.tips_version_update), mNewVersionInfo.getVersion());
				String releaseNote = mNewVersionInfo.getReleaseNote();
				MaterialDialog materialDialog = new MaterialDialog.Builder(SettingAboutActivity.this).title(R.string.dialog_tips)
						.content(tips + "\n" + releaseNote).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								mProgressDialog = DialogUtil.showRadialProgressDialog(activity, mNewVersionInfo.getVersion());
								mProgressDialog.setCanceledOnTouchOutside(false);
								// A forced update cannot be dismissed with back; for an optional
								// one, cancelling the dialog also cancels the running download.
								mProgressDialog.setCancelable(!mNewVersionInfo.isForceUpdate());
								mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (mDownloadTask != null) {
											mDownloadTask.cancel(true);
										}
									}
								});

								mProgressDialog.show();

								// For example, version 2.3 gives the file name MAP2.3.apk, saved
								// under URL.PACKAGEPATH.
								String name = "MAP" + mNewVersionInfo.getVersion() + ".apk";
								downloadApk(URL.getDownloadUrl(mNewVersionInfo.getBundle()), name);

							}
						}).negativeText(R.string.cancel).show();
			} else {
				applicationBean.showToast(R.string.setting_about_is_latest_version);
			}
		} else {
			applicationBean.showToast(R.string.setting_about_getting_new_version_tips);
		}
	}

	@Click(R.id.setting_about_version_introduction_layout)
	void clickNewVersion(){
		// Each pack type opens its own guide page activity from a different package; other types
		// do nothing.
		switch (application.getPackType()) {
			case   CONNECT_OUT:
				com.veldevia.activity.GuidePageActivity_.intent(SettingAboutActivity.this).start();
				break;
			case  CONNECT:
				com.branoro.activity.GuidePageActivity_.intent(SettingAboutActivity.this).start();
				break;
			default:
				break;
		}
	}

	@Click(R.id.setting_about_feedback_layout)
	void clickFeedback() {
		FeedbackActiviy_.intent(SettingAboutActivity.this).start();
	}

	@Click(R.id.back)
	void back() {
		finish();
	}

	@Click(R.id.setting_about_qrcode_text)
	void clickQrcode() {
		// Toggles the QR container and rotates the arrow over 500 ms: from 0 to 90 degrees when
		// opening, and back to 0 when closing.
		if (layout_chain_qrcode.getVisibility() == View.VISIBLE) {
			layout_chain_qrcode.setVisibility(View.GONE);
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(chain_qrcode_right_arrow, "rotation", 90.0F, 0.0F);
			objectAnimator.setDuration(500);
			objectAnimator.start();
		} else {
			layout_chain_qrcode.setVisibility(View.VISIBLE);
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(chain_qrcode_right_arrow, "rotation", 0.0F, 90.0F);
			objectAnimator.setDuration(500);
			objectAnimator.start();
		}
	}

	@Background
	void checkForUpgrade() {
		// No request is made unless a user jid is stored.
		if (!TextUtils.isEmpty(configuration.getUserJid())) {
			String sessionKey = configuration.getString("user_sessionkey");

			VersionResult versionResult = application.getRestClient().getVersionUpdate(application.getUid(), "android", sessionKey,
					base_appkey);

			if (mdRestErrorHandler.checkResult(versionResult)) {
				mNewVersionInfo = versionResult.getContent();
				// With a newer release the label shows its version; otherwise it shows the
				// installed URL.APP_VERSION.
				if (mNewVersionInfo !=null && mNewVersionInfo.hasNewVerion()) {
					setLatestVersion(mNewVersionInfo.getVersion());
				} else {
					setLatestVersion(URL.APP_VERSION);
				}
			}
		}
	}

	@UiThread
	void setLatestVersion(String latestVersion) {
		setting_about_version.setText(latestVersion);
	}

	/**
	 * Runs the download through DownloadTask. The listener callbacks update or close
	 * mProgressDialog and pass the finished file to SystemUtil.installApk.
	 */
	private void downloadApk(String apkUrl, String apkName) {
		// 下载APK
		DownloadTaskListener listener = new DownloadTaskListener() {

			@Override
			public void updateProcess(DownloadTask task) {
				// The widget is updated only while the dialog is showing; the download percent is
				// cast to int for it.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					RadialProgressWidget widget = (RadialProgressWidget) mProgressDialog.findViewById(R.id.radial_view);
					widget.setCurrentValue((int) task.getDownloadPercent());
					widget.postInvalidate();
				}
			}

			@Override
			public void preDownload(DownloadTask task) {
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}

			@Override
			public void finishDownload(DownloadTask task) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				SystemUtil.installApk(activity, task.getDownloadFilePath());
			}

			// A failed download only closes the dialog; nothing is installed and no message is
			// shown here.
			@Override
			public void errorDownload(DownloadTask task, Throwable error) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		};
		// If the DownloadTask constructor rejects the URL, the stack trace is printed and no
		// download starts.
		try {
			mDownloadTask = new DownloadTask(this, apkUrl, URL.PACKAGEPATH, apkName, listener);
			mDownloadTask.execute();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}

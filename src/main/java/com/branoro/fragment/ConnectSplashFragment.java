/*
 * Shows a splash screen with an advertisement taken from a local cache, refreshes that cache from
 * the server in the background, and then opens the guide, login or main screen. afterViews reads
 * the saved link and expiry from the "ad_pre" preferences, chooses the unpacked H5 folder, the
 * cached image or the built-in background, and then starts updateHomeInfo and delayCheck.
 * updateHomeInfo fetches the ad info and saves the link; downloadFile writes the body to a fixed
 * file, checkResultType classifies it, and cache copies or unzips it for the next launch. The link
 * and expiredTime fields are shared by the background fetch, the cache step and the click
 * listener.
 */
package com.branoro.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.GuidePageActivity_;
import com.branoro.activity.SplashActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.LanguageBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileCopeTool;
import com.branoro.common.util.FileUtil;
import com.branoro.common.util.ZipUtils;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.SplashInfoResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 启动页；加载广告图
 */
@EFragment(R.layout.mc_activity_splash)
public class ConnectSplashFragment extends MdBaseFragment {
    @ViewById WebView wb_ad;
    @ViewById ImageView ad_iv;
    @ViewById FrameLayout ad_layout;
    @ViewById TextView splash_version;
    @ViewById TextView tv_version;
    @StringRes() String version_name;
    @StringRes String base_appkey;
    /**
     * Target of an ad tap, first loaded from preferences and then replaced by the server value;
     * taps do nothing while it is empty.
     */
    private String link = null;
    /**
     * Expiry in seconds from the server response; 0 means none was received, and cache then stores
     * no expiry.
     */
    private long expiredTime = 0;

    @App ConnectApplication application;
    @Bean ConnectApplicationBean applicationBean;
    @Bean LanguageBean languageBean;
    @Bean RyConfigBean configBean;
    @Bean MdRestErrorHandler mdRestErrorHandler;
    private File cacheH5Dir;
    private File cacheImageFile;
    private File downloadFile;

    @AfterViews void afterViews() {
        languageBean.resumeSettingLanguage();
        splash_version.setText("美信");
        tv_version.setText("v" + URL.APP_VERSION);

        //show bg defaut
        wb_ad.setVisibility(View.GONE);
        ad_iv.setVisibility(View.GONE);

        // Only ACTION_DOWN triggers the click, so one tap opens the ad once; returning false still
        // lets the WebView handle the touch itself.
        wb_ad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    adClickListenter.onClick(v);
                }
                return false;
            }
        });
        ad_iv.setOnClickListener(adClickListenter);

        // All three paths share one cache directory, so a new download replaces the media that the
        // next launch will show.
        cacheH5Dir = new File(FileUtil.getCahcePath(getActivity()), "splash_ad_h5_cache");
        cacheImageFile = new File(FileUtil.getCahcePath(getActivity()), "splash_ad_pic_cache");
        downloadFile = new File(FileUtil.getCahcePath(getActivity()), "splash_ad_download");


        SharedPreferences sharedPreferences = application.getSharedPreferences(AD_PRE, Context.MODE_PRIVATE);
        link = sharedPreferences.getString("ad_link", link);
        // -1 means no expiry has ever been stored, and the check below treats that as showable.
        long eTime = sharedPreferences.getLong("expiredTime", -1L);
        FxLog.i("adtest local expiredTime :" + eTime);
        // The stored value is in seconds, so the current milliseconds are divided by 1000; with
        // now at 5000 s, a stored 6000 shows the cached ad and a stored 4000 shows the default.
        if (eTime > new Date().getTime() / 1000|| eTime == -1) {
            // 过期的时间在广告时间内才显示广告，广告为初始状态时，也显示广告
            if (cacheH5Dir.exists() && cacheImageFile.exists()) {
                // When both caches exist, the older one is deleted, so the media written most
                // recently wins.
                if (cacheH5Dir.lastModified() < cacheImageFile.lastModified()) {
                    FileUtil.deleteFile(cacheH5Dir.getAbsolutePath());
                } else {
                    FileUtil.deleteFile(cacheImageFile.getAbsolutePath());
                }
            }
            // Priority is H5 folder, then image, then the bundled background.
            if (cacheH5Dir.exists()) {
                refreshAd(null, SPLASH_MEDIA_TYPE_H5);
            } else if (cacheImageFile.exists()) {
                refreshAd(cacheImageFile.getAbsolutePath(), SPLASH_MEDIA_TYPE_IMAGE);
            } else {
                refreshAd(null, SPLASH_MEDIA_TYPE_DEFAUT);
            }
        } else {
            FxLog.i("adtest 已过期 :" + expiredTime);
            // 过期的时显示默认图片
            refreshAd(null, SPLASH_MEDIA_TYPE_DEFAUT);
        }

        updateHomeInfo();

        delayCheck();
    }

    /**
     * Runs on the UI thread because it touches views; a type outside the three constants changes
     * nothing, so the views stay hidden.
     */
    @UiThread
    void refreshAd(String uri, int type) {
        switch (type) {
            case SPLASH_MEDIA_TYPE_H5:
                loadweb(uri);
                break;
            case SPLASH_MEDIA_TYPE_IMAGE:
                loadImage(uri);
                break;
            case SPLASH_MEDIA_TYPE_DEFAUT:
                ad_iv.setImageResource(R.drawable.splash_bg);
                ad_iv.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadweb(String path) {
        wb_ad.getSettings().setJavaScriptEnabled(true);
        // Loads the entry page of the unpacked zip with JavaScript enabled; the folder must
        // contain index.html at its top level.
        wb_ad.loadUrl("file://" + cacheH5Dir.getAbsolutePath() + "/index.html");
        wb_ad.setVisibility(View.VISIBLE);
    }

    private void loadImage(String path) {
        // Memory and disk caching are off so each launch reads the current file rather than a
        // stale copy of an earlier ad.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
        applicationBean.getImageLoader().loadImage("file://" + path, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    wb_ad.setVisibility(View.GONE);
                    ad_iv.setVisibility(View.VISIBLE);
                    ad_iv.setImageBitmap(loadedImage);
                } else {
                    ad_iv.setImageResource(R.drawable.splash_bg);
                }

            }
        });
    }

    private static final String AD_PRE = "ad_pre";

    /**
     * Runs off the UI thread and acts only when the response passes checkResult with a non-empty
     * media url. The link is saved at once, but the expiry is saved later by cache, after the
     * media is stored.
     */
    @Background
    void updateHomeInfo() {
        SplashInfoResult result = application.getRestClient().getSplashInfo("phone", base_appkey);
        if (mdRestErrorHandler.checkResult(result) && result.getContent() != null && !TextUtils.isEmpty(result.getContent().getUrl())) {
            link = result.getContent().getLink();
            expiredTime = result.getContent().getExpiredTime();
            FxLog.i("adtest remote expiredTime :" + expiredTime);
            if (application != null) {
                SharedPreferences sharedPreferences = application.getSharedPreferences(AD_PRE, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("ad_link", link).apply();
            }

            downloadFile(URL.getDownloadUrl(result.getContent().getUrl()), downloadFile);
        }
    }

    /**
     * Streams the body into saveFile 1024 bytes at a time, then classifies and caches it; returns
     * true once the whole body has been written and caching has been started.
     */
    private boolean downloadFile(String httpUrl, File saveFile) {
        java.net.URL url;
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        FileOutputStream out = null;
        boolean isSuccess = false;
        try {
            url = new java.net.URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("GET");
            conn.connect();

            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // 响应异常，不下载
                return true;
            }

            in = new BufferedInputStream(conn.getInputStream());
            byte[] buf = new byte[1024];
            int len = 0;
            out = new FileOutputStream(saveFile);
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            // Classification reads the finished file, so it must follow the copy loop; cache then
            // runs on its own background thread.
            cache(downloadFile, checkResultType(conn));
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return isSuccess;
    }

    /**
     * Starts with the default type, sets H5 when a Content-Disposition filename contains "zip",
     * and lets a file that decodes as a bitmap override that as an image. For example,
     * "attachment; filename=ad.zip" gives 2 unless the bytes decode as a picture, which gives 1;
     * neither gives 0.
     */
    private int checkResultType(HttpURLConnection conn) {
        int type = SPLASH_MEDIA_TYPE_DEFAUT;
        Map<String, List<String>> headerField = conn.getHeaderFields();
        if (headerField != null) {
            List<String> field = headerField.get("Content-Disposition");
            if (field != null) {
                for (String s : field) {
                    if (s.contains("filename")) {
                        //判断是zip包
                        if (s.contains("zip")) {
                            type = SPLASH_MEDIA_TYPE_H5;
                        }
                    }
                }
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the dimensions without allocating pixels; outWidth and outHeight stay -1 when
        // the file cannot be decoded.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(downloadFile.getAbsolutePath(), opts);
        if (opts.outWidth != -1 && opts.outHeight != -1) {
            //判定为图片
            type = SPLASH_MEDIA_TYPE_IMAGE;
        }
        return type;
    }

    /**
     * Clears both old caches before storing the new media; the default type stores nothing, so the
     * next launch shows the bundled background.
     */
    @Background
    void cache(File dowmloadfile, int type) {
        try {
            cacheImageFile.delete();
            cacheH5Dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            switch (type) {
                case SPLASH_MEDIA_TYPE_IMAGE:
                    FileCopeTool.copyFile(dowmloadfile, cacheImageFile);
                    break;
                case SPLASH_MEDIA_TYPE_H5:
                    if (!cacheH5Dir.exists()) {
                        // The target folder must exist before unzipping into it.
                        cacheH5Dir.mkdirs();
                    }
                    ZipUtils.unZipFile(dowmloadfile, cacheH5Dir);
                    break;
            }
            // The expiry is written after the media is stored, so an exception during the copy or
            // unzip leaves the old expiry in place.
            if (expiredTime != 0) {
                //写入过期时间
                SharedPreferences sharedPreferences = application.getSharedPreferences(AD_PRE, Context.MODE_PRIVATE);
                sharedPreferences.edit().putLong("expiredTime", expiredTime).apply();
                FxLog.i("adtest cache expiredTime" + expiredTime);
            }
            FxLog.i("adtest cache expiredTime" + expiredTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires 4000 ms after being scheduled, giving the ad time to show and the background download
     * time to run.
     */
    @UiThread(delay = 2 * 2000)
    void delayCheck() {
        // The name ends in an underscore to match the subclass that AndroidAnnotations generates;
        // if the splash is no longer on top, the user has left, so it only finishes.
        if (!isForeground(mActivity, SplashActivity.class.getName() + "_")) {
            mActivity.finish();
            return;
        }
        if (mActivity != null) {
            int sysVersionCode = configuration.getInt("sys_version_code");
            // A stored build lower than the current one means a first launch or an upgrade; saving
            // the new build first makes the guide show once per build.
            if (sysVersionCode < URL.APP_BUILD) {//同步系统版本号到本地
                configuration.edit().putInt("sys_version_code", URL.APP_BUILD).apply();
                GuidePageActivity_.intent(mActivity).from("splash").start();
            } else {
                // With no logged-in users it goes to login; otherwise it goes to the main screen,
                // where CLEAR_TOP removes activities stacked above an existing instance.
                if (!application.hasLoginUsers()) {
                    mActivity.startActivity(ConnectIntentBuilder.buildLogin(null, null));
                } else {
                    mActivity.startActivity(ConnectIntentBuilder.buildMain("splash").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            // Finishing keeps Back from returning to the splash screen.
            mActivity.finish();
        }
    }

    /**
     * 判断指定的Activity是否位于当前任务栈顶
     */
    private boolean isForeground(Context cxt, String className) {
        boolean isForeground = false;
        if (cxt != null && !TextUtils.isEmpty(className)) {
            ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks only for the top task and compares its top activity with the given class name;
            // a null context, an empty name or an empty list gives false.
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (null != list && list.size() > 0) {
                ComponentName cpn = list.get(0).topActivity;
                if (className.equals(cpn.getClassName())) {
                    return true;
                }
            }
        }
        return isForeground;
    }

    /**
     * Opens the ad layout with the current link, and only when the fragment is hosted by
     * SplashActivity.
     */
    private View.OnClickListener adClickListenter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(link)) {
                if (mActivity != null && mActivity instanceof SplashActivity) {
                    ((SplashActivity) mActivity).showAdLayout("广告", link);
                }
            }
        }
    };

    /**
     * Media type codes shared by refreshAd, checkResultType and cache; 0 also means that no
     * downloaded media is stored.
     */
    public static final int SPLASH_MEDIA_TYPE_DEFAUT = 0;
    public static final int SPLASH_MEDIA_TYPE_IMAGE = 1;
    public static final int SPLASH_MEDIA_TYPE_H5 = 2;


}

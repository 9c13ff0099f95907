/*
 * Shows a cloud-drive document inside a WebView by asking a bound view service for an online
 * viewing URL. Once service type 16 connects, onServiceConnected reads the file ids and name from
 * the launching intent and calls getDocViewUrl. The remote callback of getDocViewUrl posts either
 * a success message carrying the URL or a failure message to mHandler. The handler then loads the
 * URL into the WebView through initData, or shows a toast and finishes. The URL is also kept in
 * mViewUrl so the action bar button can hand it to an external browser, and a GestureDetector fed
 * from dispatchTouchEvent adds double-tap zooming.
 */
package com.branoro.cloud.android.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.FileNameUtil;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.connect.R;

/*************************************************
 * @功能简述: 文件浏览界面，通过浏览服务获取网盘文件的在线浏览链接，
 *            底层采用webView视图加载该链接
 *************************************************/
@SuppressLint("SetJavaScriptEnabled")
public class ViewDocumentActivity extends BasicActivity implements GestureDetector.OnDoubleTapListener,GestureDetector.OnGestureListener {

    private static final String TAG = "ViewDocumentActivity";

    /**
     * Item id given to addActionBarItem and matched again in onHandleActionBarItemClick.
     */
    private static final int BAR_ITEM_OPEN_IN_BROWSER = 1000;
    private WebView mBrowser;
    private WebSettings mSetting;
    /**
     * Set by the service callback; it is null until then, or when no URL came back, and is read by
     * the open-in-browser button.
     */
    private String mViewUrl;
    final BasicActivity activity = this;
    /**
     * Task id returned by getWebDocUrl, kept so onCancel can cancel the pending request.
     */
    private int mCurrentTaskId;
    private ActionBar mActionBar;

    /**
     * Number of WebView history steps the back key may undo; onKeyDown only goes back while it is
     * above zero and decrements it on each step.
     */
    private int goback = 0;
    
    private GestureDetector mDetector;

    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    @Override
    public int getContentViewID() {
        return R.layout.cloud_activity_document;
    }

    /** 返回服务连接类型 */
    @Override
    public int getNeedServiceType() {
        return 16;
    }

    /** Action Bar 类型 */
    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the activity also implements OnDoubleTapListener, the detector delivers double
        // taps to onDoubleTap as well.
        mDetector = new GestureDetector(this);
        initUIView();
        initWebView();
    }

    /**
     * Handler message codes; both failure codes lead to the same toast-and-finish path.
     */
    private static final int MSG_WHAT_OPEN_FIALED = 0;
    private static final int MSG_WHAT_OPEN_SUCCESS = 1;
    private static final int MSG_WHAT_WEB_OPEN_FIALED = 2;

    /**
     * 初始化ActionBar，添加在浏览器中打开的按钮
     */
    private void initUIView() {
        // 使用自带浏览器显示
        mActionBar = getSuActionBar();

        NormalActionBarItem mBtnActionBarItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
        mBtnActionBarItem.setDrawable(getResources().getDrawable(R.drawable.cloud_gd_action_bar_open));
        mBtnActionBarItem.setContentDescription(R.string.open);
        addActionBarItem(mBtnActionBarItem, BAR_ITEM_OPEN_IN_BROWSER);

    }

    /**
     * 初始化WebView，设置WebView的一些属性和方法
     */
    public void initWebView() {
        mBrowser = (WebView) findViewById(R.id.webkit);

        // 使当前的WebView起始缩放比例为原大小
        mBrowser.setInitialScale(100);
        mBrowser.setWebChromeClient(mWebChromeClient);
        // A plain WebViewClient keeps link navigation inside this WebView instead of launching
        // another app.
        mBrowser.setWebViewClient(new WebViewClient());

        mSetting = mBrowser.getSettings();// 获得设置对象,调用方法设置WebView的属性
        mSetting.setJavaScriptEnabled(true);// 通过设置WebSettings,使WebView支持JavaScript脚本
        mSetting.setSupportZoom(true);// 设置支持缩放
        mSetting.setUseWideViewPort(true);// 支持viewport标签设置的宽度
    }

    /**
     * 当浏览服务连上时，通过浏览服务获取网盘的文档链接，然后在相应活动中进行处理
     */
    @Override
    protected void onServiceConnected(int serviceType) {
        switch (serviceType) {
            // Must match the value returned by getNeedServiceType; other service types are
            // ignored.
            case 16:
                Intent intent = getIntent();
                // Expects the intent to carry extras; without current_fid nothing is requested and
                // the page stays blank.
                if (intent.getExtras().containsKey("current_fid")) {// 获取相应的文档

                    long fid = intent.getExtras().getLong("current_fid");
                    long gid = intent.getExtras().getLong("current_gid");
                    String name = intent.getExtras().getString("current_name");
                    // The extension is lower-cased, so names ending in .PDF and .pdf send the same
                    // type to the service.
                    String ext = FileNameUtil.getExtFromFilename(name).toLowerCase();// 文件类型
                    setTitle(name);// 设置标题，文件名
                    getDocViewUrl(gid, fid, ext);// 获得文档相应的链接
                }
                break;
        }
    }

    /**
     * 获得文档链接，通过浏览服务获取
     */
    public void getDocViewUrl(long gid, long fid, String ext) {

        try {
            // The callback only inspects the result and posts a message, leaving all view work to
            // mHandler. A result counts as a success only if it is non-null and has no error, and,
            // when it carries a Bundle, that Bundle holds a non-empty url.
            mCurrentTaskId = mViewService.getWebDocUrl(getCurrentAccount(), gid, fid, ext, "Android", new ICallback.Stub() {
                @Override
                public void done(Result result) throws RemoteException {
                    // Results that arrive after the activity has started finishing are dropped.
                    if (!isFinishing()) {
                        String url = null;
                        boolean hasResult = false;
                        boolean hasResultAndNoError = false;
                        boolean isGetUrlSuccess = false;
                        hasResult = (result != null ? true : false);
                        hasResultAndNoError = ((hasResult && result.getError() == null) ? true : false);
                        // 结果中没有数据时仍按成功处理，由initData提示加载错误
                        isGetUrlSuccess = hasResultAndNoError;
                        Bundle data = null;
                        if (hasResultAndNoError) {
                            Parcelable parcelable = result.getResult();
                            if (parcelable != null && (parcelable instanceof Bundle)) {
                                data = (Bundle) parcelable;
                            }
                        }

                        if (data != null) {
                            url = data.getString("url");
                            // For example, a Bundle whose url is an empty string turns the outcome
                            // into a failure here.
                            isGetUrlSuccess = !TextUtils.isEmpty(url);
                        }

                        mViewUrl = url;
                        if (isGetUrlSuccess) {

                            Message message = mHandler.obtainMessage(MSG_WHAT_OPEN_SUCCESS);
                            message.obj = url;
                            message.sendToTarget();

                        } else {
                            mHandler.sendEmptyMessage(MSG_WHAT_OPEN_FIALED);
                        }

                    }
                }
            }, null);
        } catch (Exception e) {
            // Only logged: the activity stays open with no page and no message.
            Log.e(TAG, "open document view failed", e);
        }
    }

    /**
     * 取消浏览文件的操作
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            // If cancelAction throws, finish is skipped and the activity stays open.
            mViewService.cancelAction(mCurrentTaskId);
            finish();
        } catch (RemoteException e) {
            Log.e(TAG, "cancel donwload document view failed", e);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows a toast and finishes, like a failed web open.
                case MSG_WHAT_OPEN_FIALED:
                    showMsgToast(getString(R.string.web_open_file_failed));
                    finish();
                    break;
                case MSG_WHAT_OPEN_SUCCESS:
                    // msg.obj may be null when the result carried no Bundle; initData turns that
                    // into the failure message.
                    initData((String) msg.obj);
                    break;
                case MSG_WHAT_WEB_OPEN_FIALED:
                    showMsgToast(getString(R.string.web_open_file_failed));
                    finish();
                    break;
            }
        }

        ;
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (goback > 0) && mBrowser.canGoBack()) {
            mBrowser.goBack();// 后退
            goback--;
            return true;
        }
        // Other keys, or back with no counted steps or no WebView history, go to the superclass
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    private void loadErrorMessage() {
        mHandler.sendEmptyMessage(MSG_WHAT_WEB_OPEN_FIALED);
    }

    private void initData(String url) {
        if (url == null || url.length() == 0) {
            loadErrorMessage();// 加载错误时的提醒信息
        } else {
            mBrowser.loadUrl(url);
            // Built-in zoom controls are enabled only once a page load has started.
            mSetting.setBuiltInZoomControls(true);
        }
    }

    /**
     * 响应actionBar条中的点击事件
     */
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        int actionId = item.getItemId();

        switch (actionId) {
            case BAR_ITEM_OPEN_IN_BROWSER:
                String url = mViewUrl;

                if (url != null && !"".equals(url)) {
                    try {

                        // Hands the same URL to an external app; the application id extra lets a
                        // browser reuse one window for this app.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra("com.android.browser.application_id", getPackageName());
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        goback++;
                    }

                } else {

                    showMsgToast(getString(R.string.open_url_unavailable));
                }

                break;
        }
        return false;
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        finish();
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press only forces a fresh layout of the WebView.
        mBrowser.requestLayout();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the detector first and its result is discarded, so the WebView still
        // receives each event whatever the gesture callbacks return.
        mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /** 双击时：缩小状态下放大，否则一直缩小到无法再缩小为止 */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Below roughly original size, one zoomIn step is applied. Otherwise zoomOut repeats until
        // the scale is 0.2 or less, or until a step changes it by under 0.01, meaning the WebView
        // reached its minimum. For example, if the scale goes from 1.0 to 0.8 and then reads 0.8
        // again, the loop returns after the second call.
        if (mBrowser.getScale() < 0.99) {
            mBrowser.zoomIn();
            return true;
        } else {
            float lastScale = mBrowser.getScale();
            while (lastScale > 0.2) {
                mBrowser.zoomOut();
                float scale = mBrowser.getScale();
                if (Math.abs(scale - lastScale) < 0.01) {
                        return true;
                }

                lastScale = scale;

            }
            return true;

        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }
}

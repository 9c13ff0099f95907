/*
 * Presents a share sheet whose targets depend on shareRange and sends the title, text, URL and
 * image passed in as extras. Social platforms go through a UMShare ShareAction, which reports back
 * through this activity's UMShareListener callbacks. The in-app contact target first picks a
 * contact through ContactChooserActivity, then builds a ShareInfo and a preview popup whose
 * confirm button sends it over XMPP on a background thread. The sns target hands a JSON payload to
 * ModuleNativeActivity. onActivityResult routes results by request code, and every finished path
 * closes the sheet through finisOnUI without an animation.
 */
package com.branoro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceBean;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.common.util.FileUtil;
import com.branoro.connect.R;
import com.branoro.model.ShareInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_share)
public class ShareActivity extends FragmentActivity implements UMShareListener {
    @Bean
    ServiceBean serviceBean;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    RyXMPPBean xmppBean;

    @App
    ConnectApplication application;

    /**
     * 2 shows every target, 1 shows only the in-app contact and sns targets, and any other value
     * shows none. initShareView also copies it into ShareInfo as a string.
     */
    @Extra
    int shareRange;

    @Extra
    String title;

    /**
     * Target URL. For the two WeChat targets it is replaced by wxUrl when that holds a WeChat
     * OAuth authorize address. When it is empty, the sns target and the contact preview do
     * nothing.
     */
    @Extra
    String url;

    @Extra
    String widgetId;

    @Extra
    String widgetExtra;

    /**
     * initShareView maps it: 1 becomes openH5, 2 becomes openLocal, and anything else becomes
     * openUrl.
     */
    @Extra
    int openType;

    @Extra
    String content;

    @Extra
    String imageUrl;

    @Extra
    String sharePageTitle;

    @Extra
    Bitmap picture;

    @Extra
    String wxUrl;

    @StringRes
    String base_appkey;

    @ViewById
    View share_weixin_layout;

    @ViewById
    View share_weixin_circle_layout;

    @ViewById
    View share_qq_layout;

    @ViewById
    View share_qzone_layout;

    @ViewById
    View share_sns_layout;

    @ViewById
    View share_connect_layout;

    /**
     * Request code for the sns module. The contact chooser uses 2, and onActivityResult passes
     * every other code to UMShareAPI.
     */
    private static int SNS_REQUEST = 101;

    /**
     * Created on the first showPop. The null check in initPop keeps that first instance for every
     * later showPop.
     */
    private PopupWindow pop;

    /**
     * initShareView builds it on the UI thread and sendText reads it on a background thread.
     * sendText does nothing while it is null.
     */
    private ShareInfo shareInfo;
    View mShareView;

    @AfterViews
    void afterViews() {
        // INVISIBLE rather than GONE keeps the space of hidden targets in the layout, so the
        // visible ones stay where they are.
        if (shareRange == 2) {
            share_connect_layout.setVisibility(View.VISIBLE);
            share_sns_layout.setVisibility(View.VISIBLE);

            share_weixin_layout.setVisibility(View.VISIBLE);
            share_weixin_circle_layout.setVisibility(View.VISIBLE);
            share_qq_layout.setVisibility(View.VISIBLE);
            share_qzone_layout.setVisibility(View.VISIBLE);
        } else if (shareRange == 1) {
            share_connect_layout.setVisibility(View.VISIBLE);
            share_sns_layout.setVisibility(View.VISIBLE);

            share_weixin_layout.setVisibility(View.INVISIBLE);
            share_weixin_circle_layout.setVisibility(View.INVISIBLE);
            share_qq_layout.setVisibility(View.INVISIBLE);
            share_qzone_layout.setVisibility(View.INVISIBLE);
        } else {
            share_connect_layout.setVisibility(View.INVISIBLE);
            share_sns_layout.setVisibility(View.INVISIBLE);

            share_weixin_layout.setVisibility(View.INVISIBLE);
            share_weixin_circle_layout.setVisibility(View.INVISIBLE);
            share_qq_layout.setVisibility(View.INVISIBLE);
            share_qzone_layout.setVisibility(View.INVISIBLE);
        }
    }

    @Click({R.id.nullView, R.id.share_cancel})
    void clickCancel() {
        finisOnUI();
    }

    public void emmm(View view) {

    }

    @Override
    public void onBackPressed() {
        finisOnUI();
    }

    @UiThread
    void finisOnUI() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Click(R.id.share_connect_layout)
    void clickShareConnect() {
        // Opens a single-choice contact picker. Its result arrives in onActivityResult under
        // request code 2.
        ContactChooserActivity_.intent(this).isSingleChoonse(true).startForResult(2);
    }

    @Click(R.id.share_weixin_layout)
    void clickShareWeixin() {
        // Only a WeChat OAuth authorize address replaces url. The replacement stays in the field,
        // so any later share from this screen uses it too.
        if (wxUrl != null && wxUrl.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize")) {
            url = wxUrl;
        }
        handleShare(SHARE_MEDIA.WEIXIN);
    }

    @Click(R.id.share_weixin_circle_layout)
    void clickShareWeiixnCircle() {
        if (wxUrl != null && wxUrl.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize")) {
            url = wxUrl;
        }
        handleShare(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    @Click(R.id.share_qq_layout)
    void clickShareQQ() {
        handleShare(SHARE_MEDIA.QQ);
    }

    @Click(R.id.share_qzone_layout)
    void clickShareQZone() {
        handleShare(SHARE_MEDIA.QZONE);
    }

    @Click(R.id.share_sns_layout)
    void clickShareSns() {
        // A package name ending in "test" targets "com.branoro.sns.test", otherwise "com.branoro.sns".
        String appId = getPackageName().endsWith("test")?".test":"";
        appId = "com.branoro.sns"+appId;
        // Nothing is sent when url is empty, even if widgetExtra is set.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        JSONObject object = new JSONObject();
        JSONObject contentJson = new JSONObject();
        try {
            // A non-empty widgetExtra is sent as the url instead of url. content prefers title and
            // falls back to content, and imageUrl falls back to an empty string.
            if (!TextUtils.isEmpty(widgetExtra)) {
                object.put("url", widgetExtra == null ? "" : widgetExtra);
            } else {
                object.put("url", url == null ? "" : url);
            }
            object.put("content", !TextUtils.isEmpty(title) ? title : content);
            object.put("imageUrl", TextUtils.isEmpty(imageUrl) ? "" : imageUrl);

            // The inner object is stored as a string, so the extra is JSON nested inside JSON,
            // like {"AddShareActivity":"{\"url\":...}"}.
            contentJson.put("AddShareActivity", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Whatever the module returns, onActivityResult closes this sheet under SNS_REQUEST.
        ModuleNativeActivity_.intent(ShareActivity.this).identifier(appId).extra(contentJson.toString()).startForResult(SNS_REQUEST);
    }

    void handleShare(SHARE_MEDIA media) {
        // Title and text are always set, possibly to null; the target URL and image are added only
        // when non-empty. The platform then reports through onResult, onError or onCancel.
        ShareAction shareAction = new ShareAction(this);
        shareAction.setPlatform(media);
        shareAction.setCallback(this);

        shareAction.withTitle(title);
        shareAction.withText(content);
        if (!TextUtils.isEmpty(url)) {
            shareAction.withTargetUrl(url);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            shareAction.withMedia(new UMImage(this, imageUrl));
        }

        shareAction.share();
    }

    /**
     * Each of the three share callbacks shows a toast naming the platform and closes the sheet.
     */
    @Override
    public void onResult(SHARE_MEDIA share_media) {
        applicationBean.showToast(share_media + " 分享成功啦");
        finisOnUI();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        applicationBean.showToast(share_media + " 分享失败啦");
        finisOnUI();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        applicationBean.showToast(share_media + " 分享取消了");
        finisOnUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first chosen jid is used. A missing "jids" extra or an empty array leaves the
        // sheet open with no popup.
        if (requestCode == 2) {
            if (data != null && data.hasExtra("jids")) {

                String[] jids = (String[]) data.getSerializableExtra("jids");
                if (jids != null && jids.length > 0) {
                    String jid = jids[0];
                    initShareView(jid);
                    showPop();
                }
            }

        } else if (requestCode == SNS_REQUEST) {
            finisOnUI();
        } else {
            // Passes platform authorization and share results to UMShareAPI so it can reach the
            // listener callbacks.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on a background thread. A contact jid gets a one-to-one message carrying the title and
     * the ShareInfo map. Any other jid type gets a group message made of one RichText that holds
     * the title. Both success and a RyXMPPException end in a toast and finisOnUI.
     */
    @Background
    void sendText() {
        if (shareInfo != null) {
            try {
                String sendJid = shareInfo.getSendJid();
                if (xmppBean.provideJidProperty().getType(sendJid) == RyJidProperty.Type.contact) {
                    xmppBean.provideChat().chat(sendJid, shareInfo.getTitle(), false, shareInfo.getMap());
                } else {
                    List<RyChat.RichObject> objects = new ArrayList<RyChat.RichObject>();
                    RyChat.RichText text = new RyChat.RichText(shareInfo.getTitle());
                    objects.add(text);
                    xmppBean.provideChat().groupChat(sendJid, objects, shareInfo.getMap());
                }
                applicationBean.showToast("美信分享成功啦");
            } catch (RyXMPPException e) {
                e.printStackTrace();
                applicationBean.showToast("美信分享失败 " + e.getMessage());
            }
            finisOnUI();

        }

    }

    /**
     * Returns early on an empty jid or url, leaving shareInfo and mShareView as they were.
     */
    private void initShareView(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The shared url replaces every occurrence of the current uid with the name parsed from the
        // recipient jid. The url field keeps the original for any later share from this screen.
        String shareUrl = url.replace(application.getUid(), XMPPUtils.parseName(jid));
        String openType = "openUrl";
        switch (this.openType) {
            case 1:
                openType = "openH5";
                break;
            case 2:
                openType = "openLocal";
                break;
            default:
                openType = "openUrl";
                break;
        }
        // The ShareInfo carries the rewritten URL, not url itself, plus the widget fields, the
        // recipient jid and shareRange.
        this.shareInfo = new ShareInfo(title, content, openType, null, null, shareUrl, imageUrl, "1");
        this.shareInfo.setSharePageTitle(sharePageTitle);
        this.shareInfo.setWidgetId(widgetId);
        this.shareInfo.setWidgetExtra(widgetExtra);
        this.shareInfo.setSendJid(jid);
        this.shareInfo.setShareRange(String.valueOf(shareRange));

        // Inflated anew on each call; initPop builds the popup from this view.
        mShareView = LayoutInflater.from(this).inflate(R.layout.dialog_share_content, null);
        final ImageView iv_share = (ImageView) mShareView.findViewById(R.id.iv_share);
        TextView title = (TextView) mShareView.findViewById(R.id.title);
        TextView tv_content = (TextView) mShareView.findViewById(R.id.content);
        View btn_cancel = mShareView.findViewById(R.id.btn_cancel);
        View btn_sure = mShareView.findViewById(R.id.btn_sure);
        View fl_main = mShareView.findViewById(R.id.fl_main);
        DisplayImageOptions options;
        // A missing or failed image shows the no-image drawable. RGB_565 uses 2 bytes per pixel
        // instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.mc_ic_url_no_img).showImageOnFail(R.drawable.mc_ic_url_no_img).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        if (!TextUtils.isEmpty(this.shareInfo.getImageUrl())) {
            File iconFile = applicationBean.getImageLoader().getDiskCache().get(this.shareInfo.getImageUrl());
            // An image already in the disk cache is decoded synchronously on the UI thread.
            // Otherwise it loads asynchronously, and the listener sets the bitmap and calls
            // pop.update() so the popup shown meanwhile refreshes.
            if (iconFile.exists()) {
                Bitmap btp = applicationBean.getImageLoader().loadImageSync(this.shareInfo.getImageUrl(), options);
                iv_share.setImageBitmap(btp);
            } else {
                applicationBean.getImageLoader().displayImage(this.shareInfo.getImageUrl(), iv_share, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        iv_share.setImageBitmap(bitmap);
                        pop.update();
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        } else {
            iv_share.setImageResource(R.drawable.mc_ic_url_no_img);
        }

        if (this.shareInfo.getSubTitle() != null) {
            String subTitle = this.shareInfo.getSubTitle();
            String fileExtName = FileUtil.getExtName(subTitle);
            if (!TextUtils.isEmpty(fileExtName)) {
                int iIcon = FileIconHelper.getFileIcon(fileExtName);
                if (iIcon != R.drawable.cloud_icon_file_other) {
                    applicationBean.loadUrlImage(iv_share, "drawable://" + iIcon);
                }
            }
        }

        // A null or empty title or subtitle shows as an empty string.
        if (!TextUtils.isEmpty(this.shareInfo.getTitle())) {
            title.setText(this.shareInfo.getTitle());
        } else {
            title.setText("");
        }
        if (!TextUtils.isEmpty(this.shareInfo.getSubTitle())) {
            tv_content.setText(this.shareInfo.getSubTitle());
        } else {
            tv_content.setText("");
        }

        // The full-screen backdrop and Cancel only dismiss the popup and leave the share sheet
        // open. Confirm dismisses it and starts sendText.
        fl_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePop();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePop();
            }
        });

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePop();
                sendText();
            }
        });
    }

    private void initPop() {
        if (pop == null) {
            // Full-screen and focusable, so it takes touches and the back key. On older platform
            // levels, PopupWindow needs the BitmapDrawable background to dismiss on outside
            // touches.
            pop = new PopupWindow(mShareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pop.setOutsideTouchable(true);
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.setFocusable(true);
        }
    }

    private void showPop() {
        initPop();
        if (pop != null) {
            // Centered over share_layout of the activity's own layout.
            View parent = findViewById(R.id.share_layout);
            pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    private void closePop() {
        // Does nothing when the popup was never created.
        if (pop != null) {
            pop.dismiss();
        }
    }
}

/*
 * Builds the Intent objects the app uses to start its screens, its XMPP service, the system share
 * sheet and the browser, all as static factory methods with no shared mutable state. Most actions
 * are INTENT_ACTION_* strings inherited from IntentConstants; the meeting and service ones are
 * declared here by appending an activity name to INTENT_ACTION_MIDEA. Most builders follow one
 * pattern: create the intent for an action, put each optional argument as an extra only when it is
 * non-null, and sometimes set launch flags. Overloads with fewer parameters fill in defaults and
 * delegate to the fullest variant, so extra keys are written in one place.
 */
package com.branoro.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.client.result.MideaAddressBookParsedResult;
import com.branoro.common.constans.IntentConstants;
import com.branoro.common.crop.TakePhotoUtil;
import com.branoro.model.CategoryInfo;
import com.branoro.model.MessageInfo;
import com.branoro.tool.AppUtils;

import java.util.ArrayList;

/**
 * Desc：Intent构造
 */
public class IntentBuilder extends IntentConstants {

    /**
     * Each action below is INTENT_ACTION_MIDEA with an activity name appended; they are protected,
     * so subclasses can build their own intents from them.
     */
    protected static final String INTENT_ACTION_ServiceGroup = INTENT_ACTION_MIDEA + "ServiceGroupActivity";

    protected static final String INTENT_ACTION_ServiceAdd = INTENT_ACTION_MIDEA + "ServiceAddActivity";

    protected static final String INTENT_ACTION_ServiceSearch = INTENT_ACTION_MIDEA + "ServiceSearchActivity";

    protected static final String INTENT_ACTION_ServiceChat = INTENT_ACTION_MIDEA + "ServiceChatActivity";

    protected static final String INTENT_ACTION_ServiceDetail = INTENT_ACTION_MIDEA + "ServiceDetailActivity";

    protected static final String INTENT_ACTION_ServiceHistory = INTENT_ACTION_MIDEA + "ServiceHistoryActivity";

    protected static final String INTENT_ACTION_MeetingActivity = INTENT_ACTION_MIDEA + "MeetingActivity";

    protected static final String INTENT_ACTION_MeetingInitActivity = INTENT_ACTION_MIDEA + "MeetingInitActivity";

    protected static final String INTENT_ACTION_OutmanChooserActivity = INTENT_ACTION_MIDEA + "OutmanChooserActivity";

    protected static final String INTENT_ACTION_MeetingSettingActivity = INTENT_ACTION_MIDEA
            + "MeetingSettingActivity";

    protected static final String INTENT_ACTION_MeetingInfoActivity = INTENT_ACTION_MIDEA + "MeetingInfoActivity";

    protected static final String INTENT_ACTION_MeetingTimeActivity = INTENT_ACTION_MIDEA + "MeetingTimeActivity";

    /**
     * Desc：构造登录intent
     * 
     * @param context
     * @param user
     * @param password
     */
    public static Intent buildXMPPServiceLogin(Context context, String user, String password) {
        // The three XMPP service builders share this action and differ only in the "action" extra
        // ("login", "restart" or "logout"), which the receiver must branch on.
        Intent intent = new Intent(INTENT_ACTION_MIDEA + "XMPP_SERVICE");
        intent.putExtra("action", "login");
        // A null user or password leaves its key absent, so the receiver sees hasExtra false
        // rather than a stored null value.
        if (user != null) {
            intent.putExtra("user", user);
        }
        if (password != null) {
            intent.putExtra("password", password);
        }
        // The caller gets back whatever AppUtils.createExplicitFromImplicitIntent returns for this
        // intent, not the intent built above, so it must use the return value.
        return AppUtils.createExplicitFromImplicitIntent(context, intent);
    }

    public static Intent buildXMPPServiceRestart(Context context) {
        Intent intent = new Intent(INTENT_ACTION_MIDEA + "XMPP_SERVICE");
        intent.putExtra("action", "restart");
        // Like the login builder, this passes its intent through the same AppUtils helper before
        // returning.
        return AppUtils.createExplicitFromImplicitIntent(context, intent);
    }

    public static Intent buildXMPPServiceLogout(Context context) {
        Intent intent = new Intent(INTENT_ACTION_MIDEA + "XMPP_SERVICE");
        intent.putExtra("action", "logout");
        return AppUtils.createExplicitFromImplicitIntent(context, intent);
    }

    public static Intent buildMessage() {
        Intent intent = new Intent(INTENT_ACTION_MessageActivity);
        return intent;
    }

    public static Intent buildCapture() {
        Intent intent = new Intent(INTENT_ACTION_CaptureActivity);
        return intent;
    }

    /**
     * Desc：二维码扫描intent
     * 
     * @param packageName 调用来源
     * @return
     */
    public static Intent buildCapture(String packageName) {
        Intent intent = new Intent(INTENT_ACTION_CaptureActivity);
        // packageName is put even when null, unlike most extras in this class.
        intent.putExtra("packageName", packageName);
        return intent;
    }

    /**
     * Desc：图片裁剪intent
     * 
     * @param userLogo true：配置头像，false其他
     * @return
     */
    public static Intent buildCropImage(boolean userLogo) {
        // Cropping works on a fixed temporary file, so the caller must write the photo to
        // TakePhotoUtil.USER_TEMP_FILE before starting this intent.
        Intent intent = new Intent(INTENT_ACTION_CropImageActivity);
        intent.putExtra("image-path", TakePhotoUtil.USER_TEMP_FILE);
        intent.putExtra("scale", true);
        // true gives a 1:1 aspect with no output size; false gives aspectX 2, aspectY 2 and a
        // fixed 120 by 120 output.
        if (userLogo) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        } else {
            intent.putExtra("aspectX", 2);
            intent.putExtra("aspectY", 2);
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
        }
        return intent;
    }

    public static Intent buildVCardInfo(MideaAddressBookParsedResult vcard) {
        Intent intent = new Intent(INTENT_ACTION_VCardActivityInfo);
        if (vcard != null) {
            intent.putExtra("VCard", vcard);
        }
        return intent;
    }

    public static Intent buildVCard(String jid) {
        Intent intent = new Intent(INTENT_ACTION_VCardActivity);
        // TextUtils.isEmpty also skips the empty string, so buildVCard("") carries no "jid" extra,
        // while other builders here only skip null.
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    public static Intent buildGroupJoin(String jid, String name) {
        Intent intent = new Intent(INTENT_ACTION_GroupJoinActivity);
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        if (name != null) {
            intent.putExtra("name", name);
        }
        return intent;
    }

    /**
     * Desc：微应用跳转
     * 
     * @param from 调用来源
     * @param identifier 微应用唯一标识
     * @return
     */
    public static Intent buildModuleWeb(String from, String identifier) {
        Intent intent = new Intent(INTENT_ACTION_ModuleWebActivity);
        if (from != null) {
            intent.putExtra("from", from);
        }
        if (identifier != null) {
            intent.putExtra("identifier", identifier);
        }
        return intent;
    }

    /**
     * Desc：主页微应用跳转
     * 
     * @param identifier 微应用唯一标识
     * @return
     */
    public static Intent buildModuleWeb(String identifier) {
        Intent intent = new Intent(INTENT_ACTION_ModuleWebActivity);
        // This overload fixes "from" to "main", so the receiver can tell a home-page launch from
        // one made with the two-argument overload.
        intent.putExtra("from", "main");
        if (identifier != null) {
            intent.putExtra("identifier", identifier);
        }
        return intent;
    }

    /**
     * Desc：跳转url
     * 
     * @param title 标题
     * @param url url
     * @param isShare 分享功能使能
     * @param defTitle 分享标题
     * @return
     */
    public static Intent buildModuleWebUrl(String title, String url, boolean isShare, String defTitle) {
        Intent intent = new Intent(INTENT_ACTION_ModuleWebActivity);
        // addFlags ORs NEW_TASK into the flags, so the intent can be started from a non-activity
        // Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "from" is set to "web" so the same activity can tell a URL launch from a launch by
        // identifier.
        intent.putExtra("from", "web");
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (url != null) {
            intent.putExtra("url", url);
        }
        if (defTitle != null) {
            intent.putExtra("defTitle", defTitle);
        }
        // shareFlag is a primitive boolean, so it is always present and defaults to false in the
        // shorter overloads.
        intent.putExtra("shareFlag", isShare);
        return intent;
    }

    public static Intent buildModuleWebUrl(String title, String url, boolean isShare) {
        // Delegates with no share title.
        return buildModuleWebUrl(title, url, isShare, null);
    }

    public static Intent buildModuleWebUrl(String title, String url) {
        // Delegates with sharing off and no share title, so buildModuleWebUrl("T", "u") equals
        // buildModuleWebUrl("T", "u", false, null).
        return buildModuleWebUrl(title, url, false, null);
    }

    /**
     * Desc：登录intent
     * 
     * @param user 用户名
     * @param password 密码
     * @return
     */
    public static Intent buildLogin(String user, String password) {
        // Defaults clear to true, so this overload always wipes the back stack.
        return buildLogin(user, password, true);
    }

    public static Intent buildLogin(String user, String password, boolean clear) {
        Intent intent = new Intent(INTENT_ACTION_LoginActivity);
        if (user != null) {
            intent.putExtra("user", user);
        }
        if (password != null) {
            intent.putExtra("password", password);
        }
        // setFlags replaces any flags rather than adding to them; CLEAR_TASK takes effect only
        // together with NEW_TASK, so both are set.
        if (clear) {
            // 清除之前的activitys
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Desc：头页面
     * 
     * @param from 调用来源
     * @return
     */
    public static Intent buildMain(String from) {
        Intent intent = new Intent(INTENT_ACTION_MainActivity);
        // A null source leaves "from" absent.
        if (from != null) {
            intent.putExtra("from", from);
        }
        return intent;
    }

    /**
     * Desc：忘记密码intent
     * 
     * @return
     */
    public static Intent buildForgetPassword() {
        Intent intent = new Intent(INTENT_ACTION_ForgetPasswordActivity);
        return intent;
    }

    /**
     * Desc：重置密码intent
     * 
     * @return
     */
    public static Intent buildResetPassword() {
        Intent intent = new Intent(INTENT_ACTION_ResetPasswordActivity);
        return intent;
    }

    /**
     * Desc：进入个人信息intent
     * 
     * @return
     */
    public static Intent buildMyInfo() {
        Intent intent = new Intent(INTENT_ACTION_MyInfoActivity);
        return intent;
    }

    /**
     * Desc：进入设置intent
     * 
     * @return
     */
    public static Intent buildSetting() {
        Intent intent = new Intent(INTENT_ACTION_SettingActivity);
        return intent;
    }

    /**
     * Desc：跳转微应用分类intent
     * 
     * @return
     */
    public static Intent buildAppCategory() {
        Intent intent = new Intent(INTENT_ACTION_AppCategoryActivity);
        return intent;
    }

    /**
     * Desc：微应用搜索intent
     * 
     * @return
     */
    public static Intent buildModuleSearch() {
        Intent intent = new Intent(INTENT_ACTION_ModuleSearchActivity);
        return intent;
    }

    /**
     * Desc：微应用选择intent
     * 
     * @return
     */
    public static Intent buildModuleChooser(boolean isSingleChoose, ArrayList<String> wids) {
        Intent intent = new Intent(INTENT_ACTION_ModuleChooserActivity);
        // The single-choice flag is always stored, under the key "isChoonse".
        intent.putExtra("isChoonse", isSingleChoose);
        // A null or empty list both leave "wids" absent, so the receiver cannot tell them apart.
        if (wids != null && !wids.isEmpty()) {
            intent.putStringArrayListExtra("wids", wids);
        }
        return intent;
    }

    /**
     * Desc：微应用列表intent
     * 
     * @return
     */
    public static Intent buildModuleList(CategoryInfo info) {
        Intent intent = new Intent(INTENT_ACTION_ModuleListActivity);
        if (info != null) {
            // The category object is passed whole as an extra, so CategoryInfo must be a type an
            // Intent can carry.
            intent.putExtra("category", info);
        }
        return intent;
    }

    /**
     * Desc：微应用详情intent
     * 
     * @param identifier 微应用唯一标识
     * @return
     */
    public static Intent buildModuleDetail(String identifier) {
        Intent intent = new Intent(INTENT_ACTION_ModuleDetailActivity);
        if (identifier != null) {
            intent.putExtra("identifier", identifier);
        }
        return intent;
    }

    /**
     * Desc：保存手势密码intent
     * 
     * @return
     */
    public static Intent buildSetLock() {
        Intent intent = new Intent(INTENT_ACTION_SetLockActivity);
        return intent;
    }

    /**
     * Desc：解锁手势密码intent
     * 
     * @return
     */
    public static Intent buildUnlock() {
        Intent intent = new Intent(INTENT_ACTION_SettingUnlockActivity);
        return intent;
    }

    public static Intent buildFaceVerify() {
        Intent intent = new Intent(INTENT_ACTION_FaceVerifyActivity);
        return intent;
    }

    public static Intent buildVoiceVerify() {
        Intent intent = new Intent(INTENT_ACTION_VoiceVerifyActivity);
        return intent;
    }

    /**
     * Desc：手势密码设置intent
     * 
     * @return
     */
    public static Intent buildSettingLock() {
        Intent intent = new Intent(INTENT_ACTION_SettingLockActivity);
        // setFlags with CLEAR_TOP makes a running instance of the lock-setting activity come back
        // to the top, with activities above it finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Desc：关于界面intent
     * 
     * @return
     */
    public static Intent buildSettingAbout() {
        Intent intent = new Intent(INTENT_ACTION_SettingAboutActivity);
        return intent;
    }

    public static Intent buildSettingPush() {
        Intent intent = new Intent(INTENT_ACTION_PushSettingActivity);
        return intent;
    }

    public static Intent buildSettingMessage() {
        Intent intent = new Intent(INTENT_ACTION_SettingMessageActivity);
        return intent;
    }

    /**
     * Desc：服务搜索界面
     * 
     * @return
     */
    public static Intent buildServiceSearch() {
        Intent intent = new Intent(INTENT_ACTION_ServiceSearch);
        return intent;
    }

    /**
     * Desc：服务会话界面
     * 
     * @param sid 服务Jid
     * @return
     */
    public static Intent buildServiceChat(String sid) {
        Intent intent = new Intent(INTENT_ACTION_ServiceChat);
        // The three service screens all take the service jid under the same "sid" key, left out
        // when null.
        if (sid != null) {
            intent.putExtra("sid", sid);
        }
        return intent;
    }

    /**
     * Desc：服务详情界面
     * 
     * @param sid 服务Jid
     * @return
     */
    public static Intent buildServiceDetail(String sid) {
        Intent intent = new Intent(INTENT_ACTION_ServiceDetail);
        if (sid != null) {
            intent.putExtra("sid", sid);
        }
        return intent;
    }

    /**
     * Desc：服务历史记录界面
     * 
     * @param sid 服务Jid
     * @return
     */
    public static Intent buildServiceHistory(String sid) {
        Intent intent = new Intent(INTENT_ACTION_ServiceHistory);
        if (sid != null) {
            intent.putExtra("sid", sid);
        }
        return intent;
    }

    /**
     * Desc：第三方分享交互
     * 
     * @param title 标题
     * @param content 内容
     * @return
     */
    public static Intent buildShare(String title, String content) {
        // ACTION_SEND with type text/plain lets any app that accepts plain text handle it; subject
        // and text are put even when null.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        return intent;
    }

    /**
     * Desc：浏览器打开连接
     * 
     * @param url url
     * @return
     */
    public static Intent buildBrowser(String url) {
        // url must be non-null, because Uri.parse rejects null.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent;
    }

    /**
     * Desc：进入会议
     * 
     * @return
     */
    public static Intent buildMeeting() {
        Intent intent = new Intent(INTENT_ACTION_MeetingActivity);
        return intent;
    }

    /**
     * Desc：会议初始化
     * 
     * @return
     */
    public static Intent buildInitMeeting() {
        Intent intent = new Intent(INTENT_ACTION_MeetingInitActivity);
        return intent;
    }

    /**
     * Desc：参会人选择界面
     * 
     * @param outmans 参会人id集合
     * @return
     */
    public static Intent buildOutmanChooser(ArrayList<String> outmans) {
        Intent intent = new Intent(INTENT_ACTION_OutmanChooserActivity);
        // As with "wids", an empty list of attendee ids is dropped, so the receiver sees no
        // "OutMans" extra.
        if (outmans != null && !outmans.isEmpty()) {
            intent.putExtra("OutMans", outmans);
        }
        return intent;
    }

    /**
     * Desc：消息记录界面跳转消息中心
     * 
     * @return
     */
    public static Intent buildNotConnectMessageActivity() {
        // The action is built inline from INTENT_ACTION_MIDEA rather than from a constant of this
        // class.
        Intent intent = new Intent(INTENT_ACTION_MIDEA + "MessageActivity");
        return intent;
    }

    /**
     * Desc：消息记录界面跳转消息记录详情
     * 
     * @param item 消息体
     * @return
     */
    public static Intent buildNotConnectMessageListActivity(MessageInfo item) {
        Intent intent = new Intent(INTENT_ACTION_MIDEA + "MessageListActivity");
        // The message is put without a null check, so a null item gives a "message_info" key
        // holding null.
        intent.putExtra("message_info", item);
        return intent;
    }

    /**
     * Desc：会议消息主界面跳会议详情
     * 
     * @param fdId 会议消息fdId
     * @param StatusName 会议消息状态
     * @return
     */
    public static Intent buildMeetingInfo(String fdId, String StatusName) {
        Intent intent = new Intent(INTENT_ACTION_MeetingInfoActivity);
        if (fdId != null) {
            // The parameter fdId is stored under the lower-case key "fdid".
            intent.putExtra("fdid", fdId);
        }
        if (StatusName != null) {
            intent.putExtra("StatusName", StatusName);
        }
        return intent;
    }

    /**
     * Desc：会议初始化界面跳转会议设置
     * 
     * @return
     */
    public static Intent buildMeetingSetting() {
        Intent intent = new Intent(INTENT_ACTION_MeetingSettingActivity);
        return intent;
    }

    /**
     * Desc：会议初始化界面跳转会议选择时间
     * 
     * @return
     */
    public static Intent buildMeetingTime() {
        Intent intent = new Intent(INTENT_ACTION_MeetingTimeActivity);
        return intent;
    }

    /**
     * Desc：云文档信息
     * 
     * @return
     */
    public static Intent buildCloudShareInfo(String shareUrl, String jid) {
        Intent intent = new Intent(INTENT_ACTION_CloudShareInfoActivity);
        // Both cloud-share extras are put unconditionally, null or not.
        intent.putExtra("CloudShareUrl", shareUrl);
        intent.putExtra("CloudShareJid", jid);
        return intent;
    }

}

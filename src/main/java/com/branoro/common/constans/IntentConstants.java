/*
 * Defines intent action strings for the app's screens, each made of the package name, a dot, and a
 * screen name. URL.APP_PACKAGENAME is not final, so these are not compile-time constants: each is
 * computed once when this class is initialized, and later changes to the package name are not
 * picked up. URL.initUrl must therefore have run before any constant here is first read, otherwise
 * every value starts with the text "null.".
 */
package com.branoro.common.constans;

import com.branoro.common.config.URL;

public class IntentConstants extends IntentExtra {
    /**
     * This prefix is shared by every action below, and it is the only field that reads URL
     * directly.
     */
    protected static final String INTENT_ACTION_MIDEA = URL.APP_PACKAGENAME + ".";

    /**
     * With package com.example.app, this becomes com.example.app.MainActivity.
     */
    protected static final String INTENT_ACTION_MainActivity = INTENT_ACTION_MIDEA + "MainActivity";

    /**设置手势密码*/
    protected static final String INTENT_ACTION_SettingLockActivity = INTENT_ACTION_MIDEA + "SettingLockActivity";
    /**修改手势密码*/
    protected static final String INTENT_ACTION_SetLockActivity = INTENT_ACTION_MIDEA + "SetLockActivity";
    /**设置手势解锁*/
    protected static final String INTENT_ACTION_SettingUnlockActivity = INTENT_ACTION_MIDEA + "SettingUnlockActivity";
    /**设置人脸识别*/
    protected static final String INTENT_ACTION_FaceVerifyActivity = INTENT_ACTION_MIDEA + "FaceVerifyActivity";
    /**设置声纹识别*/
    protected static final String INTENT_ACTION_VoiceVerifyActivity = INTENT_ACTION_MIDEA + "VoiceVertifyActivity";

    /**设置*/
    protected static final String INTENT_ACTION_SettingActivity = INTENT_ACTION_MIDEA + "SettingActivity";
    /**
     * These setting screens follow the same prefix-plus-name rule as the lock and verification
     * actions above.
     */
    protected static final String INTENT_ACTION_SettingMessageActivity = INTENT_ACTION_MIDEA + "SettingMessageActivity";
    protected static final String INTENT_ACTION_SettingAboutActivity = INTENT_ACTION_MIDEA + "SettingAboutActivity";
    /**
     * These are module screens for listing, web view, detail and search.
     */
    protected static final String INTENT_ACTION_ModuleListActivity = INTENT_ACTION_MIDEA + "ModuleListActivity";
    protected static final String INTENT_ACTION_ModuleWebActivity = INTENT_ACTION_MIDEA + "ModuleWebActivity";
    protected static final String INTENT_ACTION_ModuleDetailActivity = INTENT_ACTION_MIDEA + "ModuleDetailActivity";
    protected static final String INTENT_ACTION_ModuleSearchActivity = INTENT_ACTION_MIDEA + "ModuleSearchActivity";

    /**
     * Actions for the app category and organization screens.
     */
    protected static final String INTENT_ACTION_AppCategoryActivity = INTENT_ACTION_MIDEA + "AppCategoryActivity";



    protected static final String INTENT_ACTION_OrganizationActivity = INTENT_ACTION_MIDEA + "OrganizationActivity";

    /**
     * Group membership, joining and discussion screens, plus the contact chooser.
     */
    protected static final String INTENT_ACTION_GroupMemberActivity = INTENT_ACTION_MIDEA + "GroupMemberActivity";
    protected static final String INTENT_ACTION_GroupJoinActivity = INTENT_ACTION_MIDEA + "GroupJoinActivity";
    protected static final String INTENT_ACTION_GroupActivity = INTENT_ACTION_MIDEA + "GroupActivity";
    protected static final String INTENT_ACTION_DiscussionActivity = INTENT_ACTION_MIDEA + "DiscussionActivity";
    protected static final String INTENT_ACTION_ContactChooserActivity = INTENT_ACTION_MIDEA + "ContactChooserActivity";

    /**
     * Login and password-recovery screens, with chat and QR code screens after them.
     */
    protected static final String INTENT_ACTION_LoginActivity = INTENT_ACTION_MIDEA + "LoginActivity";
    protected static final String INTENT_ACTION_ForgetPasswordActivity = INTENT_ACTION_MIDEA + "ForgetPasswordActivity";
    protected static final String INTENT_ACTION_ResetPasswordActivity = INTENT_ACTION_MIDEA + "ResetPasswordActivity";
    protected static final String INTENT_ACTION_ChatActivity = INTENT_ACTION_MIDEA + "ChatActivity";
    protected static final String INTENT_ACTION_MyQrCodeActivity = INTENT_ACTION_MIDEA + "MyQrCodeActivity";
    protected static final String INTENT_ACTION_GroupQrCodeActivity = INTENT_ACTION_MIDEA + "GroupQrCodeActivity";
    /**
     * Image cropping screen, used alongside the photo-related actions further down.
     */
    protected static final String INTENT_ACTION_CropImageActivity = INTENT_ACTION_MIDEA + "CropImageActivity";

    protected static final String INTENT_ACTION_MyInfoActivity = INTENT_ACTION_MIDEA + "MyInfoActivity";

    /**
     * The value ends in GuidePageActivity, not the constant's own name.
     */
    protected static final String INTENT_ACTION_GuidePage = INTENT_ACTION_MIDEA + "GuidePageActivity";

    /**
     * Message search and list screens.
     */
    protected static final String INTENT_ACTION_MessageSearchActivity = INTENT_ACTION_MIDEA + "MessageSearchActivity";
    protected static final String INTENT_ACTION_MessageListActivity = INTENT_ACTION_MIDEA + "MessageListActivity";
    /**
     * The value uses the same spelling as the constant name, FeedbackActiviy.
     */
    protected static final String INTENT_ACTION_FeedbackActiviy = INTENT_ACTION_MIDEA + "FeedbackActiviy";
    protected static final String INTENT_ACTION_MessageListSearchActivity = INTENT_ACTION_MIDEA + "MessageListSearchActivity";
    protected static final String INTENT_ACTION_VCardActivity = INTENT_ACTION_MIDEA + "VCardActivity";
    /**
     * The value is VCardInfoActivity, which differs from the constant name.
     */
    protected static final String INTENT_ACTION_VCardActivityInfo = INTENT_ACTION_MIDEA + "VCardInfoActivity";
    /**
     * These are three separate capture screens, each with its own action.
     */
    protected static final String INTENT_ACTION_CaptureActivity = INTENT_ACTION_MIDEA + "CaptureActivity";
    protected static final String INTENT_ACTION_ZbarCaptureActivity = INTENT_ACTION_MIDEA + "ZbarCaptureActivity";
    protected static final String INTENT_ACTION_ScanditCaptureActivity = INTENT_ACTION_MIDEA + "ScanditCaptureActivity";
    /**
     * Discussion membership and joining screens.
     */
    protected static final String INTENT_ACTION_DiscussionMemberActivity = INTENT_ACTION_MIDEA + "DiscussionMemberActivity";
    protected static final String INTENT_ACTION_DiscussionJoinActivity = INTENT_ACTION_MIDEA + "DiscussionJoinActivity";

    /**
     * Gallery and chat image selection screens.
     */
    protected static final String INTENT_ACTION_GalleryActivity = INTENT_ACTION_MIDEA + "GalleryActivity";
    protected static final String INTENT_ACTION_ChatImageSelectorActivity = INTENT_ACTION_MIDEA + "ChatImageSelectorActivity";

    /**
     * Roster screen action.
     */
    protected static final String INTENT_ACTION_RosterActivity = INTENT_ACTION_MIDEA + "RosterActivity";

    //聊天历史记录
    protected static final String INTENT_ACTION_ChatHistoryActivity = INTENT_ACTION_MIDEA + "ChatHistoryActivity";
    //聊天历史记录搜索
    protected static final String INTENT_ACTION_ChatHistorySearchActivity = INTENT_ACTION_MIDEA + "ChatHistorySearchActivity";

    /**
     * From here most actions are public rather than protected, so code outside subclasses and this
     * package can read them.
     */
    public static final String INTENT_ACTION_ChatSettingActivity = INTENT_ACTION_MIDEA + "ChatSettingActivity";
    public static final String INTENT_ACTION_PushSettingActivity = INTENT_ACTION_MIDEA + "PushSettingActivity";

    /**
     * The value keeps the constant's spelling, Disscuss.
     */
    public static final String INTENT_ACTION_ChangeDisscussGroupNameActivity = INTENT_ACTION_MIDEA + "ChangeDisscussGroupNameActivity";

    /**
     * Notice and invitation list screens.
     */
    public static final String INTENT_ACTION_NoticeActivity = INTENT_ACTION_MIDEA + "NoticeActivity";

    public static final String INTENT_ACTION_InviteListActivity = INTENT_ACTION_MIDEA + "InviteListActivity";

    //消息-应用界面
    public static final String INTENT_ACTION_MessageAppActivity = INTENT_ACTION_MIDEA + "MessageAppActivity";

    //邀请详情界面
    public static final String INTENT_ACTION_InviteDetailActivity = INTENT_ACTION_MIDEA + "InviteDetailActivity";

    //查看大图
    public static final String INTENT_ACTION_PhotoViewerActivity = INTENT_ACTION_MIDEA + "PhotoViewerActivity";

    //插件选择
    public static final String INTENT_ACTION_PluginChooseActivity = INTENT_ACTION_MIDEA + "PluginChooseActivity";

    /**
     * Debug screen action.
     */
    public static final String INTENT_ACTION_DebugActivity = INTENT_ACTION_MIDEA + "DebugActivity";

    /**
     * Module and department chooser screens.
     */
    public static final String INTENT_ACTION_ModuleChooserActivity = INTENT_ACTION_MIDEA + "ModuleChooserActivity";

    public static final String INTENT_ACTION_DeptChooserActivity = INTENT_ACTION_MIDEA + "DeptChooserActivity";

    //实时通话
    public static final String INTENT_ACTION_AudioConverseActivity = INTENT_ACTION_MIDEA + "AudioConverseActivity";


    /**
     * The value ends in HomeActivity, not CloudMainActivity.
     */
    public static final String INTENT_ACTION_CloudMainActivity = INTENT_ACTION_MIDEA + "HomeActivity";
    //消息交流
    protected static final String INTENT_ACTION_MessageActivity = INTENT_ACTION_MIDEA + "MessageActivity";
    //同事圈
    public static final String INTENT_ACTION_CoworkersActivity= INTENT_ACTION_MIDEA + "CoworkersActivity";
    //同事圈发布动态
    public static final String INTENT_ACTION_PublishDynamicActivity= INTENT_ACTION_MIDEA + "PublishDynamicActivity";
    /**
     * Cloud share info screen.
     */
    public static final String INTENT_ACTION_CloudShareInfoActivity = INTENT_ACTION_MIDEA + "CloudShareInfoActivity";

    /**
     * Navigation screen action.
     */
    public static final String INTENT_ACTION_NavigationActivity = INTENT_ACTION_MIDEA + "NavigationActivity";


    /**
     * This is protected again, and its value is spelled PersonInfoActivity.
     */
    protected static final String INTENT_ACTION_PERSONInfoActivity = INTENT_ACTION_MIDEA + "PersonInfoActivity";




}

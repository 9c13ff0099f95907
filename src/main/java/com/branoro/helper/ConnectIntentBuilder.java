/*
 * Builds the Intents that open the messaging, contact, gallery and profile screens, one static
 * factory method per screen. Each method creates a new Intent from an action string, which Android
 * matches against intent filters to pick the screen. It then attaches the extras that screen
 * reads. Most action constants come from the IntentBuilder parent class. Shorter overloads
 * delegate to the fullest variant with defaults. Where an argument is optional, a null or empty
 * value leaves its key out of the Intent, so the receiving screen sees no extra at all rather than
 * an empty one.
 */
package com.branoro.helper;

import android.content.Intent;
import android.text.TextUtils;

import com.branoro.model.SessionInfo;
import com.branoro.model.ShareInfo;

import java.util.ArrayList;

public class ConnectIntentBuilder extends IntentBuilder {
    protected final static String INTENT_ACTION_GuidePageSecond = INTENT_ACTION_MIDEA + "GuidePageSecondActivity";
    /**
     * Action strings here are the INTENT_ACTION_MIDEA prefix joined to a screen name, in the same
     * form as the constants inherited from IntentBuilder.
     */
    protected final static String INTENT_ACTION_SignatureActivity = INTENT_ACTION_MIDEA + "SignatureActivity";


    public static Intent buildGuidePage() {
        Intent intent = new Intent(INTENT_ACTION_GuidePage);
        return intent;
    }


    /**
     * TextUtils.isEmpty skips both null and "", so opening the chat with no jid gives an Intent
     * carrying no "jid" key.
     */
    public static Intent buildChat(String jid) {
        Intent intent = new Intent(INTENT_ACTION_ChatActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }


    public static Intent buildInviteList() {
        return new Intent(INTENT_ACTION_InviteListActivity);
    }

    public static Intent buildNoticeActivity(String jid) {
        Intent intent = new Intent(INTENT_ACTION_NoticeActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    /**
     * Unlike the guarded builders, "jid" and "title" are always written here, so a null argument
     * is stored as a null extra under its key.
     */
    public static Intent buildMessageListSearch(String jid, String title) {
        Intent intent = new Intent(INTENT_ACTION_MessageListSearchActivity);
        intent.putExtra("jid", jid);
        intent.putExtra("title", title);
        return intent;
    }



    /**
     * vcard
     * @param jid
     * @return
     */
    public static Intent buildVCard(String jid) {
        Intent intent = new Intent(INTENT_ACTION_VCardActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    /**
     * vcard2
     * @param jid
     * @return
     */
    public static Intent buildVCard2(String jid) {
        Intent intent = new Intent(INTENT_ACTION_PERSONInfoActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    /**
     * 图片选择器
     *
     * @return
     */
    public static Intent buildChatImageSelector() {
        Intent intent = new Intent(INTENT_ACTION_ChatImageSelectorActivity);
        return intent;
    }

    /**
     * Defaults are: nothing preselected, the original-image box shown, and no options menu title.
     */
    public static Intent buildChatGallery() {
        return buildChatGallery(null, true, null);
    }


    public static Intent buildChatGallery(ArrayList<String> selectedUrls, boolean showOriginalBox,String optionsMenuTitle) {
        Intent intent = new Intent(INTENT_ACTION_GalleryActivity);
        // The flag is always written, so the gallery can read "show_original_box" without falling
        // back to a default.
        intent.putExtra("show_original_box", showOriginalBox);
        // A null list and an empty list both leave "selected_gallery" absent.
        if (selectedUrls != null && !selectedUrls.isEmpty()) {
            intent.putStringArrayListExtra("selected_gallery", selectedUrls);
        }
        if(!TextUtils.isEmpty(optionsMenuTitle)){
            intent.putExtra("options_menu_title",optionsMenuTitle);
        }
        return intent;
    }

    /**
     * 显示讨论组的成员
     *
     * @param jid
     * @return
     */
    public static Intent buildDiscussionMember(String jid) {
        // isRemind defaults to false, so the member list opens for browsing.
        return buildDiscussionMember(jid, false);
    }


    /**
     * 显示讨论组的成员
     *
     * @param jid
     * @param isRemind 是否是@成员（是的话回调选择的成员给聊天界面）
     * @return
     */
    public static Intent buildDiscussionMember(String jid, boolean isRemind) {
        Intent intent = new Intent(INTENT_ACTION_DiscussionMemberActivity);
        // Only null is filtered here, so an empty jid string is still stored, unlike builders that
        // use TextUtils.isEmpty.
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        // "is_remind" is always present, so the member screen can tell an @-mention pick from
        // plain browsing.
        intent.putExtra("is_remind", isRemind);
        return intent;
    }

    /**
     * 显示讨论组中要加进群的人
     *
     * @param jid
     * @return
     */
    public static Intent buildDiscussionJoin(String jid) {
        Intent intent = new Intent(INTENT_ACTION_DiscussionJoinActivity);
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }


    public static Intent buildChatHistorySearch(String jid) {
        Intent intent = new Intent(INTENT_ACTION_ChatHistorySearchActivity);
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }


    /**
     * 历史消息界面
     *
     * @param jid
     * @return
     */
    public static Intent buildChatHistory(String jid) {
        Intent intent = new Intent(INTENT_ACTION_ChatHistoryActivity);
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    /**
     * 讨论组修改群名称
     * @param jid
     * @return
     */
    public static Intent buildGroupNameChange(String jid){
        Intent intent = new Intent(INTENT_ACTION_ChangeDisscussGroupNameActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        return intent;
    }

    /**
     * 显示消息界面app列表
     *
     * @param session
     * @return
     */
    public static Intent buildMessageAppList(SessionInfo session,String title) {
        // The session is put only when non-null, but "title" is written even when null.
        Intent intent = new Intent(INTENT_ACTION_MessageAppActivity);
        if (session != null) {
            intent.putExtra("session", session);
        }
        intent.putExtra("title", title);
        return intent;
    }


    /**
     * 显示联系人邀请详情
     *
     * @param inviteId
     * @return
     */
    public static Intent buildInviteDetailActivity(long inviteId) {
        Intent intent = new Intent(INTENT_ACTION_InviteDetailActivity);
        // Stored as a long primitive, so the receiver must read "inviteId" with a long getter.
        intent.putExtra("inviteId", inviteId);
        return intent;
    }

    /**
     * 根据jid显示相同的图片
     *
     * @param jid
     * @param url
     * @return
     */
    public static Intent buildPhotoViewer(String jid, String url) {
        Intent intent = new Intent(INTENT_ACTION_PhotoViewerActivity);
        if (!TextUtils.isEmpty(jid)) {
            intent.putExtra("jid", jid);
        }
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        return intent;
    }


    /**
     * With two String arguments, buildPhotoViewer(String, String) is chosen, so passing a null
     * list literal needs a cast to pick this overload. A non-null empty list is still stored under
     * "urls".
     */
    public static Intent buildPhotoViewer(String url, ArrayList<String> imgUrls) {
        Intent intent = new Intent(INTENT_ACTION_PhotoViewerActivity);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        if (imgUrls != null) {
            intent.putStringArrayListExtra("urls", imgUrls);
        }
        return intent;
    }

    /**
     * 构建多级架构联系人
     *
     * @param isChoonse
     * @param isSingle
     * @param gid
     * @return
     */
    public static Intent buildDeptChooser(boolean isChoonse, boolean isSingle, ArrayList<String> gid) {
        Intent intent = new Intent(INTENT_ACTION_DeptChooserActivity);
        // "isChoonse" and "isSingle" are always written, while "gids" is added only for a
        // non-empty list.
        intent.putExtra("isChoonse", isChoonse);
        intent.putExtra("isSingle", isSingle);
        if (gid != null && !gid.isEmpty()) {
            intent.putStringArrayListExtra("gids", gid);
        }
        return intent;
    }


    /**
     * 消息搜索
     *
     * @return
     */
    public static Intent buildMessageSearch() {
        Intent intent = new Intent(INTENT_ACTION_MessageSearchActivity);
        return intent;
    }


    public static Intent buildMessageList(String jid,String title) {
        Intent intent = new Intent(INTENT_ACTION_MessageListActivity);
        intent.putExtra("jid", jid);
        intent.putExtra("title", title);
        return intent;
    }


    public static Intent buildDiscussion() {
        Intent intent = new Intent(INTENT_ACTION_DiscussionActivity);
        return intent;
    }


    /**
     *  组列表
     * @return
     */
    public static Intent buildGroup(){
        Intent intent = new Intent(INTENT_ACTION_GroupActivity);
        return intent;
    }


    /**
     * 单选好友
     *
     * @return
     */
    public static Intent buildContactChooser() {
        // All four defaults are false, false, no "from" and no preselection, so only the two
        // boolean extras reach the chooser.
        return buildContactChooser(false, false,null,null);
    }


    /**
     * 联系人选择器
     *
     * @param isChoonse  显示多选   单选
     * @param isSingle   是否跳转单聊
     * @param from       调用intent的源头
     * @param checkedJid 联系人列表预先选中的JID
     * @return
     */
    public static Intent buildContactChooser(boolean isChoonse, boolean isSingle, String from, ArrayList<String> checkedJid) {
        // All contact chooser variants target the same screen and differ only in which extras they
        // set, so the receiver must cope with any of these key sets.
        Intent intent = new Intent(INTENT_ACTION_ContactChooserActivity);
        intent.putExtra("isChoonse", isChoonse);
        intent.putExtra("isSingle", isSingle);
        if(from != null) {
            intent.putExtra("from", from);
        }
        if (checkedJid != null && !checkedJid.isEmpty()) {
            intent.putStringArrayListExtra("jids", checkedJid);
        }
        return intent;
    }


    /**@点人列表
     *
     * @param jid
     * @return
     */
    public static Intent buildContactChooser(String jid,ArrayList<String> checkedJid){
        Intent intent = new Intent(INTENT_ACTION_ContactChooserActivity);
        // The @-mention variant always turns on "isChoonse" and never writes "isSingle" or "from".
        // The group is identified by "remindJid" instead.
        intent.putExtra("isChoonse", true);
        if(!TextUtils.isEmpty(jid)){
            intent.putExtra("remindJid", jid);
        }
        if (checkedJid != null && !checkedJid.isEmpty()) {
            intent.putStringArrayListExtra("jids", checkedJid);
        }
        return intent;
    }


    /**
     * 联系人选择器
     *
     * @param jids
     * @return
     */
    public static Intent buildContactChooser(ArrayList<String> jids, boolean isChoonse) {
        Intent intent = new Intent(INTENT_ACTION_ContactChooserActivity);
        if (jids != null) {
            // Because jids is an ArrayList<String>, putExtra here resolves to the Serializable
            // overload, unlike the other variants that use putStringArrayListExtra. An empty list
            // is stored too.
            intent.putExtra("jids", jids);
        }
        intent.putExtra("isChoonse", isChoonse);
        return intent;
    }

    public static Intent buildContactChooserCompere(boolean isCompereselect, boolean isChoonse) {
        Intent intent = new Intent(INTENT_ACTION_ContactChooserActivity);
        // Both flags are always written, with no jid list or "from" value.
        intent.putExtra("isCompereselect", isCompereselect);
        intent.putExtra("isChoonse", isChoonse);
        return intent;
    }

    public static Intent buildContactChooserCompere(ShareInfo shareInfo, boolean isChoonse) {
        Intent intent = new Intent(INTENT_ACTION_ContactChooserActivity);
        // The ShareInfo goes under "share" even when null, together with the selection-mode flag.
        intent.putExtra("share", shareInfo);
        intent.putExtra("isChoonse", isChoonse);
        return intent;
    }



    /**
     * 显示群组的成员
     *
     * @param jid
     * @return
     */
    public static Intent buildGroupMember(String jid) {
        // Same default as buildDiscussionMember: browsing, not @-mention selection.
        return buildGroupMember(jid, false);
    }


    /**
     * 显示群的成员
     *
     * @param jid
     * @param isRemind 是否是@成员（是的话回调选择的成员给聊天界面）
     * @return
     */
    public static Intent buildGroupMember(String jid, boolean isRemind) {
        Intent intent = new Intent(INTENT_ACTION_GroupMemberActivity);
        if (jid != null) {
            intent.putExtra("jid", jid);
        }
        intent.putExtra("is_remind", isRemind);
        return intent;
    }

    /**
     * 同事
     * @return
     */
    public static Intent buildCoworkers(){
        Intent intent=new Intent(INTENT_ACTION_CoworkersActivity);
        return intent;
    }


    /**
     * 发布动态
     * @return
     */
    public static Intent buildPublishDynamic(){
        Intent intent=new Intent(INTENT_ACTION_PublishDynamicActivity);
        return intent;
    }

    /**
     * 获取地图导航路径
     * @param lat
     * @param lon
     * @return
     */
    public static Intent buildNavigation(double lat, double lon) {
        Intent intent = new Intent(INTENT_ACTION_NavigationActivity);
        // Both coordinates are stored as doubles and always present, with no range check, so
        // out-of-range values reach the navigation screen as given.
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        return intent;
    }

    public static Intent buildRosterActivity() {
        return new Intent(INTENT_ACTION_RosterActivity);
    }

    public static Intent buildCloudMain() {
        return new Intent(INTENT_ACTION_CloudMainActivity);
    }

    public static Intent buildSigature() {
        return new Intent(INTENT_ACTION_SignatureActivity);
    }

    public static Intent buildMyQrCode(String jid) {
        // putExtra returns the same Intent, so the chain yields it with "jid" set, even when jid
        // is null.
        return new Intent(INTENT_ACTION_MyQrCodeActivity).putExtra("jid", jid);
    }

}

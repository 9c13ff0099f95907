/*
 * Hosts the app's main screen: five tab fragments are built once after the views inflate, and the
 * radio group switches between them by showing one container and hiding the other four. A
 * permission-guarded broadcast receiver turns call-related intents into chat messages that
 * background methods send, one per recipient. Contact-picker results come back through
 * request-code handlers that create discussions or start calls. A successful login triggers a
 * background version check, and a positive answer leads to a dialog, a download task and a
 * progress dialog that share the progress-dialog and download-task fields.
 */
package com.branoro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.bean.CallBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.NotificationCenter;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.download.DownloadTask;
import com.branoro.common.download.DownloadTaskListener;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DialogUtil;
import com.branoro.common.util.FragmentUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.AppFragment;
import com.branoro.fragment.AppFragment_;
import com.branoro.fragment.ContactGroupFragment;
import com.branoro.fragment.ContactGroupFragment_;
import com.branoro.fragment.MdBaseFragment;
import com.branoro.fragment.MeFragment;
import com.branoro.fragment.MeFragment_;
import com.branoro.fragment.SessionFragment;
import com.branoro.fragment.SessionFragment_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.SessionInfo;
import com.branoro.model.VersionInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.PersonCountResult;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.rest.result.VersionResult;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.NestRadioGroup;
import com.branoro.widget.RadialProgressWidget;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.veldevia.fragment.FoundFragment;
import com.veldevia.fragment.FoundFragment_;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_main)
public class MainActivity extends MdBaseActivity {


    /**
     * Badge views on the message, me and app tabs; their visibility follows the counts delivered
     * by the event handlers near the end of the class.
     */
    @ViewById
    TextView message_count_tv, me_count_tv, app_count_tv;
    /**
     * One container per tab; exactly one is VISIBLE at a time, set by the show*Fragment methods.
     */
    @ViewById
    View container_message, container_contact, container_app, container_found, container_me;
    @ViewById
    NestRadioGroup home_rg;
    @ViewById
    RadioButton message_rbtn;
    @ViewById
    RadioButton contact_rbtn;
    @ViewById
    RadioButton me_rbtn;
    @ViewById
    RadioButton found_rbtn;
    @ViewById
    RadioButton app_rbtn;

    /**
     * Launch source passed as an intent extra; only the value "splash" makes onResume run the
     * unlock-pattern check.
     */
    @Extra
    String from;
    @Bean
    SessionBean mSessionBean;
    private SessionFragment sessionFragment;
    private ContactGroupFragment contactFragment;
    private AppFragment appFragment;
    private MeFragment meFragment;
    private FoundFragment foundFragment;
    /**
     * Tab currently selected; onKeyUp reads it to decide whether Back only closes the session
     * tab's function layout.
     */
    private MdBaseFragment curFragment;
    @App
    ConnectApplication application;
    @StringRes
    String base_appkey;
    @Bean
    NotificationCenter notificationCenter;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    /**
     * Kept so the progress dialog's cancel listener can stop a running download.
     */
    private DownloadTask mDownloadTask;

    /**
     * Shared between the update dialog's positive callback, which creates it, and the download
     * listener, which updates and dismisses it.
     */
    private Dialog mProgressDialog;
    int count;

    @Bean
    TelbevoPatternBean patternBean;
    @Bean
    SettingBean settingBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    JidBean jidBean;
    @Bean
    DiscussionBean discussionBean;
    @Bean
    CallBean callBean;

    /**
     * Action for a request to send call information as a chat message; the receiver handles it
     * only when the sender holds the package's GNETT_SEND permission.
     */
    public static final String ACTION_GNETT_SEND = "action_gnett_send";
    /**
     * Action that only resets the application's call state to idle.
     */
    public static final String ACTION_GNETT_SEND_CLOSE = "action_gnett_send_close";
    public static final String ACTION_IM_SEND = "action_im_send";
    /**
     * Extra keys read by the receiver; senders must use these exact strings, including the leading
     * space, or getStringExtra returns null.
     */
    public static final String EXTRA_TOJID = " extra_to_jid";
    public static final String EXTRA_TOJIDS = " extra_to_jids";
    public static final String EXTRA_TYPE = " extra_type";
    public static final String EXTRA_INFO = " extra_info";
    public static final String EXTRA_PEER_JID = " extra_peer_jid";
    public static final String EXTRA_CONFERENCEID = " extra_conferenceId";
    public static final String EXTRA_GROUPJID = " extra_groupJid";
    public static final String EXTRA_GROUPCALL = " extra_groupCall";
    public static final String EXTRA_GROUP_NAME = " extra_group_name";


    /**
     * Registered in onCreate and unregistered in onDestroy, so it only delivers while this
     * activity exists. When EXTRA_GROUPCALL is "1", EXTRA_TOJIDS holds a comma-separated list and
     * each entry other than the user's own jid gets its own message; for example "me,a,b" sends
     * two messages, to a and to b. Otherwise a single message goes to EXTRA_TOJID.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_GNETT_SEND)) {
                if (TextUtils.equals(intent.getStringExtra(EXTRA_GROUPCALL), "1")) {
                    String conferenceID = intent.getStringExtra(EXTRA_CONFERENCEID);
                    String type = intent.getStringExtra(EXTRA_TYPE);
                    String toJids = intent.getStringExtra(EXTRA_TOJIDS);
                    String groupJid = intent.getStringExtra(EXTRA_GROUPJID);
                    String groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
                    String info = intent.getStringExtra(EXTRA_INFO);
                    String peerJid = intent.getStringExtra(EXTRA_PEER_JID);
                    String[] jids = toJids.split(",");
                    for (String tojid : jids) {
                        if (!connection.getJid().equals(tojid)) {
                            // Each recipient gets the whole unsplit list as callJidArray, so every
                            // member learns who else is on the call.
                            sendGroupIm(conferenceID, toJids, type, groupJid, tojid, info, peerJid, groupName);
                        }
                    }

                } else {
                    String conferenceID = intent.getStringExtra(EXTRA_CONFERENCEID);
                    String info = intent.getStringExtra(EXTRA_INFO);
                    String type = intent.getStringExtra(EXTRA_TYPE);
                    String toJid = intent.getStringExtra(EXTRA_TOJID);
                    sendIm(conferenceID, info, type, toJid);
                }

            }else if(action.equals(ACTION_GNETT_SEND_CLOSE)){
                application.setCallState(TelephonyManager.CALL_STATE_IDLE);
            }
        }
    };


    /**
     * Runs on a background thread because the chat calls do network I/O. The map carries the
     * structured fields (actionType "7", conference id, type, sender, time) next to the visible
     * text, which is the info wrapped in brackets, so "x" is shown as "[x]". The recipient's jid
     * type picks a one-to-one chat for a contact and a group chat for anything else. A send
     * failure is only printed; the caller is not told.
     */
    @Background
    void sendIm(String conferenceID, String info, String type, String toJid) {
        HashMap<String, String> map = new HashMap<>();
        map.put("actionType", "7");
        map.put("conferenceId", conferenceID);
        map.put("message", info);
        map.put("messageType", type);
        map.put("sendJid", connection.getJid());
        // Unix time in whole seconds; for example 12345678 ms becomes "12345".
        long nTime = System.currentTimeMillis() / 1000;
        map.put("sendTime", nTime + "");
        try {
            List<RyChat.RichObject> richObjects = new ArrayList<>();
            RyChat.RichText richText = new RyChat.RichText("[" + info + "]");
            richObjects.add(richText);
            if (property.getType(toJid) == RyJidProperty.Type.contact) {
                chat.chat(toJid, richObjects, false, map);
            } else {
                chat.groupChat(toJid, richObjects, map);
            }

        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sending path as sendIm, with the group-call fields added (groupCall "1", the full jid
     * list, group jid and name, peer jid), so the receiving side can rebuild the group call. It is
     * called once per recipient by the receiver.
     */
    @Background
    void sendGroupIm(String conferenceID, String callJidArray, String type, String groupJid, String toJid, String info, String peerJid, String groupName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("actionType", "7");
        map.put("conferenceId", conferenceID);
        map.put("callJidArray", callJidArray);
        map.put("messageType", type);
        map.put("message", info);
        map.put("groupCall", "1");
        map.put("groupJid", groupJid);
        map.put("sendJid", connection.getJid());
        map.put("peerJid", peerJid);
        map.put("groupName", groupName);
        long nTime = System.currentTimeMillis() / 1000;
        map.put("sendTime", nTime + "");
        try {
            List<RyChat.RichObject> richObjects = new ArrayList<>();
            RyChat.RichText richText = new RyChat.RichText("[" + info + "]");
            richObjects.add(richText);
            if (property.getType(toJid) == RyJidProperty.Type.contact) {
                chat.chat(toJid, richObjects, false, map);
            } else {
                chat.groupChat(toJid, richObjects, map);
            }
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already set while the base class's onCreate
        // runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
        registerStickyEvent();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GNETT_SEND);
        intentFilter.addAction(ACTION_GNETT_SEND_CLOSE);
        // The permission argument limits delivery to broadcasters that hold this package-specific
        // permission.
        registerReceiver(receiver, intentFilter, getPackageName() + ".permission.GNETT_SEND", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Resets the call state when the activity goes away, so it does not stay non-idle after
        // the screen is destroyed.
        application.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * All five fragments are attached to their own containers up front. Switching tabs therefore
     * only changes container visibility, and each fragment keeps its state instead of being
     * replaced.
     */
    @AfterViews
    void afterViews() {
        sessionFragment = SessionFragment_.builder().build();
        contactFragment = ContactGroupFragment_.builder().build();
        appFragment = AppFragment_.builder().build();
        foundFragment = FoundFragment_.builder().build();
        meFragment = MeFragment_.builder().build();

        FragmentUtil.replaceFragment(getSupportFragmentManager(), sessionFragment, R.id.container_message);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), contactFragment, R.id.container_contact);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), appFragment, R.id.container_app);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), foundFragment, R.id.container_found);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), meFragment, R.id.container_me);


        home_rg.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                if (checkedId == R.id.message_rbtn) {
                    curFragment = sessionFragment;
                    showMessageFragment();
                } else if (checkedId == R.id.contact_rbtn) {
                    curFragment = contactFragment;
                    showContactFragment();
                } else if (checkedId == R.id.app_rbtn) {
                    curFragment = appFragment;
                    showAppFragment();
                } else if (checkedId == R.id.found_rbtn) {
                    curFragment = foundFragment;
                    showFoundFragment();
                } else if (checkedId == R.id.me_rbtn) {
                    curFragment = meFragment;
                    showMeFragment();
                }
                // Runs on every tab change, so the session fragment's function layout is closed
                // when the user leaves or returns to the message tab.
                sessionFragment.hideFunctionLayout();
            }
        });

        // Starts on the message tab without checking its radio button, so this call sets the
        // visibility directly.
        curFragment = sessionFragment;
        showMessageFragment();
    }


    @Override
    protected void onResume() {
        // Clears the unread-notification counter each time the main screen comes back to the
        // foreground.
        notificationCenter.setUnreadNotification(0);
        super.onResume();
        // The lock check runs at most once per launch from the splash screen: after it runs, the
        // application's check-lock flag holds its result, and while that is true later resumes
        // skip it.
        if (!application.isCheckLock() && !TextUtils.isEmpty(from) && from.equals("splash")) {
            final boolean flag = patternBean.checkAndStartUnlockActivity(this);
            // check if need to show lock image
            application.setCheckLock(flag);
        }
    }


    /**
     * Checking the button explicitly makes the radio group fire onCheckedChanged, which swaps the
     * visible container.
     */
    @Click(R.id.message_rbtn)
    void clickMessage() {
        message_rbtn.setChecked(true);
    }

    @Click(R.id.contact_rbtn)
    void clickContact() {
        contact_rbtn.setChecked(true);
    }

    @Click(R.id.app_rbtn)
    void clickApp() {
        app_rbtn.setChecked(true);
    }

    @Click(R.id.found_rbtn)
    void clickFound() {
        found_rbtn.setChecked(true);
    }

    @Click(R.id.me_rbtn)
    void clickMe() {
        me_rbtn.setChecked(true);
    }

    /**
     * Back never finishes this activity. It first closes the session tab's function layout if that
     * is open; otherwise it sends an intent to the home screen, keeping the task alive, and marks
     * the application as locked. Returning true consumes the key so the base class does not also
     * handle it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (curFragment == sessionFragment && sessionFragment.isFunctionLayoutShow()) {
                sessionFragment.hideFunctionLayout();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                application.setLock(true);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Restarts the main screen in a fresh task (CLEAR_TASK) so every activity is rebuilt with the
     * new theme or language, then finishes this instance.
     */
    private void goToMainActivity() {
        startActivity(ConnectIntentBuilder.buildMain("main").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    public void onEventMainThread(
            MdEvent.RefreshThemeEvent event) {
        goToMainActivity();
    }

    public void onEventMainThread(
            MdEvent.RefreshLanguageEvent event) {
        goToMainActivity();
    }

    /**
     * Only a successful login with a non-empty user jid starts the upgrade check; it uses the
     * session key stored in the configuration.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
            case Success:
                if (!TextUtils.isEmpty(configuration.getUserJid())) {
                    String sessionKey = configuration.getString("user_sessionkey");
                    checkForUpgrade(sessionKey);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Result of a member picker used to start a call. Any supplier jid aborts the whole selection
     * with a toast, and the user's own jid is dropped. Two or more remaining members make a
     * discussion and then a group call, exactly one starts a direct call, and none does nothing.
     * For example, picking {me, a, b} leaves [a, b] and goes to createDisAndCall.
     */
    @OnActivityResult(21)
    void  onResultSessinon(int resultCode,Intent data){
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("jids")) {
            return;
        }

        String[] jids = (String[]) data.getSerializableExtra("jids");
        List<String> list = new ArrayList<String>();
        String myjid = connection.getJid();
        for (String jid : jids) {
            if (jidBean.getType(jid) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                applicationBean.showToast(R.string.mc_can_not_select_supplier);
                return;
            }
            if (!jid.equals(myjid)) {
                list.add(jid);
            }
        }

        if (!list.isEmpty()&&list.size()>1) {
            createDisAndCall(list.toArray(new String[list.size()]));
            return;
        }
        if (!list.isEmpty()&&list.size()==1) {
            callBean.Call(list.get(0));
            return;
        }

        return;
    }


    /**
     * Result of a picker for a new discussion. It uses the same supplier and own-jid filtering as
     * the call picker, then needs at least two other members.
     */
    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("jids")) {
            return;
        }

        String[] jids = (String[]) data.getSerializableExtra("jids");
        List<String> list = new ArrayList<String>();
        String myjid = connection.getJid();
        for (String jid : jids) {
            if (jidBean.getType(jid) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                applicationBean.showToast(R.string.mc_can_not_select_supplier);
                return;
            }
            if (!jid.equals(myjid)) {
                list.add(jid);
            }
        }

        // a discussion needs at least 3 members including the current user
        if (list.isEmpty() || list.size() < 2) {
            applicationBean.showToast(getString(R.string.discussion_num_limit, 3));
            return;
        }
        createDiscussionRoom(list.toArray(new String[list.size()]));
    }

    /**
     * Result of choosing an organization department. It has no supplier check, and the discussion
     * name comes from the result's "discussion_name" extra rather than from the members. The
     * two-member minimum is the same as for contact picking.
     */
    @OnActivityResult(11)
    void onResultOrganizationDept(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("jids")) {
            return;
        }

        String[] jids = (String[]) data.getSerializableExtra("jids");
        String discussionName = data.getStringExtra("discussion_name");
        List<String> list = new ArrayList<String>();
        String myjid = connection.getJid();
        for (String jid : jids) {
            if (!jid.equals(myjid)) {
                list.add(jid);
            }
        }

        if (list.isEmpty() || list.size() < 2) {
            applicationBean.showToast(getString(R.string.discussion_num_limit, 3));
            return;
        }
        createDeptDiscussionRoom(list.toArray(new String[list.size()]), discussionName);
    }


    /**
     * Runs in the background because creating the room talks to the server. An empty room jid from
     * createDiscussionChat is treated as failure and nothing is shown.
     */
    @Background
    void createDeptDiscussionRoom(String[] jids, String discussionName) {

        String roomJid = discussionBean.createDiscussionChat(jids, discussionName);
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            // startChat is a @UiThread method, so the activity launch is posted to the main thread
            // from this background thread.
            startChat(roomJid);
        }
    }

    /**
     * Same as createDeptDiscussionRoom except that the name is built from the members' jids
     * through ConnectUtil.getDiscussName.
     */
    @Background
    void createDiscussionRoom(String[] jids) {
        String discussionName = ConnectUtil.getDiscussName(jids, property, connection);
        String roomJid = discussionBean.createDiscussionChat(jids, discussionName);
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            startChat(roomJid);
        }
    }

    /**
     * Creates the discussion first so the group call can be tied to its room jid. The call starts
     * only if the room was created.
     */
    @Background
    void createDisAndCall(String[] jids) {
        String discussionName = ConnectUtil.getDiscussName(jids, property, connection);
        String roomJid = discussionBean.createDiscussionChat(jids, discussionName);
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            ArrayList<String> list=new ArrayList<String>();
            // groupCall takes a mutable ArrayList, so the array is copied into one.
            Collections.addAll(list,jids);
            callBean.groupCall(list,roomJid);
        }
    }

    @UiThread
    void startChat(String roomJid) {
        startActivity(ConnectIntentBuilder.buildChat(roomJid));
    }


    /**
     * Background REST call sending the uid, platform "android", session key and app key. Only a
     * result that passes the error handler's check reaches the dialog, which is shown on the UI
     * thread.
     */
    public
    @Background
    void checkForUpgrade(final String sessionKey) {
        VersionResult versionResult = application.getRestClient().getVersionUpdate(
                application.getUid(), "android", sessionKey, base_appkey);
        if (mdRestErrorHandler.checkResult(versionResult)) {
            showDownloadDialog(versionResult.getContent());

        }

    }

    /**
     * Nothing is shown when there is no version info or no newer version. A forced update removes
     * the Cancel button and makes both this prompt and the later progress dialog uncancelable, so
     * the user can only proceed with the download.
     */
    @UiThread
    void showDownloadDialog(final VersionInfo mNewVersionInfo) {
        if (mNewVersionInfo == null || !mNewVersionInfo.hasNewVerion()) {
            return;
        }

        // The message is the formatted version tip, a newline, then the release note.
        final String s = String.format(getString(com.branoro.core.R.string.tips_version_update),
                mNewVersionInfo.getVersion());
        String releaseNote = mNewVersionInfo.getReleaseNote();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(com.branoro.style.R.string.dialog_tips)
                .content(s + "\n" + releaseNote)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        mProgressDialog = DialogUtil.showRadialProgressDialog(activity, mNewVersionInfo.getVersion());
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        // Cancelling the progress dialog, which is only possible for a non-forced
                        // update, cancels the download task through the listener below.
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

                        // The file name carries the version, so each version downloads to its own
                        // file under URL.PACKAGEPATH.
                        String fileName = "MideaConnect" + mNewVersionInfo.getVersion() + ".apk";
                        downloadApk(URL.getDownloadUrl(mNewVersionInfo.getBundle()), fileName);
                    }
                });
        if (!mNewVersionInfo.isForceUpdate()) {
            builder.negativeText(com.branoro.style.R.string.cancel);
        } else {
            builder.cancelable(false);
        }
        builder.show();
    }

    /**
     * The listener ties the download to mProgressDialog: progress moves the radial widget,
     * completion dismisses the dialog and hands the file to the installer, and an error only
     * dismisses the dialog. The task is stored in mDownloadTask before it runs so a cancel can
     * reach it.
     */
    private void downloadApk(String apkUrl, String fileName) {
        DownloadTaskListener callBack = new DownloadTaskListener() {

            @Override
            public void updateProcess(DownloadTask task) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    RadialProgressWidget progressWidget = (RadialProgressWidget) mProgressDialog
                            .findViewById(R.id.radial_view);
                    // The percent is truncated to an int for the widget, so 42.7 is shown as 42;
                    // postInvalidate asks for a redraw.
                    progressWidget.setCurrentValue((int) task
                            .getDownloadPercent());
                    progressWidget.postInvalidate();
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

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        };
        try {
            mDownloadTask = new DownloadTask(this, apkUrl, URL.PACKAGEPATH,
                    fileName, callBack);
            mDownloadTask.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each show method makes its own container VISIBLE and sets the other four to GONE, keeping
     * exactly one tab on screen.
     */
    void showMessageFragment() {
        container_message.setVisibility(View.VISIBLE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showContactFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.VISIBLE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showAppFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.VISIBLE);
        container_found.setVisibility(View.GONE);
        container_me.setVisibility(View.GONE);
    }

    void showFoundFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.VISIBLE);
        container_me.setVisibility(View.GONE);
    }

    void showMeFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.GONE);
        container_me.setVisibility(View.VISIBLE);
    }

    /**
     * The unread total is computed in the background while the same list refreshes the session
     * fragment at once. Any exception is logged so a bad event cannot crash the main screen.
     */
    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        try {
            List<SessionInfo> msgList = event.getList();
            handleSessionCount(msgList);
            sessionFragment.refreshView(msgList, event.getMutilHeadMap());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * The app-tab badge is only a dot: it is visible when the result reports a task count and
     * hidden when the result is null or reports none.
     */
    public void onEventMainThread(MdEvent.RefreshTaskCountEvent event) {
        TaskCountResult taskCountResult = event.getResult();
        if (taskCountResult != null && taskCountResult.hasTaskCount()) {
            app_count_tv.setVisibility(View.VISIBLE);
        } else {
            app_count_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule for the me-tab badge, driven by the person-count result.
     */
    public void onEventMainThread(MdEvent.RefreshPersonCountEvent event) {
        PersonCountResult personCountResult = event.getResult();
        if (personCountResult != null && personCountResult.hasTaskCount()) {
            me_count_tv.setVisibility(View.VISIBLE);
        } else {
            me_count_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Summing the counts goes off the main thread; the total is then handed to
     * refreshSessionCount.
     */
    @Background
    void handleSessionCount(List<SessionInfo> msgList) {
        int count = mSessionBean.getAllSessionCounts(msgList);
        refreshSessionCount(count);
    }

    /**
     * REUSE runs the body directly when already on the UI thread and posts it otherwise. A count
     * of 0 hides the badge, and counts above 99 are capped in the text, so 150 shows "99+" while 7
     * shows "7".
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count) {
        if (count == 0) {
            message_count_tv.setVisibility(View.GONE);
        } else {
            message_count_tv.setText(count > 99 ? "99+" : String.valueOf(count));
            message_count_tv.setVisibility(View.VISIBLE);
        }

    }


}

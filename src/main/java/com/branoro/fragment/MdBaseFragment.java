/*
 * Base fragment that, in onCreate, takes the host activity, a main-looper Handler and each XMPP
 * service from RyXMPPBean into protected fields, so subclasses use them directly. It also owns one
 * loading dialog, mDialog. showLoading and hideLoading post their work to the main thread, so they
 * can be called from background threads, and onDestroyView dismisses the dialog with its views.
 * onCreate must run before either method, since mainHandler is set there. The two event handlers
 * are empty defaults for subclasses to override.
 */
package com.branoro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.CommonTitleBean_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.common.util.DialogUtil;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

public class MdBaseFragment extends BaseFragment {

    protected Context mContext;
    protected FragmentActivity mActivity;
    protected Handler mainHandler;
    /**
     * Shared by showLoading, createLoading, hideLoading and onDestroyView; at most one dialog is
     * referenced at a time.
     */
    protected Dialog mDialog;
    protected RyXMPPBean xmppBean;
    protected CommonTitleBean mTitleBean;

    protected RyPresenceManager presenceManager;
    protected RyJidProperty property;
    protected RyChat chat;
    protected RyMessageManager messageManager;
    protected RyConnection connection;
    protected RyFileSessionManager fileSessionManager;
    protected RyFeatureManager featureManager;
    protected RyDiscussionManager discussionManager;
    protected RyContactManager contactManager;
    protected RyGroupChatManager groupChatManager;
    protected RySessionManager sessionManager;
    protected RyOrganization organization;
    protected RyDictionary dictionary;
    protected RyInviteManager inviteManager;
    protected RyVCardManager vCardManager;
    protected RyMessageRoamingManager messageRoamingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Needs the fragment to be attached at onCreate, because getActivity() is dereferenced
        // here.
        mContext = mActivity.getBaseContext();
        // Bound to the main looper, so every runnable posted through it touches mDialog on the UI
        // thread, in posting order.
        mainHandler = new Handler(Looper.getMainLooper());
        xmppBean = RyXMPPBean_.getInstance_(mContext);
        presenceManager = xmppBean.providePresenceManager();
        property = xmppBean.provideJidProperty();
        chat = xmppBean.provideChat();
        messageManager = xmppBean.provideMessageManager();
        connection = xmppBean.provideConnection();
        fileSessionManager = xmppBean.provideFileSessionManager();
        featureManager = xmppBean.provideFeatureManager();
        discussionManager = xmppBean.provideDiscussionManager();
        contactManager = xmppBean.provideContactManager();
        groupChatManager = xmppBean.provideGroupChatManager();
        sessionManager = xmppBean.provideSessionManager();
        organization = xmppBean.provideOrganization();
        dictionary = xmppBean.provideDictionary();
        inviteManager = xmppBean.provideInviteManager();
        vCardManager = xmppBean.provideVCardManager();
        messageRoamingManager = xmppBean.provideMessageRoamingManager();
        mTitleBean = CommonTitleBean_.getInstance_(mContext);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the loading dialog from outliving the fragment's views. The dismiss is done here
        // on the main thread, so it also happens while the activity is finishing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The hideLoading posted here queues behind any showLoading runnable still pending. If
        // such a runnable then creates a dialog, this hide dismisses it, as long as the activity
        // is not finishing.
        mDialog = null;
        hideLoading();
    }

    /** Presence changes; subclasses that show a user's presence override this. */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
    }

    /** Changes of a user's properties (name, head image...); subclasses that show them override this. */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
    }

    public void showLoading() {
        showLoading(true);
    }

    /**
     * cancel controls both back-button cancelling and cancelling by touching outside the dialog.
     */
    public void showLoading(final boolean cancel) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the fragment is detached or its activity is finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A dialog that is already showing is dismissed and replaced, so each call shows a
                // freshly created one.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mDialog == null) {
                    mDialog = DialogUtil.showDialog(getActivity());
                }

                // show() is called only if the dialog is not already showing, and only if it still
                // has a context.
                if (mDialog != null && !mDialog.isShowing()) {
                    if (mDialog.getContext() != null) {
                        mDialog.setCancelable(cancel);
                        mDialog.setCanceledOnTouchOutside(cancel);
                        mDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Unlike showLoading, this runs on the calling thread, does not show anything itself and
     * leaves the cancel flags untouched.
     */
    public void createLoading() {
        if (mDialog == null) {
            mDialog = DialogUtil.showDialog(getActivity());
        }
    }

    public void hideLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checks mActivity, the activity captured in onCreate, rather than getActivity().
                // While it is finishing, the dialog is left for onDestroyView to dismiss.
                if (mDialog != null && mDialog.isShowing() && !mActivity.isFinishing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }
}

/*
 * Creates SessionListAdapter instances from a Context, loading four strings and one drawable from
 * its resources and assigning each bean, DAO and the Context before calling afterInject. Several
 * superclass methods are overridden so that UI updates are posted to the main thread through a
 * Handler. Loading, remark updates, deletion and invite lookup run on BackgroundExecutor instead.
 * Every override returns at once and the superclass work happens later, so callers must not expect
 * its effect on return.
 */
package com.branoro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.ServiceNoBean_;
import com.branoro.bean.SessionBean_;
import com.branoro.bean.SessionManager_;
import com.branoro.bean.SettingBean_;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao_;
import com.branoro.database.ServiceSubscribeDao_;
import com.branoro.model.SessionInfo;
import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.result.BaseResult;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;

public final class SessionListAdapter_
    extends SessionListAdapter
{
    private Context context_;
    /**
     * Created with the main Looper, so every posted Runnable runs on the UI thread in the order it
     * was posted, whichever thread made the call.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private SessionListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SessionListAdapter_ getInstance_(Context context) {
        return new SessionListAdapter_(context);
    }

    private void init_() {
        // Resources are read from the Context given here, so rebind reloads the strings and the
        // drawable from the new Context.
        Resources resources_ = context_.getResources();
        lm_get_lucky_money_notice = resources_.getString(R.string.lm_get_lucky_money_notice);
        mc_normal_notice = resources_.getString(R.string.mc_normal_notice);
        cloud_netdisk_share = resources_.getString(R.string.cloud_netdisk_share);
        mc_system_notice = resources_.getString(R.string.mc_system_notice);
        ic_msg_serve = resources_.getDrawable(com.branoro.core.R.drawable.ic_msg_serve);
        mInflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mApplication = ConnectApplication_.getInstance();
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        mSessionBean = SessionBean_.getInstance_(context_);
        mSettingBean = SettingBean_.getInstance_(context_);
        moduleDao = ModuleDao_.getInstance_(context_);
        mSessionManager = SessionManager_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        mServiceNoBean = ServiceNoBean_.getInstance_(context_);
        serviceSubscribeDao = ServiceSubscribeDao_.getInstance_(context_);
        mStringBuilder = RichTextStringBuilder_.getInstance_(context_);
        // Every field is set before afterInject runs, so afterInject sees them all assigned.
        mContext = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Even a call made on the main thread is deferred to a later turn of its message loop.
     */
    public void setCountTextView(final String jid, final ImageView mute, final TextView tv, final int count) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.setCountTextView(jid, mute, tv, count);
            }
        }
        );
    }

    /**
     * The arguments are captured by the Runnable and used as they are when it runs, not when it
     * was posted.
     */
    public void callBackUI(final SessionListAdapter.ViewHolder holder, final SessionListAdapter.MessageCallBack callBack, final Object object) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.callBackUI(holder, callBack, object);
            }
        }
        );
    }

    public void setSubscribeDataUI(final SessionListAdapter.ViewHolder holder, final int position, final SessionInfo session) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.setSubscribeDataUI(holder, position, session);
            }
        }
        );
    }

    /**
     * Same posting as the other overload; the two differ only in which superclass method runs.
     */
    public void setCountTextView(final TextView tv, final int count) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.setCountTextView(tv, count);
            }
        }
        );
    }

    public void setDateTextView(final TextView tv, final Date lastUpdate) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.setDateTextView(tv, lastUpdate);
            }
        }
        );
    }

    public void refreshRemarkUI(final BaseResult result, final String jid) {
        handler_.post(new Runnable() {
            public void run() {
                SessionListAdapter_.super.refreshRemarkUI(result, jid);
            }
        }
        );
    }

    public void getMessageBackground(final SessionInfo info, final SessionListAdapter.ViewHolder holder, final SessionListAdapter.MessageCallBack callBack) {
        // The task runs with zero delay on the executor's threads, so the superclass body must not
        // touch views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    SessionListAdapter_.super.getMessageBackground(info, holder, callBack);
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught exception handler, so the
                    // failure is not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public void updateRemark(final SessionInfo session) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    SessionListAdapter_.super.updateRemark(session);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public void delete(final SessionInfo session) {
        // Deletion finishes after this method returns, so a caller reading data right away may
        // still see the session.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    SessionListAdapter_.super.delete(session);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Same background pattern as the overrides above, here for the invite lookup.
     */
    @Override
    public void getInviteBackground(final ViewHolder holder, final MessageCallBack<RyInvite> callBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SessionListAdapter_.super.getInviteBackground(holder, callBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
                );
    }

}

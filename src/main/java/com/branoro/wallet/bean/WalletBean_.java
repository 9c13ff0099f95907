/*
 * Provides the one shared WalletBean, bound to the application context. It fills the bean's
 * dependencies: the base wallet string, the connectivity service, the application object, three
 * other beans and an HTTPS client. It then routes calls by thread: init and refresh run on the
 * main thread, directly or by posting, while refreshAccountDetailBackground and
 * refreshBalanceBackground are queued on BackgroundExecutor. The instance is created on the first
 * getInstance_ call and reused afterwards, so all callers share its state.
 */
package com.branoro.wallet.bean;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.luckymoney.bean.LMBean_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public final class WalletBean_ extends WalletBean {
    /**
     * Created lazily by the first getInstance_ call and never replaced.
     */
    private static WalletBean_ instance_;
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private WalletBean_(Context context) {
        context_ = context;
    }

    public static WalletBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the singleton is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WalletBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Every field is filled before afterInject runs at the end, so that hook can rely on all
        // of them.
        base_wallet = context_.getResources().getString(R.string.base_wallet);
        connectivityManager = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
        application = ConnectApplication_.getInstance();
        mRyConfigBean = RyConfigBean_.getInstance_(context_);
        mLMBean = LMBean_.getInstance_(context_);
        mWalletRestHandlerBean = WalletRestHandlerBean_.getInstance_(context_);
        context = context_;
        // The client overrides connection-manager creation to adjust the socket factory of the
        // https scheme.
        mHttpsClient = new DefaultHttpClient() {
            @Override
            protected ClientConnectionManager createClientConnectionManager() {
                ClientConnectionManager ret = null;
                try {
                    ret = super.createClientConnectionManager();
                    // Assumes an https scheme whose socket factory is the Apache SSLSocketFactory;
                    // otherwise the lookup or the cast throws and the catch path runs.
                    SSLSocketFactory factory = (SSLSocketFactory) ret.getSchemeRegistry().getScheme("https").getSocketFactory();
                    // Hostname checks use the library's browser-compatible verifier.
                    factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure a fresh default manager is built, so the client still gets a
                    // manager unless this second call throws too.
                    ret = super.createClientConnectionManager();
                }
                return ret;
            }
        };
        afterInject();
    }

    public void init() {
        // Main-thread callers run init at once; other threads post it, so it finishes after this
        // method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.init();
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    WalletBean_.super.init();
                }
            });
        }
    }

    public void refresh() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refresh();
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    WalletBean_.super.refresh();
                }
            });
        }
    }

    public void refreshAccountDetailBackground() {
        // Queued so the refresh runs off the UI thread; any throwable goes to the default uncaught
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    WalletBean_.super.refreshAccountDetailBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void refreshBalanceBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    WalletBean_.super.refreshBalanceBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}

/*
 * Subclass of ModuleWebFragment that fills the base fragment's fields and wires its views through
 * the AndroidAnnotations API, and sends some calls to the right thread. A FragmentBuilder_ packs
 * url, share flag, title, from and identifier into an arguments Bundle. onCreate then runs init_
 * before the base onCreate; init_ reads a resource string, those arguments, two system services
 * and a set of singleton beans and DAOs. Once the view exists, onViewCreated fires the notifier,
 * and onViewChanged binds views and the click listener, then calls afterViews. UI methods are
 * passed to the main looper and monitor to a background executor.
 */
package com.veldevia.fragment;

import android.app.DownloadManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.MailBean_;
import com.branoro.bean.ModuleBean_;
import com.branoro.bean.PluginBean_;
import com.branoro.core.R;
import com.branoro.database.ModuleDao_;
import com.branoro.database.ModuleHistoryDao_;
import com.branoro.rest.MdRestErrorHandler_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.droidsonroids.gif.GifTextView;

public final class ModuleWebFragment_ extends ModuleWebFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView. findViewById searches only inside it, so lookups return null
     * before the view exists and after onDestroyView clears it.
     */
    private View contentView_;
    /**
     * Per-instance notifier. init_ registers this fragment on it, and onViewCreated fires it to
     * trigger onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper in the constructor, so UI calls made from other threads can be
     * posted there.
     */
    private Handler handler_;

    public ModuleWebFragment_()
    {
        handler_ = new Handler(Looper.getMainLooper());
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swapping in this fragment's notifier makes the static registration in init_ land here
        // rather than on whatever notifier was current. The previous one is put back once
        // super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the base class already sees its beans, services
        // and arguments in its own onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        if(contentView_ == null)
            return null;
        else
            return contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // The base class may build its own view. Only when it returns null is the
        // fragment_module_web layout inflated, with attachToRoot false because the fragment
        // machinery attaches it to the container.
        contentView_ = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        if(contentView_ == null)
            contentView_ = layoutInflater.inflate(R.layout.fragment_module_web, viewGroup, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        // Dropping the reference lets the old view hierarchy be released and makes findViewById
        // return null until the next onCreateView.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState)
    {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Needs an attached activity, because getActivity() is dereferenced here and on every line
        // below, so this must not run before the fragment is attached.
        base_appkey = getActivity().getResources().getString(com.branoro.connect.R.string.base_appkey);
        injectFragmentArguments_();
        // The literals are the values of Context.LAYOUT_INFLATER_SERVICE and
        // Context.DOWNLOAD_SERVICE.
        inflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
        downloadManager = (DownloadManager)getActivity().getSystemService("download");
        application = ConnectApplication_.getInstance();
        mdLogin = LoginBean_.getInstance_(getActivity());
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(getActivity());
        pluginBean = PluginBean_.getInstance_(getActivity());
        mMainBean = MailBean_.getInstance_(getActivity());
        moduleBean = ModuleBean_.getInstance_(getActivity());
        moduleHistoryDao = ModuleHistoryDao_.getInstance_(getActivity());
        applicationBean = ConnectApplicationBean_.getInstance_(getActivity());
        mPluginBean = PluginBean_.getInstance_(getActivity());
        moduleDao = ModuleDao_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The base class handles the view first. Notifying afterwards calls onViewChanged, which
        // binds fields from the now-set contentView_.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Lookups go through hasViews, here this fragment, so they search contentView_. An id
        // missing from the layout leaves the field null.
        container = (RelativeLayout)hasViews.findViewById(R.id.container);
        loading_tv = (GifTextView)hasViews.findViewById(com.branoro.connect.R.id.loading_tv);
        View view = hasViews.findViewById(com.branoro.connect.R.id.goback_iv);
        // When the layout has no goback_iv, no click handler is installed and clickFloat is never
        // reached from here.
        if(view != null)
            view.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View clickedView)
                {
                    clickFloat();
                }
            }
);
        // Called last so that container, loading_tv and the listener are all in place before the
        // base class's afterViews runs.
        afterViews();
    }

    private void injectFragmentArguments_()
    {
        // Only keys present in the Bundle overwrite fields. Absent keys, or a null Bundle when the
        // fragment was made without the builder, leave the base class's defaults untouched. The
        // key strings match the builder and the *_ARG constants.
        Bundle args = getArguments();
        if(args != null)
        {
            if(args.containsKey("url"))
                url = args.getString("url");
            if(args.containsKey("shareFlag"))
                isShare = args.getBoolean("shareFlag");
            if(args.containsKey("title"))
                title = args.getString("title");
            if(args.containsKey("from"))
                from = args.getString("from");
            if(args.containsKey("identifier"))
                identifier = args.getString("identifier");
        }
    }

    public void hideTitle()
    {
        // On the main thread the base method runs at once. From any other thread it is posted to
        // handler_ and runs later, so the caller returns before the title is hidden. goBack,
        // showTitle, hideFloat, showMenu, showFloat, exit and logout below use the same two paths.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.hideTitle();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.hideTitle();
                }
            }
);
            return;
        }
    }

    public void goBack()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.goBack();
            return;
        } else
        {
            // Posted calls run in the order they were posted, so a goBack posted before an exit
            // from the same thread is handled first.
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.goBack();
                }
            }
);
            return;
        }
    }

    public void showTitle()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.showTitle();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.showTitle();
                }
            }
);
            return;
        }
    }

    public void hideFloat()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.hideFloat();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.hideFloat();
                }
            }
);
            return;
        }
    }

    public void showMenu()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.showMenu();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.showMenu();
                }
            }
);
            return;
        }
    }

    public void showFloat()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.showFloat();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.showFloat();
                }
            }
);
            return;
        }
    }

    public void exit()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.exit();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.exit();
                }
            }
);
            return;
        }
    }

    public void logout()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            super.logout();
            return;
        } else
        {
            handler_.post(new Runnable() {

                public void run()
                {
                    ModuleWebFragment_.super.logout();
                }
            }
);
            return;
        }
    }

    public void monitor(final boolean login)
    {
        // Unlike the UI methods, monitor always goes through BackgroundExecutor, even when called
        // from the main thread, so the base monitor runs off the main thread and this call returns
        // before it starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            public void execute()
            {
                try
                {
                    ModuleWebFragment_.super.monitor(login);
                }
                catch(Throwable throwable)
                {
                    // Any Throwable, including an Error, is handed to the process's default
                    // uncaught handler instead of being lost inside the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }
);
    }

    /**
     * Argument keys. Each equals the literal used by the builder setters and by
     * injectFragmentArguments_.
     */
    public static final String TITLE_ARG = "title";
    public static final String IDENTIFIER_ARG = "identifier";
    public static final String URL_ARG = "url";
    public static final String IS_SHARE_ARG = "shareFlag";
    public static final String FROM_ARG = "from";

    /**
     * Fluent builder: each setter stores one argument in the inherited args Bundle and returns the
     * builder, and build attaches that Bundle to a new fragment. Example:
     * builder().url(u).title(t).build() yields a fragment whose url and title fields are set in
     * onCreate, while isShare, from and identifier keep their defaults.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ModuleWebFragment>
    {

        public ModuleWebFragment build()
        {
            ModuleWebFragment_ fragment = new ModuleWebFragment_();
            // Arguments are set on the fresh instance before it is added to any FragmentManager.
            // They are read back into fields during onCreate.
            fragment.setArguments(args);
            return fragment;
        }

        public FragmentBuilder_ url(String url)
        {
            args.putString("url", url);
            return this;
        }

        public FragmentBuilder_ isShare(boolean isShare)
        {
            // Stored as a boolean under shareFlag and read back into the base field isShare.
            args.putBoolean("shareFlag", isShare);
            return this;
        }

        public FragmentBuilder_ title(String title)
        {
            args.putString("title", title);
            return this;
        }

        public FragmentBuilder_ from(String from)
        {
            args.putString("from", from);
            return this;
        }

        public FragmentBuilder_ identifier(String identifier)
        {
            args.putString("identifier", identifier);
            return this;
        }
    }

}

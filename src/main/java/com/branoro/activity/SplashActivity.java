/*
 * Shows the launch screen. Before the base activity's onCreate runs, it sets the base flags
 * noActionBar, clearBackgroundWhenLoaded and doNotStartService, then applies the splash theme.
 * Once the views are bound, it places one of two splash fragments into the shared container,
 * chosen by the application's package type. Closing the screen plays a fade-out.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.view.Window;

import com.branoro.ConnectApplication;
import com.branoro.common.config.PackageType;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.ConnectSplashFragment_;
import com.veldevia.fragment.ConnectOutSplashFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_splash)
@Fullscreen
@WindowFeature(Window.FEATURE_NO_TITLE)
public class SplashActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These three flags are set before super.onCreate, so they already hold when the base
        // class's onCreate runs.
        noActionBar = true;
        clearBackgroundWhenLoaded = false;
        doNotStartService = true;

        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Splash);
    }

    @AfterViews
    void afterViews() {
        PackageType packType = application.getPackType();
        // CONNECT_OUT gets its own splash fragment. Every other package type, and a null one,
        // falls to the default ConnectSplashFragment_.
        if (packType == PackageType.CONNECT_OUT) {
            ConnectOutSplashFragment_ fragment = new ConnectOutSplashFragment_();
            FragmentUtil.replaceFragment(getSupportFragmentManager(),
                    fragment, com.branoro.core.R.id.container);
        } else {
            FragmentUtil.replaceFragment(getSupportFragmentManager(),
                    new ConnectSplashFragment_(), com.branoro.core.R.id.container);
        }
    }

    @Override
    public void finish() {
        // Passing 0 gives the next screen no enter animation, while this screen leaves with
        // mc_fade_out. The call comes before super.finish.
        overridePendingTransition(0, R.anim.mc_fade_out);

        super.finish();
    }

    public void showAdLayout(String title, String url) {
        WebActivity_.intent(this).url(url).start();
    }

}

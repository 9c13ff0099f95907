package com.branoro.fragment;

import android.widget.TextView;

import com.branoro.common.config.URL;
import com.branoro.connect.R;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_splash)
public class SplashFragment extends MdBaseFragment {
    @StringRes(com.branoro.core.R.string.copyright2)
    String copyright2;
    @ViewById(R.id.app_tv)
    TextView app_tv;
    @ViewById(R.id.copyright_tv)
    TextView copyright_tv;
    @ViewById(R.id.version_tv)
    TextView versionTextView;

    @AfterViews
    void afterViews() {
        versionTextView.setText("v" + URL.APP_VERSION);
        app_tv.setText("MIDEA CONNECT");
        copyright_tv.setText(String.format(copyright2, Calendar.getInstance().getTime().getYear() + 1900));
    }
}

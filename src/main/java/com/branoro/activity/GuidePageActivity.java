/*
 * Full-screen onboarding pager that shows one drawable per page. The from extra chooses the mode:
 * with "splash", a skip link replaces the back link, and both skip and the last-page button open
 * the login screen when there are no login users, or otherwise the main screen, before finishing.
 * In any other mode the button only closes the screen. Each time the views are set up, the current
 * build number is written to configuration under "sys_version_code".
 */
package com.branoro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_guide_page)
@Fullscreen
public class GuidePageActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @Extra
    String from;
    @ViewById
    TextView back_tv;
    @ViewById
    Button guide_button;
    @ViewById
    ViewPager view_pager;
    @ViewById
    TextView guide_skip;

    /**
     * Derived from the from extra in afterViews; it controls which links are visible and where the
     * final button leads.
     */
    boolean isFromSplash = false;
    /**
     * The array order is the page order, and its length is the page count used by the adapter and
     * by the last-page check.
     */
    Integer[] images = new Integer[]{
            R.drawable.mc_guide01,
            R.drawable.mc_guide02,
            R.drawable.mc_guide03,
            R.drawable.mc_guide04
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited flags are assigned before super.onCreate, so they already hold their
        // values while the base class's onCreate runs.
        noActionBar = true;
        clearBackgroundWhenLoaded = false;
        doNotStartService = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        isFromSplash = TextUtils.equals(from, "splash");
        int leftRightMargin = ScreenUtil.dip2px(context, 30);
        // The button is laid out with the full display height, 30dp left, right and bottom
        // margins, and bottom-centre gravity.
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getDisplayHeight(context));
        params.setMargins(leftRightMargin, 0, leftRightMargin, ScreenUtil.dip2px(context, 30));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        guide_button.setLayoutParams(params);
        // The button stays hidden until the last page is selected.
        guide_button.setVisibility(View.GONE);
        guide_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside splash mode the button only finishes, which returns the user to the
                // previous screen.
                if (isFromSplash) {
                    if (!application.hasLoginUsers()) {
                        startActivity(ConnectIntentBuilder.buildLogin(null, null));
                    } else {
                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing main screen
                        // in the task instead of stacking a new one on top of them.
                        startActivity(ConnectIntentBuilder.buildMain("splash").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
                finish();
            }
        });
        guide_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip does not check isFromSplash, but afterViews makes it visible only in splash
                // mode.
                if (!application.hasLoginUsers()) {
                    startActivity(ConnectIntentBuilder.buildLogin(null, null));
                } else {
                    startActivity(ConnectIntentBuilder.buildMain("splash").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
            }
        });
        if (isFromSplash) {
            back_tv.setVisibility(View.GONE);
            guide_skip.setVisibility(View.VISIBLE);
        } else {
            back_tv.setVisibility(View.VISIBLE);
            guide_skip.setVisibility(View.GONE);
        }
        view_pager.setAdapter(new GuidePageAdapter());
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With four images the last index is 3, so the button appears only on the fourth
                // page.
                if (position == images.length - 1) {
                    guide_button.setVisibility(View.VISIBLE);
                    // Skip is toggled only in splash mode, so in other modes it stays hidden on
                    // every page.
                    if (isFromSplash) guide_skip.setVisibility(View.GONE);
                } else {
                    guide_button.setVisibility(View.GONE);
                    if (isFromSplash) guide_skip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // apply() saves the value asynchronously, without blocking the UI thread.
        configuration.edit().putInt("sys_version_code", URL.APP_BUILD).apply();
    }

    @Click(R.id.back_tv)
    void clickBack() {
        finish();
    }

    private class GuidePageAdapter extends PagerAdapter {

        /**
         * Holds the page views currently instantiated; instantiateItem adds to it and destroyItem
         * removes from it.
         */
        private List<View> groupView = new ArrayList<>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            groupView.remove(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final ImageView imageView = new ImageView(GuidePageActivity.this.getBaseContext());
            // The position indexes images directly, which stays within bounds because getCount
            // returns images.length.
            imageView.setImageResource(images[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(params);
            groupView.add(imageView);
            // Each new page is inserted at child index 0 of the pager.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page key, so a simple identity
            // check matches a view to its page.
            return view == o;
        }
    }

}

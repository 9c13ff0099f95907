/*
 * Shows a full-screen swipeable sequence of guide images and, when opened from the splash screen,
 * routes the user onward. afterViews reads the from extra and pins the finish button to the
 * bottom. It shows a skip label when coming from splash and a back label otherwise. A page
 * listener shows the finish button only on the last image. Skip, and the finish button when coming
 * from splash, open login if no user is logged in, the chain main screen if RoleBean reports a
 * chain role, and the regular main screen otherwise.
 */
package com.veldevia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.RoleBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.widget.ScaleImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_guide_page)
@Fullscreen
public class GuidePageActivity extends MdBaseActivity {
    /**
     * 是否从闪屏页面来到引导页的
     */
    boolean isFromSplash = false;

    @ViewById
    ViewPager view_pager;
    @ViewById
    Button guide_button;
    @ViewById
    TextView guide_skip;
    /**
     * The page count and the last-page check both come from this array's length. With 4 images,
     * the last page is position 3.
     */
    Integer[] images = {R.drawable.out_guide01, R.drawable.out_guide02, R.drawable.out_guide03, R.drawable.out_guide04};

    @Bean
    RoleBean roleBean;
    @App
    ConnectApplication application;
    @Extra
    String from;
    @ViewById
    TextView back_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are assigned before super.onCreate runs, so its onCreate already
        // sees them.
        noActionBar = true;
        clearBackgroundWhenLoaded = false;
        doNotStartService = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // Only the exact extra value splash counts as coming from the splash screen. A null extra
        // counts as not from splash.
        isFromSplash = TextUtils.equals(from, "splash");
        int margin = ScreenUtil.dip2px(context, 30);
        // The button is laid out with the full display height, bottom-centred gravity, and 30dp
        // side and bottom margins. It stays hidden until the last page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getDisplayHeight(context));
        params.setMargins(margin, 0, margin, ScreenUtil.dip2px(context, 30));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        guide_button.setLayoutParams(params);
        guide_button.setVisibility(View.GONE);

        guide_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From splash, the finish button routes onward before closing. Opened any other
                // way, it only finishes and returns to the caller.
                if(isFromSplash){
                    if (!application.hasLoginUsers()) {
                        LoginActivity_.intent(GuidePageActivity.this).start();
                    } else {
                        // Both main screens are started with FLAG_ACTIVITY_CLEAR_TOP and from set
                        // to login.
                        if(roleBean.hasChainRole()){
                            com.veldevia.chain.activity.MainActivity_.intent(GuidePageActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                        }else {
                            MainActivity_.intent(GuidePageActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                        }
                    }
                }
                finish();
            }
        });

        guide_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same routing as the finish button, without the splash check. The skip
                // label is only visible when coming from splash.
                if (!application.hasLoginUsers()) {
                    LoginActivity_.intent(GuidePageActivity.this).start();
                } else {
                    if(roleBean.hasChainRole()){
                        com.veldevia.chain.activity.MainActivity_.intent(GuidePageActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                    }else {
                        MainActivity_.intent(GuidePageActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                    }
                }
                finish();
            }
        });
        back_tv.setTextColor(Color.WHITE);
        back_tv.setCompoundDrawablePadding(ScreenUtil.dip2px(this,5));
        back_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.out_star_back_btn,0,0,0);
        // From splash, skip replaces back. Otherwise back is shown and skip stays hidden
        // throughout.
        if(isFromSplash){
            back_tv.setVisibility(View.GONE);
            guide_skip.setVisibility(View.VISIBLE);
        }else {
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
                // On the last page the finish button appears and, from splash, skip hides. Any
                // other page reverses both.
                if(position == (images.length - 1)){
                    guide_button.setVisibility(View.VISIBLE);

                    if(isFromSplash){
                        guide_skip.setVisibility(View.GONE);
                    }
                }else {
                    guide_button.setVisibility(View.GONE);

                    if(isFromSplash){
                        guide_skip.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each setup writes URL.APP_BUILD to the sys_version_code key. apply saves the preference
        // asynchronously.
        configuration.edit().putInt("sys_version_code", URL.APP_BUILD).apply();
    }

    @Click(R.id.back_tv)
    void clickBack(){
        finish();
    }

    private class GuidePageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        /**
         * Each page builds a new ScaleImageView stretched with FIT_XY. It is inserted at index 0
         * of the container and returned as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ScaleImageView imageView = new ScaleImageView(GuidePageActivity.this
                    .getBaseContext());
            imageView.setImageResource(images[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(params);
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view is its own key, so identity comparison matches what instantiateItem
            // returned.
            return view == object;
        }

    }
}

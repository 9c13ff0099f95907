/*
 * Shows a full-screen guide of five images that the user swipes through in a ViewPager, with a
 * RadioGroup of dots marking the current page. initView fills groupView before the adapter is
 * attached, and the adapter hands out those same view objects rather than building new ones.
 * Tapping the last image or the back view goes through onBackPressed. For a user who is not logged
 * in, that opens the login screen and clears the sys_first_install flag before the activity
 * finishes.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

@Fullscreen
@EActivity(R.layout.activity_guide_page_second)
public class GuidePageSecondActivity extends MdBaseActivity {

    @ViewById(R.id.view_pager)
    ViewPager viewPager;
    @ViewById(R.id.back)
    View back;
    @ViewById(R.id.dot)
    RadioGroup dot;

    @Bean
    ApplicationBean applicationBean;

    private List<View> groupView = new ArrayList<View>();
    private GuidePageAdapter adapter = new GuidePageAdapter();

    /**
     * Radio button ids for the dots, in page order. Page i checks ids[i], so the five entries line
     * up with the five images added in initView.
     */
    private int[] ids = new int[]{R.id.first_dot, R.id.second_dot,
            R.id.three_dot, R.id.four_dot, R.id.five_dot};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are assigned before super.onCreate, so they already hold their
        // values when the base onCreate runs.
        noActionBar = true;// 不使用ActionBar
        clearBackgroundWhenLoaded = false;
        doNotStartService = true;// 此时不要启动服务
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        initView();
        // The limit counts pages on each side of the current one. With five pages and a limit of
        // three, all five stay attached while the middle page is shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position < ids.length) {
                    dot.check(ids[position]);// 不判断会崩溃的
                }
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initView() {

        createImage(R.drawable.guid2_01);
        createImage(R.drawable.guid2_02);
        createImage(R.drawable.guid2_03);
        createImage(R.drawable.guid2_04);
        createImage(R.drawable.guid2_05);

        boolean flag = configuration.getBoolean("sys_first_install");
        // When sys_first_install is true the back view is hidden, so leaving relies on the last
        // page or the system back key. Otherwise it is shown.
        back.setVisibility(flag ? View.GONE : View.VISIBLE);

        // Selects the first dot by reading the id of the group's first child, so the RadioGroup
        // layout must hold at least one child here.
        dot.check(dot.getChildAt(0).getId());
    }

    /**
     * Appends one image page to groupView. The order of the calls in initView is the page order
     * the adapter shows.
     */
    private void createImage(int resId) {
        // 创建View
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new ViewPager.LayoutParams());
        groupView.add(view);
        RadioGroup.LayoutParams chidLP = new RadioGroup.LayoutParams(ScreenUtil.dip2px(this, 10), ScreenUtil.dip2px(this, 10));
        chidLP.rightMargin = ScreenUtil.dip2px(this, 5);
        chidLP.leftMargin = ScreenUtil.dip2px(this, 5);
        dot.check(R.id.first_dot);
    }

    private class GuidePageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the pager. The instance stays in groupView, so
            // instantiateItem can add the same object back later.
            container.removeView(groupView.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = groupView.get(position);
            container.addView(view, 0);
            // Only the final page gets a click listener, and tapping it leaves the guide exactly
            // as the back view does.
            if (position == groupView.size() - 1) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            return view;
        }

        @Override
        public int getCount() {
            return groupView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the page's key object.
            return view == object;
        }
    }

    @Click(R.id.back)
    void clickBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        ConnectApplication application = (ConnectApplication) getApplication();
        // A logged-in user just finishes. Otherwise the login screen is opened and
        // sys_first_install is set to false, so a later visit shows the back view.
        if (!application.isLogin()) {
            startActivity(ConnectIntentBuilder.buildLogin(null, null));
            RyConfiguration.Editor editor = configuration.edit();
            editor.putBoolean("sys_first_install", false);
            editor.apply();
        }
        finish();
    }
}

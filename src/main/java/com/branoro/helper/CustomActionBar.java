/*
 * Replaces the standard content of an activity's support action bar with a custom layout: back
 * control, two titles, right-hand text and a strip of toolbar buttons. onCreate must run first,
 * because it inflates the layout and looks up the views every other method uses.
 * onCreateOptionsMenu turns each visible menu item into a text or icon button, tagged with its
 * MenuItem. onPrepareOptionsMenu and setMenuVisible keep that button and the item in step. A click
 * on a button is routed back through onClick to the activity and to every fragment in its fragment
 * manager. A back tap hides the keyboard, then runs either the registered ActionBarClickListener
 * or the activity's normal back handling.
 */
package com.branoro.helper;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.CoreInjectApplication;
import com.branoro.activity.BaseActivity;
import com.branoro.common.config.PackageType;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.core.R;
import com.branoro.widget.LabeledImageView;

import java.util.List;

/**
 * 自定义ActionBar，用自定义视图替换标准actionbar的内容，并把菜单项显示为工具栏按钮
 */
public class CustomActionBar implements View.OnClickListener {
    private BaseActivity activity;
    private TextView titleView;
    private TextView titleView2;
    private TextView actionbar_title_right;
    private ImageView backActionImage;
    private TextView backAction;
    private int textColor;
    private Menu menu;

    /**
     * actionbar
     */
    private View actionBarView;

    /**
     * toolbarView
     */
    private LinearLayout toolbarView;

    /**
     * showBackAction
     */
    private boolean showBackAction=false;

    /**
     * Cast in the constructor. Only its package type is read, to choose the back control's style.
     */
    private CoreInjectApplication application;

    /**
     * Replaces the default back behaviour when one is set through setActionBarListener.
     */
    public interface ActionBarClickListener {
        void leftClick();
    }

    private ActionBarClickListener mActionBarListener;

    /**
     * Only stores references. The views stay null until onCreate, so setters that check for null
     * do nothing before that call.
     */
    public CustomActionBar(BaseActivity activity) {
        this.activity = activity;
        this.application=(CoreInjectApplication) activity.getApplication();
    }


    /**
     * With no support action bar, nothing is inflated. toolbarView then stays null, and
     * onCreateOptionsMenu and onPrepareOptionsMenu, which use it without a check, would fail.
     */
    public void onCreate() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            this.onCreate(actionBar);
        }
    }


    public void onCreate(ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.view_custom_actionbar);
        // setDisplayOptions replaces every display flag with SHOW_CUSTOM alone, which hides the
        // default title, home and logo so only the custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBarView = actionBar.getCustomView();
        ViewParent parent = actionBarView.getParent();
        // The Toolbar's start and end content insets are zeroed so the custom view reaches both
        // edges. The instanceof test already rules out null.
        if(parent != null && parent instanceof Toolbar){
            Toolbar toolbar = (Toolbar)parent;
            toolbar.setContentInsetsAbsolute(0,0);
        }
        backAction = (TextView) actionBarView.findViewById(R.id.actionbar_back);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        backActionImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_iv);
        backActionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // In HOME packages the image back control replaces the text one. setBackImage makes the
        // same switch later.
        if (application.getPackType() == PackageType.HOME) {
            backAction.setVisibility(View.GONE);
            backActionImage.setVisibility(View.VISIBLE);
        }
        titleView = (TextView)actionBarView.findViewById(R.id.actionbar_title);
        // A scrolling movement method lets a title longer than the bar scroll instead of being cut
        // off.
        titleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleView2= (TextView)actionBarView.findViewById(R.id.actionbar_title2);
        toolbarView = (LinearLayout)actionBarView.findViewById(R.id.actionbar_tools);
        actionbar_title_right= (TextView)actionBarView.findViewById(R.id.actionbar_title_right);
        actionbar_title_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onRightTextClick();
            }
        });
        titleView.setText(activity.getTitle());
        // Reads the theme's actionbar_text_color, falling back to black when the theme lacks it.
        // The colour is used later for text-only menu buttons. recycle returns the TypedArray to
        // the framework's pool.
        int[] attrs = new int[] {R.attr.actionbar_text_color};
        TypedArray ta = activity.obtainStyledAttributes(attrs);
        textColor = ta.getColor(0, Color.BLACK);
        ta.recycle();
    }

    /**
     * A registered listener fully replaces onBackPressed. The isFinishing check stops back
     * handling from running again on an activity that is already closing.
     */
    void handleBack() {
        hideSoftInput();
        if(mActionBarListener != null){
            mActionBarListener.leftClick();
        }else if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
    }

    void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && activity.getCurrentFocus() != null) {
            // HIDE_NOT_ALWAYS leaves a keyboard open if the user forced it open, and only closes
            // one shown implicitly.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Rebuilds the strip from scratch on each call. Items hidden at this point get no button at
     * all, so onPrepareOptionsMenu cannot show them later until the menu is recreated. An
     * exception is logged, leaving whichever buttons were added before it.
     */
    public void onCreateOptionsMenu(Menu menu) {
        try {
            this.menu = menu;
            toolbarView.removeAllViews();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    Drawable d =item.getIcon();
                    // 10dp converted to pixels for the screen density, used as padding on all four
                    // sides of each button.
                    int padding=ScreenUtil.dip2px(activity,10);
                    // Items without an icon become text buttons in the theme colour, and items
                    // with one become image buttons. setMenuText and setMenuIcon act only on the
                    // matching kind.
                    if(d==null){
                        TextView button = new TextView(activity);
                        button.setGravity(Gravity.CENTER);
                        button.setPadding(padding,padding,padding,padding);
                        button.setText(item.getTitle());
                        button.setTextColor(textColor);
                        button.setTag(item);
                        button.setLayoutParams(params);
                        // An item id of 0 leaves the view without an id, so setMenuText,
                        // setMenuVisible and setMenuIcon cannot find that button.
                        if(item.getItemId()!=0){
                            button.setId(item.getItemId());
                        }
                        toolbarView.addView(button);
                        button.setOnClickListener(this);
                    }else{
                        // The item's title is the word drawn over its picture.
                        ImageView button=new LabeledImageView(activity, null);
                        button.setPadding(padding,padding,padding,padding);
                        button.setImageDrawable(d);
                        button.setContentDescription(item.getTitle());
                        button.setTag(item);
                        button.setLayoutParams(params);
                        button.setOnClickListener(this);
                        if(item.getItemId()!=0){
                            button.setId(item.getItemId());
                        }
                        toolbarView.addView(button);
                    }

                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Looks the strip up lazily, so callers get it even if the field is still unset. This still
     * needs actionBarView from onCreate.
     */
    public View getToolbarView(){
        if(toolbarView==null){
            toolbarView=(LinearLayout) actionBarView.findViewById(R.id.actionbar_tools);
        }
        return toolbarView;
    }


    /**
     * State is taken from the MenuItem tagged on each button, not looked up in the passed menu.
     * Children without a MenuItem tag are left alone.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            View btn = toolbarView.getChildAt(i);
            if (btn.getTag() != null && btn.getTag() instanceof MenuItem) {
                MenuItem item = (MenuItem) btn.getTag();
                if (item.isVisible()) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.GONE);
                }
                btn.setEnabled(item.isEnabled());
            }
        }

    }

    public void setMenuText(int resId, String text) {
        if (toolbarView != null) {
            View view = toolbarView.findViewById(resId);
            if (view instanceof TextView) {
                TextView button = (TextView) view;
                button.setText(text);
            }
        }
    }

    /**
     * The int is a string resource id, resolved by TextView.setText.
     */
    public void setMenuText(int resId, int text) {
        if (toolbarView != null) {
            View view = toolbarView.findViewById(resId);
            if (view instanceof TextView) {
                TextView button = (TextView) view;
                button.setText(text);
            }
        }
    }

    public void setMenuVisible(int resId, boolean visible) {
        if (toolbarView != null) {
            View view = toolbarView.findViewById(resId);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
                // The item keeps the same state, so onPrepareOptionsMenu does not undo it.
                if (view.getTag() instanceof MenuItem) {
                    ((MenuItem) view.getTag()).setVisible(visible);
                }
            }
        }
    }


    public void setMenuIcon(int resId, Bitmap bitmap) {
        if (toolbarView != null) {
            View view = toolbarView.findViewById(resId);
            if (view instanceof ImageView) {
                ImageView button = (ImageView) view;
                button.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * srcId is a drawable resource id. A text-only button with this id is left unchanged.
     */
    public void setMenuIcon(int resId, int srcId) {
        if (toolbarView != null) {
            View view = toolbarView.findViewById(resId);
            if (view instanceof ImageView) {
                ImageView button = (ImageView) view;
                button.setImageResource(srcId);
            }
        }
    }

    /**
     * Guarded on backAction, so it does nothing before onCreate. It switches to the image back
     * control whatever the package type.
     */
    public void setBackImage(int resID){
        if(backAction!=null){
            backAction.setVisibility(View.GONE);
            backActionImage.setVisibility(View.VISIBLE);
            backActionImage.setImageDrawable(activity.getResources().getDrawable(resID));
        }
    }

    /**
     * Registered only on buttons built in onCreateOptionsMenu, each tagged with its MenuItem,
     * which makes the cast below hold.
     */
    @Override
    public void onClick(View v) {
        if (activity != null) {
            // The boolean result is ignored, so fragments receive the item even when the activity
            // has already handled it.
            activity.onOptionsItemSelected((MenuItem)v.getTag());
            // 同时分发给当前activity中的所有fragment
            List<Fragment> list = activity.getSupportFragmentManager().getFragments();
            if (list != null) {
                for (Fragment fragment : list) {
                    if (fragment != null) {
                        fragment.onOptionsItemSelected((MenuItem)v.getTag());
                    }
                }
            }

        }
    }

    /**
     * No null check, so this must follow onCreate. The same applies to setTitleView2Visible,
     * setRightTextVisible and showBottomLine.
     */
    public void setBackgroundColor(int color){
        actionBarView.setBackgroundColor(color);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitle2(String title) {
        if (titleView2 != null) {
            titleView2.setText(title);
        }
    }

    public void setTitleView2Visible(boolean visible){
        titleView2.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setRightText(String title){
        if(actionbar_title_right!=null){
            actionbar_title_right.setText(title);
        }
    }

    public void setRightTextVisible(boolean visible){
        actionbar_title_right.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void showBottomLine(boolean show){
        actionBarView.findViewById(R.id.bottom_line).setVisibility(show?View.VISIBLE:View.GONE);
    }


    public TextView getTitleView(){
        return titleView;
    }

    /**
     * Asks the framework to recreate the activity's options menu, so new items reach the strip
     * only if the activity passes the new menu to onCreateOptionsMenu.
     */
    public void invalidateOptionsMenu(){
        if(activity!=null){
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }


    public void setActionBarListener(ActionBarClickListener mActionBarListener) {
        this.mActionBarListener = mActionBarListener;
    }

    /**
     * Looks the back text view up again by id rather than using the backAction field. It changes
     * its text even when it is hidden behind the image back control.
     */
    public void setBackButtonText(String text){
        if(actionBarView!=null){
            TextView backBtn = (TextView) actionBarView.findViewById(R.id.actionbar_back);
            if(backBtn != null){
                backBtn.setText(text);
            }
        }
    }

    public View getActionBarView(){
        return actionBarView;
    }

}

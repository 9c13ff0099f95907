/*
 * Fills a shared title bar, made of a back text, a title, a right text, a right image and an extra
 * right image, and wires their clicks to NavBarCallback. Every convenience overload funnels into
 * the eleven-argument setTitleView, passing true for showLeftArrow and null for each unused part.
 * Activity overloads find the bar by id and do nothing for a null or finishing activity. View
 * overloads do nothing for a null layout. Each part with no id is hidden with GONE.
 */
package com.branoro.bean;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branoro.common.log.FxLog;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

/**
 * One shared instance; afterInject only delegates to the base class.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CommonTitleBean extends BaseBean {
    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
    }

    /**
     * Finds the title root inside titleView and sets its background; layout is a drawable resource
     * id, not a layout.
     */
    public void setBackground(View titleView, int layout) {
        titleView.findViewById(R.id.mc_common_title_rl).setBackgroundResource(
                layout);
    }

    /**
     * 设置不带返回按钮和不带右侧按钮的标题
     * 
     * @param act
     *            当前的activity
     * @param titleId
     *            标题内容
     */
    public void setTitleView(Activity act, Object titleId) {
        // Title only: the back button and right buttons get null ids and so end up hidden.
        if (act != null && !act.isFinishing()) {
            View titleView = act.findViewById(R.id.mc_common_title_rl);
            setTitleView(titleView, true, null, null, titleId, null, null,
                    null, null, null, null);
        }
    }

    public void setTitleView(Activity act, NavBarCallback dxzNavBarCB,
            Object titleId) {
        if (act != null && !act.isFinishing()) {
            View titleView = act.findViewById(R.id.mc_common_title_rl);
            // The back text comes from mc_common_title_back, and its click goes to dxzNavBarCB.
            setTitleView(titleView, true, R.string.mc_common_title_back,
                    dxzNavBarCB, titleId, null, null, null, null, null, null);
        }
    }

    /**
     * 设置不带返回按钮和带右侧按钮的标题
     * 
     * @param act
     *            当前的activity
     * @param titleId
     *            标题内容
     * @param rightImage
     *            右侧图标
     * @param rightCb
     *            右侧图标的触发事件
     */
    public void setTitleView(Activity act, Object titleId, Integer rightImage,
            NavBarCallback rightCb) {
        if (act != null && !act.isFinishing()) {
            View titleView = act.findViewById(R.id.mc_common_title_rl);
            setTitleView(titleView, true, null, null, titleId, null, null,
                    rightImage, rightCb, null, null);
        }
    }

    /**
     * 设置带右侧按钮和带右侧按钮的标题
     * 
     * @param act
     *            当前的activity
     * @param cb
     *            返回按钮的触发事件
     * @param titleId
     *            标题内容
     * @param rightIcon
     *            右侧文字图标（isRightText为true则显示文字,为false则此参数为右侧图标的id）
     * @param rightCb
     *            右侧按钮的触发事件
     * @param isRightText
     *            右侧按钮的类型是文字还是图片,true为文字
     */
    public void setTitleView(Activity act, NavBarCallback cb, Object titleId,
            Integer rightIcon, NavBarCallback rightCb, boolean isRightText) {
        if (act != null && !act.isFinishing()) {
            View titleView = act.findViewById(R.id.mc_common_title_rl);
            // isRightText picks the slot: true puts rightIcon in the text slot as a string
            // resource id, false puts it in the image slot as a drawable id.
            if (isRightText) {
                setTitleView(titleView, true, R.string.mc_common_title_back,
                        cb, titleId, rightIcon, rightCb, null, null, null, null);
            } else {
                setTitleView(titleView, true, R.string.mc_common_title_back,
                        cb, titleId, null, null, rightIcon, rightCb, null, null);
            }
        }
    }

    /**
     * 设置带右侧按钮和带右侧按钮的标题
     * 
     * @param act
     *            当前的activity
     * @param cb
     *            返回按钮的触发事件
     * @param titleId
     *            标题内容
     * @param rightImage
     *            右侧图标
     * @param rightCb
     *            右侧图标的触发事件
     * @param rightExtImage
     *            右侧扩展图标
     * @param rightExtCb
     *            右侧扩展图标按钮的触发事件
     */
    public void setTitleView(Activity act, NavBarCallback cb, Object titleId,
            Integer rightImage, NavBarCallback rightCb, Integer rightExtImage,
            NavBarCallback rightExtCb) {
        if (act != null && !act.isFinishing()) {
            View titleView = act.findViewById(R.id.mc_common_title_rl);
            // Shows both the right image and the extra image, each with its own callback; the
            // right text stays hidden.
            setTitleView(titleView, true, R.string.mc_common_title_back, cb,
                    titleId, null, null, rightImage, rightCb, rightExtImage,
                    rightExtCb);
        }
    }

    /**
     * 设置不带返回按钮和不带右侧按钮的标题
     * 
     * @param tittleLayout
     *            包含title的view
     * @param titleId
     *            标题内容
     */
    public void setTitleView(View tittleLayout, Object titleId) {
        // Same as the Activity versions but takes the bar directly, so there is no finishing
        // check.
        if (tittleLayout != null) {
            setTitleView(tittleLayout, true, null, null, titleId, null, null,
                    null, null, null, null);
        }
    }

    public void setTitleView(View tittleLayout, NavBarCallback dxzNavBarCB,
            Object titleId) {
        if (tittleLayout != null) {
            setTitleView(tittleLayout, true, R.string.mc_common_title_back,
                    dxzNavBarCB, titleId, null, null, null, null, null, null);
        }
    }

    /**
     * 设置不带返回按钮和带右侧按钮的标题
     * 
     * @param tittleLayout
     *            包含title的view
     * @param titleId
     *            标题内容
     * @param rightImage
     *            右侧图标
     * @param rightCb
     *            右侧图标的触发事件
     */
    public void setTitleView(View tittleLayout, Object titleId,
            Integer rightImage, NavBarCallback rightCb) {
        if (tittleLayout != null) {
            setTitleView(tittleLayout, true, null, null, titleId, null, null,
                    rightImage, rightCb, null, null);
        }
    }

    /**
     * 设置带右侧按钮和带右侧按钮的标题
     * 
     * @param tittleLayout
     * @param cb
     *            返回按钮的触发事件
     * @param titleId
     *            标题内容
     * @param rightIcon
     *            右侧文字图标（isRightText为true则显示文字,为false则此参数为右侧图标的id）
     * @param rightCb
     *            右侧按钮的触发事件
     * @param isRightText
     *            右侧按钮的类型是文字还是图片,true为文字
     */
    public void setTitleView(View tittleLayout, NavBarCallback cb,
            Object titleId, Integer rightIcon, NavBarCallback rightCb,
            boolean isRightText) {
        if (tittleLayout != null) {
            if (isRightText) {
                setTitleView(tittleLayout, true, R.string.mc_common_title_back,
                        cb, titleId, rightIcon, rightCb, null, null, null, null);
            } else {
                setTitleView(tittleLayout, true, R.string.mc_common_title_back,
                        cb, titleId, null, null, rightIcon, rightCb, null, null);
            }
        }
    }

    /**
     * 设置标题
     * 
     * @param titleLayout
     * @param showLeftArrow
     * @param leftTextId
     * @param backCallback
     * @param titleId
     * @param rightTextId
     * @param rightTextCallback
     * @param rightImageId
     * @param rightImageCallback
     * @param rightExtImageId
     * @param rightExtImageCallback
     */
    public void setTitleView(View titleLayout, boolean showLeftArrow,
            Integer leftTextId, final NavBarCallback backCallback, Object titleId,
            Integer rightTextId, final NavBarCallback rightTextCallback,
            Integer rightImageId, final NavBarCallback rightImageCallback,
            Integer rightExtImageId, final NavBarCallback rightExtImageCallback) {

        // Nothing happens without a context, since the title text and the app name fallback are
        // read through it.
        if (context != null && titleLayout != null && titleLayout != null) {
            // 通过xml中的id避免在layout中没有title
            final TextView backBtn = (TextView) titleLayout
                    .findViewById(R.id.mc_common_title_left);
            // Each part is looked up separately and the back and right parts are null-checked, so
            // a layout that lacks some of them still works.
            TextView titleTV = (TextView) titleLayout
                    .findViewById(R.id.mc_common_title);
            final ImageButton rightIB = (ImageButton) titleLayout
                    .findViewById(R.id.mc_common_title_right_ibtn);
            final TextView rightTV = (TextView) titleLayout
                    .findViewById(R.id.mc_common_title_right);
            final ImageButton rightExtIB = (ImageButton) titleLayout
                    .findViewById(R.id.mc_common_title_right_ext_ibtn);

            if (backBtn != null) {
                // The back text is shown only when leftTextId is given; backCallback must then be
                // non-null, because the click calls it without a check.
                if (leftTextId != null) {

                    backBtn.setText(leftTextId);
                    backBtn.setVisibility(View.VISIBLE);
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backCallback.onClick(backBtn);
                        }
                    });
                    // Passing false clears all compound drawables, which removes the arrow; every
                    // overload here passes true.
                    if (!showLeftArrow) {
                        backBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                                null, null, null);
                    }
                } else {
                    backBtn.setVisibility(View.GONE);
                }
            }
            try {
                String titleStr = "";
                // A String is used as is, an Integer is read as a string resource id, null falls
                // back to app_name, and any other type leaves an empty title.
                if (titleId != null) {
                    if (titleId instanceof String) {
                        titleStr = titleId.toString();
                    } else if (titleId instanceof Integer) {
                        titleStr = context.getString(((Integer) titleId)
                                .intValue());
                    }
                } else {
                    titleStr = context
                            .getString(com.branoro.core.R.string.app_name);
                }
                titleTV.setText(titleStr);
                titleTV.setVisibility(View.VISIBLE);
            } catch (Exception e) {
               // An exception while setting the title is only logged, so the right-side parts are
               // still set up.
               FxLog.d(e.getMessage());
            }

            if (rightTV != null) {
                // The right text is shown only when rightTextId is given, and rightTextCallback
                // must then be non-null.
                if (rightTextId != null) {
                    rightTV.setVisibility(View.VISIBLE);
                    rightTV.setText(rightTextId);
                    rightTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rightTextCallback.onClick(rightTV);
                        }
                    });
                } else {
                    rightTV.setVisibility(View.GONE);
                }

            }
            if (rightIB != null) {
                // Same rule for the right image: it is shown and wired only when rightImageId is
                // given, and otherwise hidden.
                if (rightImageId != null) {
                    rightIB.setImageResource(rightImageId);
                    rightIB.setVisibility(View.VISIBLE);
                    rightIB.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            rightImageCallback.onClick(rightIB);
                        }
                    });
                } else {
                    rightIB.setVisibility(View.GONE);
                }
            }
            if (rightExtIB != null) {
                // Same rule for the extra image and its callback.
                if (rightExtImageId != null) {
                    rightExtIB.setImageResource(rightExtImageId);
                    rightExtIB.setVisibility(View.VISIBLE);
                    rightExtIB.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            rightExtImageCallback.onClick(rightExtIB);
                        }
                    });
                } else {
                    rightExtIB.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Click hook for the bar; it receives the view that was tapped.
     */
    public interface NavBarCallback {
        public void onClick(View v);
    }
}

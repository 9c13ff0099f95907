/*
 * Activity-bound helpers that download an image from a URL and offer a choice of call options for
 * a contact. afterInject caches the XMPP connection and jid property from xmppBean; goToCall then
 * reads the contact's mobile number and nickname from that property, and roleBean decides whether
 * the Quanshi call option is offered and how a tapped row index maps to an action.
 */
package com.branoro.bean;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.branoro.connect.R;
import com.branoro.tool.AppUtils;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Not a singleton, so each getInstance_ call builds a new instance for the given context.
 */
@EBean
public class SystemBean extends BaseBean {

    @Bean
    RoleBean roleBean;
    @Bean
    CallBean callBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyConfigBean configBean;
    @Bean
    RyXMPPBean xmppBean;
    @RootContext
    Activity activity;
    RyJidProperty property;
    RyConnection connection;

    public SystemBean() {
    }

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
        connection = xmppBean.provideConnection();
        property = xmppBean.provideJidProperty();
    }

    /**
     * Blocks while reading the whole stream, so it must run off the main thread. It returns null
     * on any failure, and "image.jpg" only names the source for Drawable.
     */
    public Drawable downloadUrl(String string) {
        Drawable drawable = null;
        InputStream in = null;
        try {
            in = new URL(string).openStream();
            drawable = Drawable.createFromStream(in, "image.jpg");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return drawable;
    }

    /**
     * Builds the sheet rows in order. Example: with the Quanshi role and a mobile number the rows
     * are the Quanshi phone row, then the special line and normal line rows for that number;
     * without the role only the two line rows appear.
     */
    public void goToCall(FragmentActivity activity, final String jid) {
        if (activity == null) {
            return;
        }

        final List<String> list = new ArrayList<String>();
        // Inserted at index 0 so the Quanshi row is always first and index 0 maps to it in the
        // listener.
        if (roleBean.hasQuanshiRole()) {
            // 全时授权用户
            list.add(0, context.getString(R.string.midea_phone));
        }

        final String mobile = property.getMobile(jid);
        if (!TextUtils.isEmpty(property.getMobile(jid))) {
            list.add(String.format(activity.getString(R.string.special_line), mobile));
            list.add(String.format(activity.getString(R.string.normal_line),
                    mobile));
        }

        // A toast is shown only when the user lacks the Quanshi role and the contact has no mobile
        // number; with the role but no number, the sheet has just the Quanshi row.
        if (list.size() == 0) {
            applicationBean.showToast(com.branoro.core.R.string.tips_phone_null);
        } else {
            String[] tels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                tels[i] = list.get(i);
            }
            ArrayList<Integer> drawables = new ArrayList<Integer>();
            if (roleBean.hasQuanshiRole()) {
                drawables.add(R.drawable.network_phone);
            }
            drawables.add(R.drawable.cell_phone);
            drawables.add(R.drawable.home_call);

            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(ActionSheet actionSheet,
                                               int index) {
                    // With the role, index 0 calls by jid, index 1 makes a Quanshi phone call to
                    // the mobile number with the contact's nickname, and index 2 dials the number.
                    // Without the role, every row dials the number.
                    if (roleBean.hasQuanshiRole()) {
                        // 全时授权用户
                        if (index == 0) {

                            callBean.Call(jid);

                        } else if (index == 1) {
                            String nickName = property.getNickName(jid);
                            callBean.TelCall(mobile, nickName);
                        } else {
                            AppUtils.doCallAction(mobile, context);
                        }
                    } else {
                        // 普通用户
                        AppUtils.doCallAction(mobile, context);
                    }
                }

                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                }
            };
            // The builder takes the bean's context for resources and the passed activity's
            // fragment manager to show the sheet.
            ActionSheet sheet = ActionSheet.createBuilder(context, activity.getSupportFragmentManager())
                    .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                    .setOtherButtonTitles(tels).setCancelableOnTouchOutside(true)
                    .setListener(listener).build();
            sheet.show();

        }
    }
}

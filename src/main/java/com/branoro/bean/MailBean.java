package com.branoro.bean;

import android.app.Activity;
import android.text.TextUtils;

import com.branoro.common.constans.ServiceNoConstants;
import com.branoro.common.log.FxLog;
import com.branoro.helper.IntentBuilder;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail through the company mail module: writing a mail and downloading attachments with the
 * user's single-sign-on cookie.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MailBean extends BaseBean {

    @Bean
    PluginBean pluginBean;

    @Bean
    AttachmentBean attachmentBean;

    @Bean
    RyConfigBean configBean;

    /**
     * Opens the mail module on a new mail from the given address.
     */
    public void write(Activity activity, String from) {
        write(activity, from, null);
    }

    /**
     * Opens the mail module on a new mail from one address to the other.
     */
    public void write(Activity activity, String from, String to) {
        JSONObject extras = new JSONObject();
        try {
            extras.put(ServiceNoConstants.MAIL_ACTION, ServiceNoConstants.MAIL_ACTION_WRITE_TO);
            extras.put(ServiceNoConstants.MAIL_FROM, from);
            if (!TextUtils.isEmpty(to)) {
                extras.put(ServiceNoConstants.MAIL_TO, to);
            }
        } catch (JSONException e) {
            FxLog.e(e.getMessage());
        }
        pluginBean.setExtras(extras);
        activity.startActivity(IntentBuilder.buildModuleWeb(ServiceNoConstants.IDENTIFIER_MAIL));
    }

    /**
     * Downloads a mail attachment as the mail server expects: with the user's sso token cookie.
     */
    public void downloadAttachment(String url, String userAgent, String contentDisposition) {
        String cookie = ServiceNoConstants.MIAL_COOKIE_KEY + "="
                + configBean.getConfiguration().getString("user_ssotoken");
        attachmentBean.enqueue(url, cookie, userAgent, contentDisposition);
    }
}

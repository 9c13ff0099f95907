/*
 * Collects account details and submits a forgotten-password request through the REST client.
 * afterViews shows the username field only for the MAP pack type, and commit checks the fields
 * that pack type uses before handing them to commitInBackgroud. The commit button stays disabled
 * from submission onward and is re-enabled only when the request fails. On success a toast is
 * shown and the screen closes.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branoro.ConnectApplication;
import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.ForgetPasswordRequest;
import com.branoro.rest.result.BaseResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 找回密码
 */
@EActivity(R.layout.activity_forget_password)
public class ForgetPasswordActivity extends MdBaseActivity {

    @App
    ConnectApplication application;
    @Bean
    ApplicationBean applicationBean;
    @ViewById(R.id.retrieve_pwd_username)
    EditText mUsernameET;
    @ViewById(R.id.retrieve_pwd_cardno)
    EditText mCardNoET;
    @ViewById(R.id.retrieve_pwd_mobile)
    EditText mMobileET;
    @ViewById(R.id.pwd_modify_commit)
    Button commit;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        doNotStartService = true;
        super.onCreate(savedInstanceState);

    };

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.forget_password));
        // Pack types other than MAP and MMP keep the username visibility set in the layout.
        switch (application.getPackType()) {
            case MAP:
                mUsernameET.setVisibility(View.VISIBLE);
                break;
            case MMP:
                mUsernameET.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Click(R.id.pwd_modify_commit)
    void commit() {
        switch (application.getPackType()) {
        case MAP:
        case CONNECT_OUT:
            // Checks stop at the first empty field, so only that field's hint is shown. Emptiness
            // is checked after trimming, so a field holding only spaces counts as empty.
            if (checkEditText(mUsernameET) && checkEditText(mCardNoET) && checkEditText(mMobileET)) {
                String username = mUsernameET.getText().toString().trim();
                String mCardNo = mCardNoET.getText().toString().trim();
                String mobile = mMobileET.getText().toString().trim();
                commitInBackgroud(username, mCardNo, mobile);
                // Disabled right after the request is queued so repeated taps cannot submit it
                // twice. Only a failed result turns it back on.
                commit.setEnabled(false);
            }
            break;
        case MMP:
            if (checkEditText(mCardNoET) && checkEditText(mMobileET)) {
                String mCardNo = mCardNoET.getText().toString().trim();
                String mobile = mMobileET.getText().toString().trim();
                // This pack type hides the username field, so the card number is sent as both
                // username and card number.
                commitInBackgroud(mCardNo, mCardNo, mobile);
                commit.setEnabled(false);
            }
            break;
        default:
            break;
    }
    }

    /**
     * ENQUEUE always posts to the UI thread, which is needed because the background request calls
     * this.
     */
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
	void setCommitButtonEnabled() {
		commit.setEnabled(true);
	}

    @Background
    void commitInBackgroud(String username, String cardNo, String mobile) {
        showLoading();
        ForgetPasswordRequest request = new ForgetPasswordRequest();
        request.setUsername(username);
        request.setCardno(cardNo);
        request.setMobile(mobile);
        // Runs on a background thread, and checkResult decides from the returned result whether
        // the request succeeded.
        BaseResult result = application.getRestClient().commitForgetPwd(request);
        if (mdRestErrorHandler.checkResult(result)) {
            applicationBean.showToast(com.branoro.core.R.string.tips_retrieve_pwd_success);
            finish();
        } else {
            applicationBean.showToast(com.branoro.core.R.string.tips_retrieve_pwd_failed);
            setCommitButtonEnabled();
        }
        hideLoading();
    }

    /**
	 * 校验界面入参状态
	 */
	private boolean checkEditText(EditText et) {
		// A missing view passes the check. An empty field shows its own hint as the toast message,
		// so every checked field needs a hint set.
		if (et != null) {

			// 输入为空
			if (TextUtils.isEmpty(et.getText().toString().trim())) {
				applicationBean.showToast(et.getHint().toString());
				return false;
			}
		}

		return true;
	}

}

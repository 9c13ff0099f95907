/*
 * Turns failed red-envelope REST results into user-facing toasts. checkResult reports whether a
 * result carries the success code 1. Otherwise it looks the code up in LMBean's status-message map
 * and falls back to a generic server-error string when no message exists. As the REST error
 * handler, it parses the body of a server-error response as LMBase and sends it through the same
 * check, so the user sees a toast.
 */
package com.branoro.luckymoney.bean;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.core.R;
import com.branoro.luckymoney.model.LMBase;

import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpServerErrorException;

/** 错误处理Bean */
@EBean
public class LMRestHandlerBean implements RestErrorHandler {

	@RootContext
	Context mContext;

	@Bean
	ConnectApplicationBean mApplicationBean;

    @Bean
    LMBean mLMBean;

	@AfterInject
	void afterInject() {
	}

	/**
	 * Returns null for a code absent from the map and an empty string if the lookup throws;
	 * checkResult treats both as having no message.
	 */
	public String getStatusMsg(int code) {
        String status;
        try {
            status = mLMBean.getStatuscodeMap().get(code);
        }catch (Exception e){
            FxLog.e(e.getLocalizedMessage());
            status = "";
        }
		return status;
	}

	@Override
	public void onRestClientExceptionThrown(NestedRuntimeException e) {
		if (e == null) {
			return;
		}
		FxLog.e("RestClientException:" + e.getMessage());
		// Only HTTP server errors produce a toast; other client exceptions are just logged.
		if (e instanceof HttpServerErrorException) {
			HttpServerErrorException serverError = (HttpServerErrorException) e;
			String restMsg = serverError.getResponseBodyAsString();
			FxLog.e("RestClientException:" + restMsg);
			LMBase base = null;
			try {
				base = new Gson().fromJson(restMsg, LMBase.class);
			} catch (Exception parseException) {
				FxLog.e(parseException.getMessage());
			} finally {
				// Runs in finally so that a body that fails to parse still leaves base null and
				// produces the generic server-error toast.
				checkResult(base);
			}

		}
	}

	public boolean checkResult(LMBase result) {
		return checkResult(result, true);
	}

	/**
	 * Returns true only for a non-null result with code 1; isShowErrorMessage controls only the
	 * toast, and the return value is the same either way.
	 */
	public boolean checkResult(LMBase result, boolean isShowErrorMessage) {
		boolean isSuccess = false;
		if (result != null) {
			if (result.getCode() == 1) {
				FxLog.d("RestErrorHandlerBean checkResult Success");
				isSuccess = true;
			} else {
				// 如果返回的不是成功状态
				if (isShowErrorMessage) {
					String errorMsg;
					if (SystemUtil.getCurrentLocale(mContext).getLanguage()
							.equals(Locale.ENGLISH.getLanguage())) {
						errorMsg = getStatusMsg(result.getCode());
					} else {
						errorMsg = getStatusMsg(result.getCode());
					}
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = mContext
								.getString(R.string.mc_exception_server);
					}
					mApplicationBean.showToast(errorMsg);
				}
				isSuccess = false;
				FxLog.d("RestErrorHandlerBean checkResult Error");
			}
		} else {
			// 如果返回的是空
			if (isShowErrorMessage) {
				mApplicationBean.showToast(mContext
						.getString(R.string.mc_exception_server));
			}
			isSuccess = false;
		}
		return isSuccess;
	}
}

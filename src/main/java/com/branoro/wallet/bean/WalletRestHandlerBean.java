/*
 * Turns failed REST calls and wallet result objects into a log entry and, optionally, a toast for
 * the user. The REST client calls onRestClientExceptionThrown when a request fails. For server
 * errors, it parses the response body as BaseResult JSON and hands it to checkResult. checkResult
 * returns true only for a successful result; otherwise it builds a message from the result code
 * and the text for the current language. checkOutResult applies the same rules to BaseWalletInfo.
 * The injected string, context and application bean must be set before any of these are called.
 */
package com.branoro.wallet.bean;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.core.R;
import com.branoro.wallet.rest.result.BaseResult;
import com.veldevia.model.BaseWalletInfo;

import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpServerErrorException;

@EBean
public class WalletRestHandlerBean implements RestErrorHandler{

    /**
     * Used as a format string, with the result code and then the message as its two arguments.
     */
    @StringRes(R.string.mc_exception_wlt_show)
    String mErrorStr;


    @RootContext
    Context mContext;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @AfterInject
    void afterInject(){

    }

    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException exception) {

        // A null exception is neither logged nor shown; the method just returns.
        if (exception!=null){
            FxLog.e("RestClientException:"+exception.getMessage());
        }else{
            return;
        }

        // Only server errors are parsed and can raise a toast; every other exception is only
        // logged.
        if(exception instanceof HttpServerErrorException){
            HttpServerErrorException serverError = (HttpServerErrorException) exception;
            String responseStr = serverError.getResponseBodyAsString();
            FxLog.e("RestClientException:"+responseStr);

            BaseResult baseResult = null;
            // If the body is not valid JSON, the catch leaves baseResult null, and the finally
            // block still runs checkResult, which then shows the generic server-error toast.
            try{
                Gson gson = new Gson();

                baseResult = gson.fromJson(responseStr,BaseResult.class);

            }catch (Exception e) {

                FxLog.e(e.getMessage());
            }finally{
                // The boolean result is ignored here; the toast is the only effect wanted.
                checkResult(baseResult);
            }
        }
    }

    /**
     * Defaults to showing a toast on failure.
     */
    public boolean checkResult(BaseResult result){
        return checkResult(result,true);
    }

    /**
     * Returns true only for a non-null result whose isSuccess is true; a null or failed result
     * returns false and, if asked, shows a toast.
     */
    public boolean checkResult(BaseResult result,boolean displayToast){

        if (result != null){
            if (result.isSuccess()){
                FxLog.d("RestErrorHandlerBean checkResult Success");
                return true;
            } else {
                if (displayToast){
                    String code = result.getResultCode();
                    String msg ;
                    // Only the language part of the locale is compared, so en_US and en_GB both
                    // pick the English text.
                    if (SystemUtil.getCurrentLocale(mContext).getLanguage().equals(Locale.ENGLISH.getLanguage())){
                        msg =result.getEngMsg();
                    } else {
                        msg = result.getResultMsg();
                    }
                    // An empty message for the chosen language falls back to the generic
                    // server-error text.
                    if (TextUtils.isEmpty(msg)){
                        msg = mContext.getString(R.string.mc_exception_server);
                    }
                    // With a code, for example "E01" and "timeout", the toast is mErrorStr
                    // formatted with both; with no code, the bare message is shown.
                    if (!TextUtils.isEmpty(code)){
                        mApplicationBean.showToast(String.format(mErrorStr,code,msg));
                    } else {
                        mApplicationBean.showToast(msg);
                    }

                }

                FxLog.d("RestErrorHandlerBean checkResult Error");
                return false;
            }
        } else {
            // A null result, such as an unparseable body, gets the generic server-error toast.
            if (displayToast){
                mApplicationBean.showToast(mContext.getString(R.string.mc_exception_server));
            }
            return false;

        }


    }

    /**
     * Same as checkResult(BaseResult), but for BaseWalletInfo, and it shows a toast by default.
     */
    public boolean checkOutResult(BaseWalletInfo result){
        return checkOutResult(result,true);
    }

    /**
     * The same flow as checkResult, except that the message comes from getResult_msg in either
     * language branch.
     */
    public boolean checkOutResult(BaseWalletInfo result,boolean displayToast){

        if (result != null){
            if (result.isSuccess()){
                FxLog.d("RestErrorHandlerBean checkResult Success");
                return true;
            } else {
                if (displayToast){
                    String code = result.getResult_code();
                    String msg ;
                    if (SystemUtil.getCurrentLocale(mContext).getLanguage().equals(Locale.ENGLISH.getLanguage())){
                        msg =result.getResult_msg();
                    } else {
                        msg = result.getResult_msg();
                    }
                    if (TextUtils.isEmpty(msg)){
                        msg = mContext.getString(R.string.mc_exception_server);
                    }
                    if (!TextUtils.isEmpty(code)){
                        mApplicationBean.showToast(String.format(mErrorStr,code,msg));
                    } else {
                        mApplicationBean.showToast(msg);
                    }

                }

                FxLog.d("RestErrorHandlerBean checkResult Error");
                return false;
            }
        } else {
            if (displayToast){
                mApplicationBean.showToast(mContext.getString(R.string.mc_exception_server));
            }
            return false;

        }


    }


}

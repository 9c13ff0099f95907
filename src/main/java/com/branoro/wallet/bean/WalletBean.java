/*
 * Client-side service for a wallet server. Most public methods build a form of parameters and post
 * it through a newly built WalletRestClient, with the SSO token read from configuration. Each
 * result is logged and passed to WalletRestHandlerBean.checkResult, which decides whether the call
 * succeeded and whether to show an error. Most payment and password-check calls first fetch a salt
 * and pay key, then send the password as md5(md5(pwd + salt) + payKey). Two-step flows share
 * fields: a pre… call keeps its form for the matching …Again call, and a …Cache call stores
 * partial fields that the matching …New call completes with the card and password. Login and
 * logout events on the event bus refresh or clear the cached account, balance and card data.
 */
package com.branoro.wallet.bean;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.branoro.ConnectApplication;
import com.branoro.bean.BaseBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.MD5Util;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.rest.request.GenerateRedEnvelopeRequest;
import com.branoro.tool.http.HttpUtil;
import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.model.AuthInfo;
import com.branoro.wallet.model.B2CInfo;
import com.branoro.wallet.model.BalanceFlow;
import com.branoro.wallet.model.BalanceFlowInfo;
import com.branoro.wallet.model.BalanceInfo;
import com.branoro.wallet.model.CardBinInfo;
import com.branoro.wallet.model.CreateCardInfo;
import com.branoro.wallet.model.CreateInfo;
import com.branoro.wallet.model.EcardBalanceInfo;
import com.branoro.wallet.model.MobileInfo;
import com.branoro.wallet.model.OrderDetailInfo;
import com.branoro.wallet.model.OrderInfo;
import com.branoro.wallet.model.PayPwdSaltInfo;
import com.branoro.wallet.model.PreAuthInfo;
import com.branoro.wallet.model.PreCreateCardInfo;
import com.branoro.wallet.model.PreInitPayPwdInfo;
import com.branoro.wallet.model.PreModifyPayPwdInfo;
import com.branoro.wallet.model.PreResetPayPwdInfo;
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.QueryContactInfo;
import com.branoro.wallet.model.RechargeInfo;
import com.branoro.wallet.model.SumitOrderInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.model.TradeNoInfo;
import com.branoro.wallet.model.TransferInfo;
import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.rest.WalletRestClient;
import com.branoro.wallet.rest.WalletRestClient_;
import com.branoro.wallet.rest.request.PayLimitRequest;
import com.branoro.wallet.rest.result.BaseResult;
import com.branoro.wallet.rest.result.PaymentRecordResult;
import com.branoro.wallet.rest.result.PaymentSettingResult;
import com.branoro.wallet.rest.result.SumitOrderResult;
import com.branoro.wallet.type.CheckPasswordType;
import com.branoro.wallet.type.CurrencyType;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.HttpsClient;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.client.HttpClient;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * There is one instance per application, so every field below, including the two shared forms, is
 * seen by every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class WalletBean extends BaseBean {
    /**
     * Appended to the md5 of the e-card sign string before the second md5 in rechargeEcard and
     * queryEcardBalance.
     */
    private static final String ECARD_KEY = "YOUR_ECARD_KEY";
    /**
     * Root URL of the wallet server, injected from a string resource; postToWallet also prefixes
     * its paths with it.
     */
    @StringRes
    String base_wallet;
    @HttpsClient
    HttpClient mHttpsClient;
    @Bean
    LMBean mLMBean;
    /**
     * Judges each result and reports errors; getRestClient also installs it as the REST error
     * handler, and postToWallet passes it caught exceptions.
     */
    @Bean
    WalletRestHandlerBean mWalletRestHandlerBean;
    @Bean
    RyConfigBean mRyConfigBean;
    @App
    ConnectApplication application;
    @SystemService
    ConnectivityManager connectivityManager;
    /**
     * Last account detail from refreshAccountDetail; it is kept even when checkResult fails, as
     * long as a result object came back, and release clears it.
     */
    private AccountDetailInfo mAccountDetailInfo;
    /**
     * Outcome of the last accountCreate run by refreshAccountDetailBackground; prepareCards does
     * nothing while it is false.
     */
    private boolean mAccountCreateSuccess;
    /**
     * Form of the last pre… call (preResetPayPwd, preInitPayPwd, preAuth or preCreateCard), resent
     * unchanged by the matching …Again method; the four flows share this one slot, so starting one
     * replaces another's form.
     */
    private MultiValueMap<String, Object> mTempMultiValueMap;
    /**
     * Partial form from the last …Cache call, completed by the matching …New call; recharge,
     * withdraw, transfer, b2c and commonTrade all share it, so a later Cache call replaces an
     * earlier one.
     */
    private MultiValueMap<String, Object> mCacheMultiValueMap;
    private BalanceInfo mBalanceInfo;
    /**
     * Card list cached by queryCards for businessType "1".
     */
    private QueryCardsInfo mQueryCardsInfo1;
    /**
     * Card list cached by queryCards for businessType "2".
     */
    private QueryCardsInfo mQueryCardsInfo2;
    /**
     * Request kept by generateRedEnvelopeCache for generateRedEnvelopeNew to fill in and send.
     */
    private GenerateRedEnvelopeRequest mGenerateRedEnvelopeRequest;
    private int mSeqNo;
    /**
     * Supported banks keyed by swift code and filled by queryBanks; entries are added or
     * overwritten but never removed, and release leaves the map as it is.
     */
    private Map<String, SupportBankInfo.Cards> mSupportCardMap;
    /**
     * Last list returned by queryBanks, replaced as a whole on each call that gets content.
     */
    private ArrayList<SupportBankInfo.Cards> mSupportCards;


    /**
     * Runs once after injection. It creates the bank map before any queryBanks call can use it,
     * and it registers on the default EventBus so the two onEventMainThread handlers receive login
     * and logout events.
     */
    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        mSupportCardMap = new HashMap<>();
        EventBus.getDefault().register(this);
    }

    /**
     * Sets the shared dialog theme to a white background and black text. REUSE runs it at once
     * when already on the UI thread; otherwise it is posted there.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void init() {
        ThemeSingleton.get().backgroundColor = Color.WHITE;
        ThemeSingleton.get().contentColor = Color.BLACK;
    }

    /**
     * Builds a new client on every call. The client gets a request factory with a 30 000 ms read
     * timeout over the shared HTTPS client, the wallet root URL, the handler bean for REST errors
     * and the wallet interceptor. No caller keeps the client, so each request goes out with these
     * settings.
     */
    private WalletRestClient getRestClient() {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        factory.setReadTimeout(30 * 1000);
        factory.setHttpClient(HttpUtil.getHttpsClient());

        WalletRestClient restClient = new WalletRestClient_(context);
        restClient.setRootUrl(base_wallet);
        restClient.setRestErrorHandler(mWalletRestHandlerBean);


        ArrayList<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
        interceptors.add(WalletRestInterceptor_.getInstance_(context));
        restClient.getRestTemplate().setInterceptors(interceptors);
        restClient.getRestTemplate().setRequestFactory(factory);
        return restClient;
    }

    /**
     * Reads the token from the stored configuration. Any exception is logged and gives null, and
     * callers pass that null on as the token without checking it.
     */
    private String getSsoToken() {
        String ssoToken = null;
        try {
            ssoToken = mRyConfigBean.getConfiguration().getString("user_ssotoken");
        } catch (Exception ex) {
            FxLog.e(ex.getMessage());
        }
        return ssoToken;
    }

    /**
     * Starts two background tasks that do not wait for each other, so account detail and balance
     * may finish in either order.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refresh() {

        refreshAccountDetailBackground();
        refreshBalanceBackground();
    }

    /**
     * Calls accountCreate first and loads the detail and card lists only if it passed checkResult.
     * Any exception is logged and stops the remaining steps without reaching the caller.
     */
    @Background
    void refreshAccountDetailBackground() {
        try {
            mAccountCreateSuccess = accountCreate();
            if (mAccountCreateSuccess) {
                refreshAccountDetail();
                prepareCards();
            }
        } catch (Exception ex) {
            FxLog.e(ex.getMessage());
        }
    }

    /**
     * Fetches the balance with error display off; exceptions are only logged.
     */
    @Background
    void refreshBalanceBackground() {
        try {
            queryBalance(false);
        } catch (Exception ex) {
            FxLog.e(ex.getMessage());
        }
    }

    /**
     * Runs three requests in turn on the caller's thread: card lists "1" and "2", then the bank
     * table. An exception in one skips the rest, and the exception is logged rather than thrown.
     */
    public void prepareCards() {
        try {
            if (mAccountCreateSuccess) {
                queryCards("1", false);
                queryCards("2", false);
                queryBanks(false);
            }
        } catch (Exception ex) {
            FxLog.e(ex.getMessage());
        }
    }

    /**
     * Sends an empty form with error display off; the boolean it returns is what
     * refreshAccountDetailBackground stores in mAccountCreateSuccess.
     */
    public boolean accountCreate() {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        BaseResult<CreateInfo> result = getRestClient().accountCreate(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, false);

    }

    /**
     * Quiet variant used by refreshes and by getCheckPasswordType; no error is shown on failure.
     */
    public AccountDetailInfo refreshAccountDetail() {
        return refreshAccountDetail(false);
    }

    /**
     * A null result leaves the cached detail unchanged and returns null; any non-null result
     * replaces the cache with its content, even content of a failed call.
     */
    public AccountDetailInfo refreshAccountDetail(boolean showError) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        BaseResult<AccountDetailInfo> result = getRestClient().accountDetail(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, showError);
        if (result != null) {
            mAccountDetailInfo = result.getContent();
            FxLog.d(result.toString());
            return mAccountDetailInfo;
        }
        return null;
    }

    // Pay passwords are sent as md5(md5(pwd + salt) + payKey) using this result
    private BaseResult<PayPwdSaltInfo> getPayPwdSalt() {
        // Errors from the salt call are always shown; each caller then checks the result again and
        // stops before its own request if it failed.
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        BaseResult<PayPwdSaltInfo> result = getRestClient().payPwdSalt(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, true);
        return result;
    }

    public BalanceInfo queryBalance() {
        return queryBalance(true);
    }

    /**
     * Same caching rule as refreshAccountDetail: any non-null result replaces mBalanceInfo with
     * its content, and a null result keeps the old value.
     */
    public BalanceInfo queryBalance(boolean showError) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        BaseResult<BalanceInfo> result = getRestClient().balance(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, showError);
        if (result != null) {
            mBalanceInfo = result.getContent();
            return mBalanceInfo;
        }
        return null;
    }

    /**
     * First step of resetting the pay password with identity and mobile number. The form is kept
     * for preResetPayPwdAgain, and resetPayPwd then sends the verify code and the new password.
     */
    public boolean preResetPayPwd(String identityNo, String mobileNo) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("identityNo", identityNo);
        params.add("mobileNo", mobileNo);
        mTempMultiValueMap = params;
        BaseResult<PreResetPayPwdInfo> result = getRestClient().preResetPayPwd(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Resends whatever form the last pre… call stored, so preResetPayPwd must come first with no
     * other pre… call in between; release sets the form to null.
     */
    public boolean preResetPayPwdAgain() {
        BaseResult<PreResetPayPwdInfo> result = getRestClient().preResetPayPwd(getSsoToken(), mTempMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * The new pay password goes as given here; this flow has no salt step.
     */
    public boolean resetPayPwd(String verifyCode, String newPayPwd) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("verifyCode", verifyCode);
        params.add("newPayPwd", newPayPwd);
        BaseResult<String> result = getRestClient().resetPayPwd(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Sends the new pay password as given and keeps the form for preInitPayPwdAgain; initPayPwd
     * then confirms with the verify code alone.
     */
    public boolean preInitPayPwd(String payPwd) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("payPwd", payPwd);
        mTempMultiValueMap = params;
        BaseResult<PreInitPayPwdInfo> result = getRestClient().preInitPayPwd(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Resends the stored form, so preInitPayPwd must be the most recent pre… call.
     */
    public boolean preInitPayPwdAgain() {
        BaseResult<PreInitPayPwdInfo> result = getRestClient().preInitPayPwd(getSsoToken(), mTempMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    public void queryBanks() {
        queryBanks(true);
    }

    /**
     * When content comes back, its card list replaces mSupportCards and each non-null card is put
     * into mSupportCardMap by swift code. A later card with the same code overwrites the earlier
     * one, and cards from older calls stay in the map.
     */
    public void queryBanks(boolean showError) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        BaseResult<SupportBankInfo> result = getRestClient().queryBanks(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, showError);
        if (result != null) {
            FxLog.d(result.toString());
        }
        if (result != null) {
            SupportBankInfo bankInfo = result.getContent();
            if (bankInfo != null) {
                mSupportCards = bankInfo.getCards();
                if (mSupportCards != null && !mSupportCards.isEmpty()) {
                    for (SupportBankInfo.Cards card : mSupportCards) {
                        if (card != null) {
                            mSupportCardMap.put(card.getSwiftCode(), card);
                        }
                    }
                }
            }
        }
    }

    /**
     * cvv and expireDate are optional: an empty or null value leaves the field out of the form
     * instead of sending it blank. The form is kept for preAuthAgain, and auth then sends the
     * verify code.
     */
    public boolean preAuth(String realName, String identityNo,
                           String bankCard, String productId,
                           String mobileNo, String cvv, String expireDate) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("realName", realName);
        params.add("identityNo", identityNo);
        params.add("bankCard", bankCard);
        params.add("productId", productId);
        params.add("mobileNo", mobileNo);

        if (!TextUtils.isEmpty(cvv)) {
		    params.add("cvv", cvv);
        }
        if (!TextUtils.isEmpty(expireDate)) {
		    params.add("expireDate", expireDate);
        }
        mTempMultiValueMap = params;
        BaseResult<PreAuthInfo> result = getRestClient().preAuth(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Resends the stored form, so preAuth must be the most recent pre… call.
     */
    public boolean preAuthAgain() {
        BaseResult<PreAuthInfo> result = getRestClient().preAuth(getSsoToken(), mTempMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Completes the preAuth step with the verify code; success is whatever checkResult decides.
     */
    public boolean auth(String verifyCode) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("verifyCode", verifyCode);
        BaseResult<AuthInfo> result = getRestClient().auth(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Completes preInitPayPwd; the password itself was sent in the first step, so only the code
     * goes here.
     */
    public boolean initPayPwd(String verifyCode) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("verifyCode", verifyCode);
        BaseResult<String> result = getRestClient().initPayPwd(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Looks up details for a card number. Content is returned even when checkResult fails; null
     * comes back only when no result object arrives.
     */
    public CardBinInfo getCardBinInfo(String cardNo) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("bankCard", cardNo);
        BaseResult<CardBinInfo> result = getRestClient().cardBin(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    public QueryCardsInfo queryCards(String businessType) {
        return queryCards(businessType, true);
    }

    /**
     * Only businessType "1" and "2" are cached and returned. Any other value still sends the
     * request and logs the result, but gives null; for example, queryCards("3") returns null
     * whatever the server sends.
     */
    public QueryCardsInfo queryCards(String businessType, boolean showError) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("businessType", businessType);
        BaseResult<QueryCardsInfo> result = getRestClient().queryCards(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, showError);
        if (result != null) {

            if (TextUtils.equals(businessType, "1")) {
                mQueryCardsInfo1 = result.getContent();
                return mQueryCardsInfo1;
            } else if (TextUtils.equals(businessType, "2")) {
                mQueryCardsInfo2 = result.getContent();
                return mQueryCardsInfo2;
            }
        }
        return null;
    }

    /**
     * The old password is salted and hashed, while the new one is sent as given. When the salt
     * content is null, oldPayPwd is left out of the form and the request is still sent.
     */
    public boolean modifyPayPwd(String oldPwd, String newPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        // A failed salt fetch returns false before the change request is sent.
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return false;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        if (saltResult.getContent() != null) {
            params.add("oldPayPwd", MD5Util.getMd5(
                    MD5Util.getMd5(oldPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        params.add("newPayPwd", newPwd);
        BaseResult<PreModifyPayPwdInfo> result = getRestClient().modifyPayPwd(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Sends amount and bindNo as given and payPwd hashed with the fresh salt. It returns null when
     * the salt step fails or no result comes back; otherwise it returns the content even if
     * checkResult failed.
     */
    public RechargeInfo recharge(String amount,
                                 String bindNo, String payPwd) {

        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        params.add("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            params.add("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<RechargeInfo> result = getRestClient().recharge(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * First half of the two-step recharge: replaces the shared cache form with one holding only
     * the amount.
     */
    public void rechargeCache(String amount) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        mCacheMultiValueMap = params;
    }

    /**
     * Needs rechargeCache just before it, because another Cache call or release changes the form
     * sent here. set, not add, is used, so a second call on the same cache replaces bindNo and
     * payPwd instead of sending two values of each.
     */
    public RechargeInfo rechargeNew(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        mCacheMultiValueMap.set("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            mCacheMultiValueMap.set("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<RechargeInfo> result = getRestClient().recharge(getSsoToken(), mCacheMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;

    }

    /**
     * Same shape as recharge, sent to the withdraw endpoint: amount and bindNo as given, payPwd
     * salted and hashed.
     */
    public WithdrawInfo withdraw(String amount,
                                 String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        params.add("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            params.add("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<WithdrawInfo> result = getRestClient().withdraw(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * First half of the two-step withdraw; replaces the shared cache form with the amount alone.
     */
    public void withdrawCache(String amount) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        mCacheMultiValueMap = params;
    }

    /**
     * Completes the form stored by withdrawCache with set, so repeated calls overwrite bindNo and
     * payPwd; it needs withdrawCache to have run last.
     */
    public WithdrawInfo withdrawNew(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        mCacheMultiValueMap.set("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            mCacheMultiValueMap.set("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<WithdrawInfo> result = getRestClient().withdraw(getSsoToken(), mCacheMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * userId is sent as payeeUserCode, and remark and msgMobile are added as given. Content is
     * returned even when checkResult fails; null comes back when the salt step fails or no result
     * arrives.
     */
    public TransferInfo transfer(String amount, String payType,
                                 String bindNo, String payPwd,
                                 String userId, String remark,
                                 String msgMobile) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        params.add("payType", payType);
        params.add("bindNo", bindNo);
        params.add("remark", remark);
        params.add("msgMobile", msgMobile);
        if (saltResult.getContent() != null) {
            params.add("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        params.add("payeeUserCode", userId);
        BaseResult<TransferInfo> result = getRestClient().transfer(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * Stores every transfer field except the card and password; mobile is sent as msgMobile and
     * userId as payeeUserCode.
     */
    public void transferCache(String amount, String payType, String userId, String remark, String mobile) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("amount", amount);
        params.add("payType", payType);
        params.add("payeeUserCode", userId);
        params.add("remark", remark);
        params.add("msgMobile", mobile);
        mCacheMultiValueMap = params;
    }

    /**
     * Adds bindNo and the hashed password to the form from transferCache with set, then sends the
     * same transfer request as transfer.
     */
    public TransferInfo transferNew(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        mCacheMultiValueMap.set("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            mCacheMultiValueMap.set("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }

        BaseResult<TransferInfo> result = getRestClient().transfer(getSsoToken(), mCacheMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * Looks up a contact by login name and returns its content whether or not checkResult passed.
     */
    public QueryContactInfo queryContact(String loginName) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("loginName", loginName);
        BaseResult<QueryContactInfo> result = getRestClient().queryContact(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * Both values are sent as given; the content is returned even when checkResult reports a
     * failure.
     */
    public MobileInfo queryMobile(String mobileNo, String amounts) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("mobileNo", mobileNo);
        params.add("amounts", amounts);
        BaseResult<MobileInfo> result = getRestClient().queryMobile(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * amount and realAmount are both sent as given, with no password step.
     */
    public TradeNoInfo rechargeMobile(String mobileNo, String amount,
                                      String realAmount) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("mobileNo", mobileNo);
        params.add("amount", amount);
        params.add("realAmount", realAmount);
        BaseResult<TradeNoInfo> result = getRestClient().rechargeMobile(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * Signs the request itself. The sign string lists the fields in alphabetical key order; its
     * md5 is joined with ECARD_KEY and hashed again. For example, amount "10", uid "u1", card "c1"
     * and seqNo "123" sign "amount=10&mxUserName=u1&personId=c1&seqNo=123".
     */
    public TradeNoInfo rechargeEcard(String cardNo, String amount) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        // seqNo is the current time in milliseconds and goes into both the sign string and the
        // form; the two must match, and two calls in the same millisecond get the same value.
        String seqNo = String.valueOf(System.currentTimeMillis());
        String sign = String.format("amount=%s&mxUserName=%s&personId=%s&seqNo=%s",
                amount, application.getUid(), cardNo, seqNo);
        params.add("amount", amount);
        params.add("mxUserName", application.getUid());
        params.add("personId", cardNo);
        params.add("seqNo", seqNo);
        params.add("sign", MD5Util.getMd5(MD5Util.getMd5(sign) + ECARD_KEY));
        BaseResult<TradeNoInfo> result = getRestClient().rechargeEcard(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * pageNo and pageSize are sent as given; getPaymentRecords works them out from an offset.
     */
    public BalanceFlow balanceFlow(String pageNo, String pageSize) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("pageNo", pageNo);
        params.add("pageSize", pageSize);
        BaseResult<BalanceFlow> result = getRestClient().balanceFlow(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * tradeNo names the trade to pay; payType, bindNo and the hashed password are added before it
     * in the form.
     */
    public B2CInfo b2cPay(String payType,
                          String bindNo, String payPwd, String tradeNo) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("payType", payType);
        params.add("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            params.add("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        params.add("tradeNo", tradeNo);
        BaseResult<B2CInfo> result = getRestClient().b2c(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * First half of the two-step b2c payment; stores payType and tradeNo in the shared cache form.
     */
    public void b2cPayCache(String payType, String tradeNo) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("payType", payType);
        params.add("tradeNo", tradeNo);
        mCacheMultiValueMap = params;
    }

    /**
     * Completes the form from b2cPayCache with bindNo and the hashed password, then sends it to
     * the b2c endpoint.
     */
    public B2CInfo b2cPayNew(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        mCacheMultiValueMap.set("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            mCacheMultiValueMap.set("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }

        BaseResult<B2CInfo> result = getRestClient().b2c(getSsoToken(), mCacheMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result.getContent();
        }
        return null;
    }

    /**
     * tradeType is sent as a decimal string. Only tradeType 1 adds payType and bindNo; for
     * example, tradeType 2 sends just tradeNo, "2" and the hashed password. The whole result is
     * returned rather than its content, and null only when the salt step fails or no result
     * arrives.
     */
    public BaseResult commonTrade(String payPwd, String tradeNo,
                                  int tradeType, String payType,
                                  String bindNo) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("tradeNo", tradeNo);
        params.add("tradeType", String.valueOf(tradeType));
        if (tradeType == 1) {
            params.add("payType", payType);
            params.add("bindNo", bindNo);
        }
        if (saltResult.getContent() != null) {
            params.add("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<String> result = getRestClient().commonTrade(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Unlike commonTrade, payType is stored for every tradeType, and commonTradeNew always adds
     * bindNo.
     */
    public void commonTradeCache(String tradNo, int tradeType, String payType) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("tradeNo", tradNo);
        params.add("tradeType", String.valueOf(tradeType));
        params.add("payType", payType);
        mCacheMultiValueMap = params;
    }

    /**
     * Completes the form from commonTradeCache. bindNo is set for every trade type, which differs
     * from commonTrade's tradeType 1 rule.
     */
    public BaseResult commonTradeNew(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        mCacheMultiValueMap.set("bindNo", bindNo);
        if (saltResult.getContent() != null) {
            mCacheMultiValueMap.set("payPwd", MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }
        BaseResult<String> result = getRestClient().commonTrade(getSsoToken(), mCacheMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Unlike preAuth, cvv and expireDate are always added, even when empty. The form is kept for
     * preCreateCardAgain.
     */
    public boolean preCreateCard(String bankCard, String productId,
                                 String mobileNo, String cvv, String expireDate) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("bankCard", bankCard);
        params.add("productId", productId);
        params.add("mobileNo", mobileNo);
        params.add("cvv", cvv);
        params.add("expireDate", expireDate);
        mTempMultiValueMap = params;
        BaseResult<PreCreateCardInfo> result = getRestClient().preCreateCard(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Resends the stored form, so preCreateCard must be the most recent pre… call.
     */
    public boolean preCreateCardAgain() {
        BaseResult<PreCreateCardInfo> result = getRestClient().preCreateCard(getSsoToken(), mTempMultiValueMap);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * The result is logged and its content returned only when a result object came back.
     */
    public CreateCardInfo createCard(String verifyCode) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("verifyCode", verifyCode);
        BaseResult<CreateCardInfo> result = getRestClient().createCard(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            FxLog.d(result.toString());
            return result.getContent();
        }
        return null;
    }

    /**
     * Unlike the other salted calls, the hashed password is built without a null check on the salt
     * content.
     */
    public boolean deleteCard(String bindNo, String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return false;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("bindNo", bindNo);
        params.add("payPwd", MD5Util.getMd5(
                MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
        );
        BaseResult<String> result = getRestClient().deleteCard(getSsoToken(), params);
        if (result != null) {
            FxLog.d(result.toString());
        }
        return mWalletRestHandlerBean.checkResult(result, true);
    }

    /**
     * Uses the same signing scheme as rechargeEcard without the amount field; for example, uid
     * "u1", person "p1" and seqNo "123" sign "mxUserName=u1&personId=p1&seqNo=123".
     */
    public EcardBalanceInfo queryEcardBalance(String personId) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        String username = application.getUid();
        String seqNo = String.valueOf(System.currentTimeMillis());
        String sign = String.format("mxUserName=%s&personId=%s&seqNo=%s",
                username, personId, seqNo);
        params.add("mxUserName", username);
        params.add("personId", personId);
        params.add("seqNo", seqNo);
        params.add("sign", MD5Util.getMd5(MD5Util.getMd5(sign) + ECARD_KEY));
        BaseResult<EcardBalanceInfo> result = getRestClient().ecardBalance(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            FxLog.d(result.toString());
            return result.getContent();
        }
        return null;
    }

    /**
     * Keeps a reference to the caller's request, not a copy; generateRedEnvelope later sets
     * payType, bindNo and payPwd on that same object.
     */
    public void generateRedEnvelopeCache(GenerateRedEnvelopeRequest request) {
        mGenerateRedEnvelopeRequest = request;
    }

    /**
     * Needs generateRedEnvelopeCache first; release sets the stored request to null.
     */
    public LMRedEnvelopeInfo generateRedEnvelopeNew(
            String payType,
            String bindNo,
            String payPwd) {

        return generateRedEnvelope(
                payType,
                bindNo,
                payPwd,
                mGenerateRedEnvelopeRequest
        );
    }

    /**
     * The request is sent through LMBean rather than the wallet client. A null reply is passed to
     * checkResult as null so the wallet handler reports it; when the salt content is null, payPwd
     * is left unset on the request.
     */
    public LMRedEnvelopeInfo generateRedEnvelope(
            String payType,
            String bindNo,
            String payPwd,
            GenerateRedEnvelopeRequest request) {

        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }

        request.setPayType(payType);
        request.setBindNo(bindNo);
        if (saltResult.getContent() != null) {
            request.setPayPwd(MD5Util.getMd5(
                    MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
            );
        }

        LMRedEnvelopeInfo result = mLMBean.generateRedEnvelope(request);
        if (result != null) {
            return result;
        } else {
            mWalletRestHandlerBean.checkResult(null);
        }
        return null;
    }

    /**
     * tradeStatus and tradeType are fixed at "0" for every page; only paging comes from the
     * caller.
     */
    public OrderInfo getOrderList(String pageNo, String pageSize) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("pageNo", pageNo);
        params.add("pageSize", pageSize);
        params.add("tradeStatus", "0");
        params.add("tradeType", "0");
        BaseResult<OrderInfo> result = getRestClient().orderList(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            FxLog.d(result.toString());
            return result.getContent();
        }
        return null;
    }

    /**
     * tradeType is sent as given, and content is returned whenever a result object arrives.
     */
    public OrderDetailInfo getOrderDetail(String tradeNo, String tradeType) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("tradeNo", tradeNo);
        params.add("tradeType", tradeType);
        BaseResult<OrderDetailInfo> result = getRestClient().orderDetail(getSsoToken(), params);
        mWalletRestHandlerBean.checkResult(result, true);
        if (result != null) {
            FxLog.d(result.toString());
            return result.getContent();
        }
        return null;
    }

    /**
     * Only the CONNECT pack type reacts here: a successful login starts refresh, and other states
     * and pack types do nothing.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (application.getPackType()) {
            case CONNECT:
                switch (event.getState()) {
                    case Success:
                        refresh();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * A successful logout under the CONNECT pack type clears the per-user caches through release.
     */
    public void onEventMainThread(MdEvent.LogoutEvent event) {
        switch (application.getPackType()) {
            case CONNECT:
                switch (event.getState()) {
                    case Success:
                        release();
                        break;
                    default:
                        break;
                }
        }
    }

    public AccountDetailInfo getAccountDetailInfo() {
        return mAccountDetailInfo;
    }

    public BalanceInfo getBalanceInfo() {
        return mBalanceInfo;
    }

    /**
     * Replaces the cached balance without a request; the next queryBalance that gets a result
     * overwrites it.
     */
    public void setBalanceInfo(BalanceInfo balanceInfo) {
        mBalanceInfo = balanceInfo;
    }


    /**
     * Callback held here for other code to set and read; this class only stores it.
     */
    private PluginCallback mPluginCallback;

    public PluginCallback getPluginCallback() {
        return mPluginCallback;
    }

    public void setPluginCallback(PluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * Clears the cached account, balance, card lists, both shared forms, the red envelope request
     * and the password state. mAccountCreateSuccess, mSupportCardMap and mSupportCards keep their
     * values.
     */
    public void release() {
        mAccountDetailInfo = null;
        mTempMultiValueMap = null;
        mCacheMultiValueMap = null;
        mBalanceInfo = null;
        mQueryCardsInfo1 = null;
        mQueryCardsInfo2 = null;
        mGenerateRedEnvelopeRequest = null;
        mCheckPasswordType = null;
    }

    public QueryCardsInfo getQueryCardsInfo1() {
        return mQueryCardsInfo1;
    }

    public QueryCardsInfo getQueryCardsInfo2() {
        return mQueryCardsInfo2;
    }

    /**
     * Gives null when the swift code is unknown or queryBanks has not filled the map.
     */
    public SupportBankInfo.Cards getSupportBank(String swiftCode) {
        return mSupportCardMap.get(swiftCode);
    }

    /**
     * The map is created in afterInject, so the null check matters only before injection.
     */
    public boolean isSupportBankDataEmpty() {
        return mSupportCardMap == null || mSupportCardMap.isEmpty();
    }

    public ArrayList<SupportBankInfo.Cards> getSupportCards() {
        return mSupportCards;
    }

    /**
     * Cached answer of getCheckPasswordType; only SET is kept without asking the server again.
     */
    private CheckPasswordType mCheckPasswordType;

    /**
     * Posts to a path of the wallet server that WalletRestClient has no method for, through the
     * same RestTemplate (a MultiValueMap goes as a form, any other body as JSON). Errors go to the
     * wallet error handler and give null.
     */
    private <T> T postToWallet(String path, Object body, Class<T> type) {
        try {
            // The token fills the {ssoToken} URI variable, so RestTemplate encodes it instead of
            // pasting it in raw. For example, path "/payment/setting.json" posts to base_wallet +
            // "/payment/setting.json?ssoToken=" followed by the token.
            return getRestClient().getRestTemplate().postForObject(
                    base_wallet + path + "?ssoToken={ssoToken}", body, type, getSsoToken());
        } catch (RestClientException e) {
            // Only RestClientException is caught here; other runtime exceptions reach the caller.
            mWalletRestHandlerBean.onRestClientExceptionThrown(e);
            return null;
        }
    }

    /**
     * SET once known to be set; otherwise asks the account detail: SET, UNSET, or FAILED when the
     * detail cannot be had.
     */
    public CheckPasswordType getCheckPasswordType() {
        // While the state is not SET, every call makes an account detail request on the calling
        // thread, which also replaces mAccountDetailInfo.
        if (mCheckPasswordType != CheckPasswordType.SET) {
            AccountDetailInfo detailInfo = refreshAccountDetail();
            if (detailInfo == null) {
                mCheckPasswordType = CheckPasswordType.FAILED;
            } else {
                // hasPayPwd decides SET or UNSET; FAILED and UNSET are asked again on the next
                // call.
                mCheckPasswordType = detailInfo.hasPayPwd() ? CheckPasswordType.SET : CheckPasswordType.UNSET;
            }
        }
        return mCheckPasswordType;
    }

    public void setCheckPasswordType(CheckPasswordType checkPasswordType) {
        mCheckPasswordType = checkPasswordType;
    }

    /**
     * Returns the general BaseResult type, not the wallet one, because the post goes through
     * postToWallet. It returns null when the salt step or the post fails.
     */
    public com.branoro.rest.result.BaseResult verifyPaymentPassword(String payPwd) {
        BaseResult<PayPwdSaltInfo> saltResult = getPayPwdSalt();
        if (!mWalletRestHandlerBean.checkResult(saltResult)) {
            return null;
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("payPwd", MD5Util.getMd5(
                MD5Util.getMd5(payPwd + saltResult.getContent().getSalt()) + saltResult.getContent().getPayKey())
        );
        return postToWallet("/security/verifyPayPwd.json", params, com.branoro.rest.result.BaseResult.class);
    }

    /**
     * reset "1" with a set pay password changes it (oldPwd is the pay password); otherwise (no pay
     * password yet, or forgotten) oldPwd is the login password and the new pay password replaces
     * whatever was set.
     */
    public boolean updatePaymentPassword(String oldPwd, String newPwd, String reset) {
        // Reads mCheckPasswordType as it stands and does not call getCheckPasswordType. While it
        // is null, for example after release, the login-password branch runs even for reset "1".
        // With SET and reset "0", it also goes to setPayPwdByLogin.
        if (mCheckPasswordType == CheckPasswordType.SET && TextUtils.equals(reset, "1")) {
            return modifyPayPwd(oldPwd, newPwd);
        }
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        // The login password and the new pay password go as given, without the salt step.
        params.add("loginPwd", oldPwd);
        params.add("newPayPwd", newPwd);
        com.branoro.rest.result.BaseResult result = postToWallet("/security/setPayPwdByLogin.json", params,
                com.branoro.rest.result.BaseResult.class);
        // Gives false both when the post fails and when the server's result flag is false.
        return result != null && result.isResult();
    }

    /**
     * Change records from the balance flow, count rows from offset. Amounts are yuan, spending
     * negative. The wallet keeps one currency (CNY); the flag has no counterpart in the flow.
     */
    public List<PaymentRecordResult.content> getPaymentRecords(CurrencyType currencyType, boolean flag,
                                                               int offset, int count) {
        List<PaymentRecordResult.content> records = new ArrayList<>();
        // Converts the offset to a 1-based page: offset 0 and count 20 give page 1, and offset 40
        // gives page 3. An offset that is not a multiple of count rounds down, so offset 30 also
        // gives page 2, rows 20–39. A count of 0 throws ArithmeticException.
        BalanceFlow balanceFlow = balanceFlow(String.valueOf(offset / count + 1), String.valueOf(count));
        if (balanceFlow == null || balanceFlow.getTrades() == null) {
            return records;
        }
        // A new formatter is made on each call because SimpleDateFormat holds parse state; it uses
        // the device's default time zone.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        for (BalanceFlowInfo info : balanceFlow.getTrades()) {
            // tranAmount is in hundredths of a yuan, so "1250" becomes 12.5. A value that is not a
            // number throws NumberFormatException, which is not caught here.
            double yuan = Double.parseDouble(info.getTranAmount()) / 100;
            // A createTime that fails to parse is logged and left at 0, so the record is still
            // added.
            long time = 0;
            try {
                time = format.parse(info.getCreateTime()).getTime();
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
            // Shows the counterpart when it is known, and otherwise the trade type.
            String tradeInfo = TextUtils.isEmpty(info.getOppositeSide()) ? info.getTradeType() : info.getOppositeSide();
            // isEx marks spending, so the amount is negated: 12.5 becomes -12.5.
            records.add(new PaymentRecordResult.content(info.isEx() ? -yuan : yuan, tradeInfo,
                    info.getTradeType(), time, info.getTradeNo()));
        }
        return records;
    }

    public PaymentSettingResult getPaymentSettingResult() {
        // An empty form is sent, so the only input is the token in the URL; null comes back on
        // REST errors.
        return postToWallet("/payment/setting.json", new LinkedMultiValueMap<String, Object>(),
                PaymentSettingResult.class);
    }

    public boolean setPaymentSetting(PayLimitRequest request) {
        // Gives true only when the post succeeded and the server's result flag is set.
        com.branoro.rest.result.BaseResult result = postToWallet("/payment/updateSetting.json", request,
                com.branoro.rest.result.BaseResult.class);
        return result != null && result.isResult();
    }

    /**
     * 创建第三方充值订单
     */
    public SumitOrderResult sumitOrder(SumitOrderInfo sumitOrderInfo) {
        // The order object is posted as the body, and the reply is returned unchecked or null on
        // REST errors.
        return postToWallet("/order/submit.json", sumitOrderInfo, SumitOrderResult.class);
    }

    /**
     * Reports one of two outcomes, a trade number on success or a message on failure; this class
     * only stores the instance.
     */
    public interface PluginCallback {
        void onSuccess(String tradeNo);

        void onFailed(String message);
    }
}

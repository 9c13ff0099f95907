/*
 * Wraps the wallet back end's signed form services and its ESB and SOAP endpoints in one app-wide
 * instance. Most wallet calls start with createFixedParameter, which fills a sorted map with the
 * service name and fixed header fields. createMultiValueMap then turns that map into a form and
 * asks the ESB for a signature before the rest client posts it. Most results go to the rest
 * handler bean for error checks, and user, card, bank-list and guide-account results are cached in
 * fields until a successful logout event clears them. The guide account cached by
 * getMktEmployeeCode supplies out_user_id to every signed request, so it should be fetched first.
 * Withdrawals skip signing and send one JSON payload under arg0, either as a form or inside a SOAP
 * envelope.
 */
package com.veldevia.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.bean.BaseBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.MD5Util;
import com.branoro.tool.http.HttpUtil;
import com.branoro.wallet.bean.WalletRestHandlerBean;
import com.veldevia.model.BaseWalletInfo;
import com.veldevia.model.GuideAccountInfo;
import com.veldevia.model.PaySaltInfo;
import com.veldevia.model.WalletBindInfo;
import com.veldevia.model.WalletCardInfo;
import com.veldevia.model.WalletDrawCashInfo;
import com.veldevia.model.WalletResetCodeInfo;
import com.veldevia.model.WalletSupportInfo;
import com.veldevia.model.WalletUserInfo;
import com.veldevia.model.WalletVerifyInfo;
import com.veldevia.model.WithdrawResultInfo;
import com.veldevia.rest.OutWalletRestClient;
import com.veldevia.rest.OutWalletRestClient_;
import com.veldevia.tools.OutUtil;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.rest.RestErrorHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 出站钱包接口处理类
 */
@EBean(scope = EBean.Scope.Singleton)
public class OutWalletBean extends BaseBean {

    /**
     * Serves two roles: it is the error handler of the signed wallet client built by
     * getRestClient, and its checkOutResult inspects the results that client returns.
     */
    @Bean
    WalletRestHandlerBean mWalletRestHandlerBean;
    @App
    ConnectApplication application;
    /**
     * Root URL for the signed wallet services; it is filled from a string resource during
     * injection.
     */
    @StringRes
    String base_out_wallet_url;
    /**
     * Root URL for the ESB client, which handles signature requests, guide account lookup and
     * form-based withdrawals.
     */
    @StringRes
    String base_out_esb;
    @Bean
    RyConfigBean configBean;
    /**
     * Overwritten by each queryUser call, even when the result fails its check, and cleared on a
     * successful logout.
     */
    private WalletUserInfo userInfo;
    /**
     * Overwritten by each queryCard call and cleared on logout.
     */
    private WalletCardInfo cardInfo;
    /**
     * Last bank list fetched for card type "1"; supportInfo2 holds type "2". Other card types are
     * never cached.
     */
    private WalletSupportInfo supportInfo1;
    private WalletSupportInfo supportInfo2;
    /**
     * Set by getMktEmployeeCode, including to null. getWalletUserId reads its first employee to
     * fill out_user_id in every signed request.
     */
    private GuideAccountInfo guideAccountInfo;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        // Registering with EventBus lets onEventMainThread receive LogoutEvent and clear the
        // caches. Without this call the cached wallet data would outlive the session.
        EventBus.getDefault().register(this);
    }


    /**
     * 获取客户端,统一处理超时，异常处理等设置
     */
    private OutWalletRestClient getClient(String url, RestErrorHandler handler) {
        // A new request factory and client are built on every call. They share a 30-second read
        // timeout and the HTTPS client from HttpUtil, so no client state carries over between
        // requests.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setReadTimeout(30 * 1000);
        httpRequestFactory.setHttpClient(com.branoro.tool.http.HttpUtil.getHttpsClient());

        OutWalletRestClient client = new OutWalletRestClient_(context);
        client.setRootUrl(url);
        // Only the signed wallet client passes a handler. The ESB and SOAP clients keep the rest
        // client's default error handling.
        if (handler != null) {
            client.setRestErrorHandler(handler);
        }
        client.getRestTemplate().setRequestFactory(httpRequestFactory);
        return client;
    }

    /**
     * 获取出站钱包rest请求Client
     */
    private OutWalletRestClient getRestClient() {
        return getClient(base_out_wallet_url, mWalletRestHandlerBean);
    }

    /**
     * 获取出站钱包ESB请求Client
     */
    private OutWalletRestClient getEsbRestClient() {
        return getClient(base_out_esb, null);
    }

    /**
     * 获取出站钱包Soap请求Client
     */
    private OutWalletRestClient getSoapRestClient() {
        // Unlike the other two roots, this endpoint is a literal in code rather than a string
        // resource.
        return getClient("http://203.0.113.10:8080/mmp/ws/MmpService?wsdl", null);
    }


    /**
     * 获取钱包ID，取导购账户中第一个员工的ID，没有则返回空串
     */
    private String getWalletUserId() {
        // Stays empty until getMktEmployeeCode has cached an account whose employee list has at
        // least one entry. Only the first employee counts; with two employees, the second is
        // ignored.
        String code = "";
        if (guideAccountInfo != null && guideAccountInfo.getEmployeeList() != null
                && !guideAccountInfo.getEmployeeList().isEmpty()) {
            GuideAccountInfo.EmployeeListEntity employee = guideAccountInfo.getEmployeeList().get(0);
            if (employee != null) code = employee.getEmployeeId();
        }
        return code;
    }

    /**
     * 建立用户
     */
    public void createUser() {
        try {
            // Sends fixed field values and only logs the raw response. Any exception, including a
            // failed signature or a network error, is logged and swallowed, so the caller gets no
            // result or error back.
            TreeMap<String, String> remoteParams = createFixedParameter("create_guide_user");
            // 用户姓名
            remoteParams.put("real_name", "李明");
            //  证件类型
            remoteParams.put("cred_type", "1");
            //  证件号
            remoteParams.put("cred_code", "110101199001010000");
            //   手机号
            remoteParams.put("mobile_no", "13800000000");

            FxLog.d(getRestClient().userCreate(createMultiValueMap(remoteParams)));
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * 用户信息查询
     */
    public WalletUserInfo queryUser() {
        return queryUser(true);
    }

    /**
     * 用户信息查询
     *
     * @param errorNotify 是否提示错误
     */
    public WalletUserInfo queryUser(boolean errorNotify) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_user_query");

        // The cache is replaced before checkOutResult runs, so a failed or null response also
        // replaces the earlier user info.
        userInfo = getRestClient().userQuery(createMultiValueMap(remoteParams));
        if (userInfo != null) FxLog.d(userInfo.toString());
        mWalletRestHandlerBean.checkOutResult(userInfo, errorNotify);
        return userInfo;
    }


    /**
     * 初始化支付密码
     */
    public BaseWalletInfo initPayPwd(String pwd) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_init_pay_pwd");
        remoteParams.put("pay_pwd", pwd);

        // Unlike modifyPayPwd and verifyPayPwd, the password goes out as given, with no salt step.
        BaseWalletInfo info = getRestClient().initPayPwd(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }

    /**
     * 获取支付密码加密盐值
     */
    public PaySaltInfo payPwdSalt() {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_salt");

        // payPwdSalt is a full signed request of its own, and its result is checked and may raise
        // an error notice before the password call that needs it is sent.
        PaySaltInfo info = getRestClient().payPwdSalt(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }

    /**
     * 修改支付密码，需要先获取密码盐值
     *
     * @param newPayPwd 新密码
     * @param oldPayPwd 原密码
     */
    public BaseWalletInfo modifyPayPwd(String newPayPwd, String oldPayPwd) {
        // Two requests run in sequence here: first the salt, then the modify call. If the salt
        // call yields null, the method returns null without sending the modify call.
        PaySaltInfo paySaltInfo = payPwdSalt();
        if (paySaltInfo == null) return null;

        TreeMap<String, String> remoteParams = createFixedParameter("guide_modify_pay_pwd");
        //  原密码加密规则：MD5(MD5(原密码 + salt) + pay_key)
        String mdStr = MD5Util.getMd5(oldPayPwd + paySaltInfo.getSalt());
        remoteParams.put("orig_pay_pwd", MD5Util.getMd5(mdStr + paySaltInfo.getPay_key()));
        // Only the original password is hashed. The new password is sent as given, and pay_key
        // goes along with the hash.
        remoteParams.put("new_pay_pwd", newPayPwd);
        remoteParams.put("pay_key", paySaltInfo.getPay_key());

        BaseWalletInfo info = getRestClient().modifyPayPwd(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }


    /**
     * 密码校验
     *
     * @param pwd 支付密码
     */
    public WalletVerifyInfo verifyPayPwd(String pwd) {
        return verifyPayPwd(pwd, true);
    }

    /**
     * 密码校验
     *
     * @param pwd         支付密码
     * @param errorNotify 是否提示错误
     */
    public WalletVerifyInfo verifyPayPwd(String pwd, boolean errorNotify) {
        // A fresh salt is fetched for each verification, so every check costs two signed round
        // trips. A null salt result ends the method with null.
        PaySaltInfo paySaltInfo = payPwdSalt();
        if (paySaltInfo == null) return null;

        TreeMap<String, String> remoteParams = createFixedParameter("guide_verify_pay_pwd");
        //  密码加密规则：MD5(MD5(密码 + salt) + pay_key)
        String mdStr = MD5Util.getMd5(pwd + paySaltInfo.getSalt());
        remoteParams.put("pay_pwd", MD5Util.getMd5(mdStr + paySaltInfo.getPay_key()));
        // The same pay_key that was mixed into the hash is sent with it.
        remoteParams.put("pay_key", paySaltInfo.getPay_key());

        WalletVerifyInfo info = getRestClient().verifyPayPwd(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        // errorNotify is applied only to the verify result. The salt call above always runs
        // checkOutResult with its default notification.
        mWalletRestHandlerBean.checkOutResult(info, errorNotify);
        return info;
    }

    /**
     * 重置密码
     *
     * @return WalletResetCodeInfo 重置返回的验证码，跟重置sessionId
     */
    public WalletResetCodeInfo preResetPayPwd() {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_pre_reset_pay_pwd");
        // First step of a reset: the returned code and sessionId are what resetPayPwd expects as
        // its verify_code and sessionId.
        WalletResetCodeInfo info = getRestClient().preResetPayPwd(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }

    /**
     * 提交重置密码
     *
     * @param verify_code  验证码
     * @param sessionId    重置得到的id
     * @param new_pay_pwd  新密码
     * @return BaseWalletInfo 重置结果
     */
    public BaseWalletInfo resetPayPwd(String verify_code, String sessionId, String new_pay_pwd) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_reset_pay_pwd");
        remoteParams.put("verify_code", verify_code);
        remoteParams.put("sessionId", sessionId);
        remoteParams.put("new_pay_pwd", new_pay_pwd);

        // Both values from preResetPayPwd must be passed back unchanged, together with the new
        // password as given.
        BaseWalletInfo info = getRestClient().resetPayPwd(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }


    /**
     * 银行卡绑卡
     *
     * @return 绑卡结果
     */
    public WalletBindInfo bindCard(String bank_card_no) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_bind_card");
        //  银行卡卡号
        remoteParams.put("bank_card_no", bank_card_no);

        // The bank card number is sent as given, with no format check in this method.
        WalletBindInfo info = getRestClient().bindCard(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        mWalletRestHandlerBean.checkOutResult(info);
        return info;
    }

    /**
     * 删除银行卡
     *
     * @return 删除结果
     */
    public BaseWalletInfo deleteCard(String bind_no) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_delete_card");
        //  银行卡绑卡编号
        remoteParams.put("bind_no", bind_no);

        // Unlike the other card calls, this result is not passed to checkOutResult, so callers see
        // failures only through the returned object.
        BaseWalletInfo info = getRestClient().deleteCard(createMultiValueMap(remoteParams));
        if (info != null) FxLog.d(info.toString());
        return info;
    }

    /**
     * 钱包银行卡查询
     *
     * @return 银行卡信息
     */
    public WalletCardInfo queryCard() {
        return queryCard(true);
    }

    /**
     * 钱包银行卡查询
     *
     * @return 银行卡信息
     */
    public WalletCardInfo queryCard(boolean errorShow) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_query_card");

        // As with queryUser, the cache is replaced before the check, so a failed result also
        // replaces the earlier card info.
        cardInfo = getRestClient().queryCard(createMultiValueMap(remoteParams));
        if (cardInfo != null) FxLog.d(cardInfo.toString());
        mWalletRestHandlerBean.checkOutResult(cardInfo, errorShow);
        return cardInfo;
    }


    /**
     * 钱包银行卡支持列表查询
     *
     * @param card_type 银行卡类型
     * @return supportInfo 银行列表
     */
    public WalletSupportInfo queryBankList(String card_type) {
        return queryBankList(card_type, true);
    }

    /**
     * 钱包银行卡支持列表查询，类型"1"和"2"的结果会被缓存
     *
     * @param card_type   银行卡类型
     * @param errorNotify 是否提示错误
     * @return supportInfo 银行列表
     */
    public WalletSupportInfo queryBankList(String card_type, boolean errorNotify) {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_bank_list");

        //  银行卡类型
        remoteParams.put("card_type", card_type);

        // Every call goes to the server; the cached fields are written but never read here.
        WalletSupportInfo supportInfo = getRestClient().bankList(createMultiValueMap(remoteParams));
        if (supportInfo != null) FxLog.d(supportInfo.toString());
        mWalletRestHandlerBean.checkOutResult(supportInfo, errorNotify);
        // Caching is chosen after the check. For example, card_type "1" replaces supportInfo1 even
        // with a null result, while "3" returns its list and leaves both caches untouched.
        if (TextUtils.equals("1", card_type)) {
            this.supportInfo1 = supportInfo;
        } else if (TextUtils.equals("2", card_type)) {
            this.supportInfo2 = supportInfo;
        }
        return supportInfo;
    }


    /**
     * 钱包用户账户查询
     */
    public String userAccQuery() {
        TreeMap<String, String> remoteParams = createFixedParameter("guide_user_acc_query");

        // Returns the raw response string with no parsing, no caching and no checkOutResult.
        String fullCardInfo = getRestClient().userAccQuery(createMultiValueMap(remoteParams));
        if (fullCardInfo != null) FxLog.d(fullCardInfo);
        return fullCardInfo;
    }

    /**
     * 出站查询导购账户信息，obj转实体类
     *
     * @throws JSONException
     */
    public GuideAccountInfo getMktEmployeeCode() throws JSONException {
        // The same uid is sent as both userId and token.
        String uid = application.getUid();
        JSONObject objParams = new JSONObject();
        objParams.put("userId", uid);
        objParams.put("token", uid);
        objParams.put("sysId", "mmp");
        MultiValueMap<String, String> remoteParams = new LinkedMultiValueMap<>();
        // The whole JSON object travels as the text of a single arg0 form field. It skips
        // createFixedParameter and the signature step, so it works before any guide account is
        // cached.
        remoteParams.add("arg0", objParams.toString());

        GuideAccountInfo guideAccountInfo = getEsbRestClient().getPayEmployeeNo(remoteParams);
        if (guideAccountInfo != null) FxLog.d(guideAccountInfo.toString());
        // The field is assigned even when the response is null, which clears the employee that
        // getWalletUserId reads and empties out_user_id in later signed requests.
        this.guideAccountInfo = guideAccountInfo;
        return guideAccountInfo;
    }

    /**
     * 出站查询导购账户信息（Soap），返回原始响应
     *
     * @throws JSONException
     */
    public String getMktEmployeeCodeSoap() throws JSONException {
        String uid = application.getUid();
        JSONObject objParams = new JSONObject();
        objParams.put("userId ", uid);
        objParams.put("token ", uid);
        objParams.put("sysId", "mmp");
        String objstr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:impl=\"http://" +
                "impl.webservice.common.mmp.branoro.com/\">\n" +
                "   <soapenv:Header>\n" +
                "      <impl:requestHeader>\n" +
                "         <userid>?</userid>\n" +
                "         <password>?</password>\n" +
                "      </impl:requestHeader>\n" +
                "   </soapenv:Header>\n" +
                "   <soapenv:Body>\n" +
                "      <impl:getMktAccountWithdrawals><arg0>%s</arg0></impl:getMktAccountWithdrawals>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        // The %s in the envelope is replaced by the JSON text as it stands, so the JSON ends up
        // inside the arg0 element.
        String remoteSoap = String.format(objstr, objParams.toString());
        if (remoteSoap != null) FxLog.d(remoteSoap);


        // Returns the raw SOAP response. Unlike getMktEmployeeCode, it neither parses nor caches
        // the guide account.
        String info = getSoapRestClient().getMktEmployeeCodeSoap(remoteSoap);
        if (info != null) FxLog.d(info);
        return info;
    }


    /**
     * 提现数据
     *
     * @throws JSONException
     */
    public WithdrawResultInfo withdraw(String cardTail, String bindNo, String payAmount, String ppToken, String tokenKey) throws JSONException {
        // Sends one withdrawal as an unsigned ESB form, with the JSON payload in arg0. Amount and
        // card values are passed through as strings without checks.
        String uid = application.getUid();
        JSONObject objParams = new JSONObject();
        // 用户ID
        objParams.put("userId ", uid);
        // 银行卡尾数
        objParams.put("bankCardNo", cardTail);
        // 提现金额
        objParams.put("payAmount", payAmount);
        // 人民币编码：156
        objParams.put("currency", "156");
        objParams.put("ppToken", ppToken);
        objParams.put("sysId", "mmp");
        // 银行卡bindno
        objParams.put("bindno", bindNo);
        // 用户ID
        objParams.put("token", uid);
        objParams.put("tokenKey", tokenKey);
        MultiValueMap<String, String> remoteParams = new LinkedMultiValueMap<>();
        remoteParams.add("arg0", objParams.toString());

        // 获取出站提现结果
        WithdrawResultInfo info = getEsbRestClient().getMktAccountWithdrawals(remoteParams);
        if (info != null) FxLog.d(info.toString());
        // No checkOutResult runs here, so the caller must inspect the returned result.
        return info;
    }

    /**
     * 提现数据
     *
     * @throws JSONException
     */
    public WithdrawResultInfo withdraws(List<WalletDrawCashInfo> infos) throws JSONException {
        String uid = application.getUid();

        // Each WalletDrawCashInfo becomes one JSON object with explicitly chosen fields, kept in
        // list order. An empty list sends an empty drawCash array, and a null list throws before
        // anything is sent.
        JSONArray drawCash = new JSONArray();
        for (WalletDrawCashInfo info : infos) {
            JSONObject objs = new JSONObject();
            // 银行卡尾数
            objs.put("bankCardNo", info.getBankCardNo());
            // 银行卡bindno
            objs.put("bindno", info.getBindno());
            objs.put("crmEntId", info.getCrmEntId());
            objs.put("currency", info.getCurrency());
            objs.put("payAmount", info.getPayAmount());
            objs.put("ppToken", info.getPpToken());
            objs.put("token", info.getToken());
            objs.put("tokenKey", info.getTokenKey());
            objs.put("setsofbooksId", info.getSetsofbooksId());

            drawCash.put(objs);
        }

        // The outer object carries the session uid as token, while each array item carries its own
        // token from the info object.
        JSONObject objParams = new JSONObject();
        objParams.put("sysId", "mmp");
        objParams.put("userId ", uid);
        objParams.put("token", uid);
        objParams.put("drawCash", drawCash);

        MultiValueMap<String, String> remoteParams = new LinkedMultiValueMap<>();
        remoteParams.add("arg0", objParams.toString());

        // 获取出站提现结果
        WithdrawResultInfo info = getEsbRestClient().getMktAccountWithdrawals(remoteParams);
        if (info != null) FxLog.d(info.toString());
        return info;
    }


    /**
     * 提现数据
     *
     * @throws JSONException
     */
    public WithdrawResultInfo withdrawsSoap(List<WalletDrawCashInfo> infos) throws JSONException {
        String uid = application.getUid();

        JSONArray drawCash = new JSONArray();
        for (WalletDrawCashInfo info : infos) {
            // Gson serializes each whole object, so the JSON keys follow WalletDrawCashInfo's
            // field names, unlike withdraws, which picks and names the fields by hand.
            Gson gson = new Gson();
            drawCash.put(new JSONObject(gson.toJson(info)));
        }

        JSONObject objParams = new JSONObject();
        objParams.put("sysId", "mmp");
        objParams.put("userId ", uid);
        objParams.put("token", uid);
        objParams.put("drawCash", drawCash);
        String objstr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:impl=\"http://" +
                "impl.webservice.common.mmp.branoro.com/\">\n" +
                "   <soapenv:Header>\n" +
                "      <impl:requestHeader>\n" +
                "         <userid>?</userid>\n" +
                "         <password>?</password>\n" +
                "      </impl:requestHeader>\n" +
                "   </soapenv:Header>\n" +
                "   <soapenv:Body>\n" +
                "      <impl:getMktAccountWithdrawals><arg0>%s</arg0></impl:getMktAccountWithdrawals>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        String remoteSoap = String.format(objstr, objParams.toString());
        if (remoteSoap != null) FxLog.d(remoteSoap);
        // 获取出站提现结果
        String info = getSoapRestClient().withdrawsSoap(remoteSoap);
        // Stays null when the SOAP call returns null.
        WithdrawResultInfo result = null;
        if (info != null) {
            FxLog.d(info);
            // 截取<return>标签中的JSON内容
            int posi_tag_s = info.indexOf("<return>");
            int posi_tag_e = info.indexOf("</return>");
            // If either tag is missing, or the closing tag comes before the opening one, the
            // method returns null rather than throwing.
            if (posi_tag_s < 0 || posi_tag_e < posi_tag_s) return null;
            info = info.substring(posi_tag_s + "<return>".length(), posi_tag_e);
            Gson gson = new Gson();
            // The text between the tags is parsed as JSON into the result, and only errmsg is
            // post-processed.
            result = gson.fromJson(info, WithdrawResultInfo.class);
            String rawErrmsg = result.getErrmsg();
            // 解码错误信息中的字符引用
            String errmsg = OutUtil.characterReferenceDecode(rawErrmsg);
            result.setErrmsg(errmsg);
        }
        return result;
    }

    /**
     * 提现数据
     *
     * @throws JSONException
     */
    public WithdrawResultInfo withdrawSoap(String cardTail, String bindNo, String payAmount, String ppToken, String tokenKey) throws JSONException {
        // Builds the same single-withdrawal payload as withdraw, but sends it in a SOAP envelope
        // and parses the reply the same way as withdrawsSoap.
        String uid = application.getUid();
        JSONObject objParams = new JSONObject();
        // 用户ID
        objParams.put("userId ", uid);
        // 银行卡尾数
        objParams.put("bankCardNo", cardTail);
        // 提现金额
        objParams.put("payAmount", payAmount);
        // 人民币编码：156
        objParams.put("currency", "156");
        objParams.put("ppToken", ppToken);
        objParams.put("sysId", "mmp");
        // 银行卡bindno
        objParams.put("bindno", bindNo);
        // 用户ID
        objParams.put("token", uid);
        objParams.put("tokenKey", tokenKey);
        String objstr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:impl=\"http://" +
                "impl.webservice.common.mmp.branoro.com/\">\n" +
                "   <soapenv:Header>\n" +
                "      <impl:requestHeader>\n" +
                "         <userid>?</userid>\n" +
                "         <password>?</password>\n" +
                "      </impl:requestHeader>\n" +
                "   </soapenv:Header>\n" +
                "   <soapenv:Body>\n" +
                "      <impl:getMktAccountWithdrawals><arg0>%s</arg0></impl:getMktAccountWithdrawals>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        String remoteSoap = String.format(objstr, objParams.toString());
        if (remoteSoap != null) FxLog.d(remoteSoap);

        // 获取出站提现结果
        String info = getSoapRestClient().withdrawSoap(remoteSoap);
        // Stays null when the SOAP call returns null.
        WithdrawResultInfo result = null;
        if (info != null) {
            FxLog.d(info);
            // 截取<return>标签中的JSON内容
            int posi_tag_s = info.indexOf("<return>");
            int posi_tag_e = info.indexOf("</return>");
            // A missing or misordered return tag yields null.
            if (posi_tag_s < 0 || posi_tag_e < posi_tag_s) return null;
            info = info.substring(posi_tag_s + "<return>".length(), posi_tag_e);

            Gson gson = new Gson();
            // The extracted text is parsed as a WithdrawResultInfo, and its errmsg is then decoded
            // in place.
            result = gson.fromJson(info, WithdrawResultInfo.class);
            String rawErrmsg = result.getErrmsg();
            // 解码错误信息中的字符引用
            String errmsg = OutUtil.characterReferenceDecode(rawErrmsg);
            result.setErrmsg(errmsg);
        }
        return result;
    }

    /**
     * 建立固定参数
     */
    private TreeMap<String, String> createFixedParameter(String funName) {
        // A TreeMap keeps keys sorted, which fixes the field order of the signature source string
        // in createMultiValueMap. With a HashMap the order, and so the signature, could change.
        TreeMap<String, String> remoteParams = new TreeMap<>();
        // 调用哪个接口
        remoteParams.put("service", funName);
        // 接口报文版本
        remoteParams.put("version", "2.0.0.0");
        // 合作方代码
        remoteParams.put("partner", "");
        // 用户code
        remoteParams.put("out_user_id", getWalletUserId());
        // 字符集
        remoteParams.put("charset", "UTF-8");
        // 签名类型
        remoteParams.put("sign_type", "MD5_RSA_TW");
        // Callers add their own fields to this map before signing. The six fixed entries mean the
        // map is never empty when it reaches getMD5Str.
        return remoteParams;
    }

    /**
     * 创建表单类，并附加签名
     */
    private MultiValueMap createMultiValueMap(TreeMap<String, String> params) {
        // Entries are added in the TreeMap's sorted order, so the form fields and the signed
        // string list keys in the same order.
        MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();

        String value;
        StringBuilder mdStr = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            value = entry.getValue();
            // A null value is sent and signed as an empty value, so both sides see the same text.
            if (value == null) value = "";
            multiValueMap.add(key, value);
            mdStr.append(key).append("=").append(value).append("&");
        }

        // The ESB computes the sign from the MD5 digest and the current uid. If that request
        // fails, the error is only logged and the form is returned without a sign field.
        try {
            // 参数拼装去&
            String mdStr_ = getMD5Str(mdStr);
            // 通过ESB接口获取签名
            multiValueMap.add("sign", getEsbRestClient().sign(mdStr_, application.getUid()).getResSign());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return multiValueMap;
    }

    /**
     * 获取签名源字符串：去掉末尾的&后取小写MD5
     */
    private String getMD5Str(StringBuilder mdStr) {
        String originStr = mdStr.toString();
        // Drops the last character, which is always the trailing "&" appended in
        // createMultiValueMap, and lowercases the hex digest. An empty builder would make
        // substring throw, but the fixed parameters prevent that here.
        return MD5Util.getMd5(originStr.substring(0, originStr.length() - 1)).toLowerCase();
    }


    /**
     * EventBus calls this on the main thread because of the method name, and only after
     * afterInject has registered the bean.
     */
    public void onEventMainThread(MdEvent.LogoutEvent event) {
        // Caches are cleared only for the CONNECT_OUT pack type and only on a Success state. Any
        // other pack type or logout state leaves them as they are.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                switch (event.getState()) {
                    case Success:
                        // 退出的时候将所有的实体都置空
                        userInfo = null;
                        cardInfo = null;
                        supportInfo1 = null;
                        supportInfo2 = null;
                        guideAccountInfo = null;
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**********Get set*********/

    /**
     * 获取缓存的用户信息
     */
    public WalletUserInfo getUserInfo() {
        // These getters return the cached values as they are, with no network call. Each can be
        // null before its query runs, after a failed query or after logout.
        return userInfo;
    }

    /**
     * 获取缓存的银行卡信息
     */
    public WalletCardInfo getCardInfo() {
        return cardInfo;
    }

    /**
     * 获取缓存的支持列表（类型1）
     */
    public WalletSupportInfo getSupportInfo1() {
        return supportInfo1;
    }

    /**
     * 获取缓存的支持列表（类型2）
     */
    public WalletSupportInfo getSupportInfo2() {
        return supportInfo2;
    }

    /**
     * 获取缓存的导购账户信息
     */
    public GuideAccountInfo getGuideAccountInfo() {
        return guideAccountInfo;
    }
}

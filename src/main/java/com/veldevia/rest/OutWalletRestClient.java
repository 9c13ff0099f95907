/*
 * Declares the wallet and withdrawal HTTP calls. AndroidAnnotations builds the implementation from
 * the @Rest annotation, and the inherited interfaces supply the root URL, headers and error
 * handler. FormHttpMessageConverter form-encodes the request maps, StringHttpMessageConverter
 * handles raw String bodies and results, and OutGsonHttpMessageConverter parses typed results.
 */
package com.veldevia.rest;

import com.veldevia.model.BaseWalletInfo;
import com.veldevia.model.GuideAccountInfo;
import com.veldevia.model.PaySaltInfo;
import com.veldevia.model.WalletBindInfo;
import com.veldevia.model.WalletCardInfo;
import com.veldevia.model.WalletResetCodeInfo;
import com.veldevia.model.WalletSignInfo;
import com.veldevia.model.WalletSupportInfo;
import com.veldevia.model.WalletUserInfo;
import com.veldevia.model.WalletVerifyInfo;
import com.veldevia.model.WithdrawResultInfo;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientHeaders;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * 意企圈提现接口客户端
 */
@Rest(converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, OutGsonHttpMessageConverter.class})
public interface OutWalletRestClient extends RestClientErrorHandling, RestClientHeaders, RestClientRootUrl, RestClientSupport {

    // Returns the raw response body as a String and leaves JSON parsing to the caller;
    // userAccQuery below does the same.
    @Post("/userCreate.json")
    @Accept("application/json")
    String userCreate(MultiValueMap map);

    @Post("/userAccQuery.json")
    @Accept("application/json")
    String userAccQuery(MultiValueMap map);

    // This call and the ones below it POST the map as a form and map the JSON reply into the
    // declared model type.
    @Post("/verifyPayPwd.json")
    @Accept("application/json")
    WalletVerifyInfo verifyPayPwd(MultiValueMap map);

    @Post("/bankList.json")
    @Accept("application/json")
    WalletSupportInfo bankList(MultiValueMap map);

    @Post("/queryCard.json")
    @Accept("application/json")
    WalletCardInfo queryCard(MultiValueMap map);

    @Post("/bindCard.json")
    @Accept("application/json")
    WalletBindInfo bindCard(MultiValueMap map);

    @Post("/deleteCard.json")
    @Accept("application/json")
    BaseWalletInfo deleteCard(MultiValueMap map);

    @Post("/preResetPayPwd.json")
    @Accept("application/json")
    WalletResetCodeInfo preResetPayPwd(MultiValueMap map);

    @Post("/initPayPwd.json")
    @Accept("application/json")
    BaseWalletInfo initPayPwd(MultiValueMap map);

    @Post("/modifyPayPwd.json")
    @Accept("application/json")
    BaseWalletInfo modifyPayPwd(MultiValueMap map);

    @Post("/userQuery.json")
    @Accept("application/json")
    WalletUserInfo userQuery(MultiValueMap map);

    @Post("/resetPayPwd.json")
    @Accept("application/json")
    BaseWalletInfo resetPayPwd(MultiValueMap map);

    @Post("/payPwdSalt.json")
    @Accept("application/json")
    PaySaltInfo payPwdSalt(MultiValueMap map);

    // GET request whose {sign} and {sourceSign} placeholders are filled from the parameters of the
    // same name.
    @Get("/berbon/getBerbonSign.do?checkSign&sign={sign}&sourceSign={sourceSign}")
    @Accept("application/json")
    WalletSignInfo checkSign(String sign, String sourceSign);

    // Posts the given string as the raw body and returns the raw XML reply. getMktEmployeeCodeSoap
    // below posts to this same path.
    @Post("/mjattend/services/attendCardrecordService")
    @Accept("application/xml")
    String withdrawSoap(String str);

    // Same raw-string exchange as withdrawSoap, on a different service path.
    @Post("/mjattend/services/getMktAccountWithdrawals")
    @Accept("application/xml")
    String withdrawsSoap(String str);

    // Paths that start with ?alias= are appended to the root URL as a query. The reply is accepted
    // as text/html, which OutGsonHttpMessageConverter still parses as JSON.
    @Post("?alias=ccs.mideaout.getMktAccountWithdrawals")
    @Accept("text/html")
    WithdrawResultInfo getMktAccountWithdrawals(MultiValueMap map);

    @Post("?alias=ccs.mideaout.getMktEmployeeCode")
    @Accept("text/html")
    GuideAccountInfo getMktEmployeeCode(MultiValueMap map);

    @Post("?alias=ccs.mideaout.getPayEmployeeNo")
    @Accept("text/html")
    GuideAccountInfo getPayEmployeeNo(MultiValueMap map);

    // GET request with platfrom fixed to android; {unsign} and {username} come from the two
    // arguments.
    @Get("?alias=ccs.mideaout.getBerbonSign&getSign&mysign={unsign}&platfrom=android&username={username}")
    @Accept("application/json")
    WalletSignInfo sign(String unsign, String username);

    //获取导购账号
    @Post("/mjattend/services/attendCardrecordService")
    @Accept("application/xml")
    String getMktEmployeeCodeSoap(String str);

}

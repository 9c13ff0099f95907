/*
 * Declares the wallet server's HTTP API for AndroidAnnotations, which supplies the implementation
 * behind the @Rest annotation. Every method sends a POST to a path under the root URL set through
 * RestClientRootUrl. Each puts the session token in the ssoToken query parameter, sends the
 * MultiValueMap as the request body, and decodes the JSON reply into a BaseResult wrapping that
 * endpoint's payload type. Headers, error handling and the underlying RestTemplate come from the
 * inherited support interfaces, so callers configure them on the client instance.
 */
package com.branoro.wallet.rest;

import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.model.AuthInfo;
import com.branoro.wallet.model.B2CInfo;
import com.branoro.wallet.model.BalanceFlow;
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
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.model.TradeNoInfo;
import com.branoro.wallet.model.TransferInfo;
import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.rest.result.BaseResult;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientHeaders;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * Spring picks the first converter that can handle a type: FormHttpMessageConverter encodes the
 * MultiValueMap parameters as a form body, StringHttpMessageConverter handles plain text, and
 * GsonHttpMessageConverter turns the JSON reply into the typed BaseResult.
 */
@Rest(
        converters = { FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class }
)
public interface WalletRestClient extends RestClientHeaders, RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // The {ssoToken} placeholder is filled from the method parameter of the same name; because
    // every path is relative, the root URL has to be set before the first call.
    @Post("/account/create.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<CreateInfo> accountCreate(String ssoToken, MultiValueMap parameters);

    @Post("/account/detail.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<AccountDetailInfo> accountDetail(String ssoToken, MultiValueMap parameters);

    @Post("/account/auth.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<AuthInfo> auth(String ssoToken, MultiValueMap parameters);

    // The /trade endpoints (b2c, orderDetail, orderList, queryContact and transfer) each decode
    // into their own model type.
    @Post("/trade/b2c.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<B2CInfo> b2c(String ssoToken, MultiValueMap parameters);

    @Post("/balance/query.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<BalanceInfo> balance(String ssoToken, MultiValueMap parameters);

    @Post("/balance/flow.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<BalanceFlow> balanceFlow(String ssoToken, MultiValueMap parameters);

    // The /bankCard endpoints cover the card-bin lookup, card creation and deletion, the supported
    // bank list and the card query.
    @Post("/bankCard/cardBin.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<CardBinInfo> cardBin(String ssoToken, MultiValueMap parameters);

    // Four endpoints (this one, deleteCard, initPayPwd and resetPayPwd) declare a String payload,
    // so their reply data is not mapped onto a model object and stays text for the caller to
    // interpret.
    @Post("/common/trade.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<String> commonTrade(String ssoToken, MultiValueMap parameters);

    @Post("/bankCard/createCard.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<CreateCardInfo> createCard(String ssoToken, MultiValueMap parameters);

    @Post("/bankCard/deleteCard.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<String> deleteCard(String ssoToken, MultiValueMap parameters);

    // The e-card endpoints live under /mxCard: this one decodes into EcardBalanceInfo, the type
    // from which the plugin's ecardBalance action reads its balance.
    @Post("/mxCard/balance.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<EcardBalanceInfo> ecardBalance(String ssoToken, MultiValueMap parameters);

    @Post("/security/initPayPwd.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<String> initPayPwd(String ssoToken, MultiValueMap parameters);

    @Post("/security/modifyPayPwd.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PreModifyPayPwdInfo> modifyPayPwd(String ssoToken, MultiValueMap parameters);

    @Post("/trade/orderDetail.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<OrderDetailInfo> orderDetail(String ssoToken, MultiValueMap parameters);

    @Post("/trade/orderList.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<OrderInfo> orderList(String ssoToken, MultiValueMap parameters);

    @Post("/security/payPwdSalt.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PayPwdSaltInfo> payPwdSalt(String ssoToken, MultiValueMap parameters);

    // Several actions come in pairs, one of them with a pre prefix: preAuth and auth,
    // preCreateCard and createCard, preInitPayPwd and initPayPwd, preResetPayPwd and resetPayPwd.
    // Each half is a separate POST, and nothing in this interface links them.
    @Post("/account/preAuth.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PreAuthInfo> preAuth(String ssoToken, MultiValueMap parameters);

    @Post("/bankCard/preCreateCard.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PreCreateCardInfo> preCreateCard(String ssoToken, MultiValueMap parameters);

    @Post("/security/preInitPayPwd.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PreInitPayPwdInfo> preInitPayPwd(String ssoToken, MultiValueMap parameters);

    @Post("/security/preResetPayPwd.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<PreResetPayPwdInfo> preResetPayPwd(String ssoToken, MultiValueMap parameters);

    // The reply decodes into SupportBankInfo, whose Cards entries carry the bank name, product id,
    // swift code, card type and the single, daily and monthly limits.
    @Post("/bankCard/queryBanks.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<SupportBankInfo> queryBanks(String ssoToken, MultiValueMap parameters);

    @Post("/bankCard/queryCards.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<QueryCardsInfo> queryCards(String ssoToken, MultiValueMap parameters);

    @Post("/trade/queryContact.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<QueryContactInfo> queryContact(String ssoToken, MultiValueMap parameters);

    @Post("/mobile/query.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<MobileInfo> queryMobile(String ssoToken, MultiValueMap parameters);

    // The wallet recharge under /balance decodes into RechargeInfo, while the e-card and mobile
    // recharges below both decode into TradeNoInfo.
    @Post("/balance/recharge.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<RechargeInfo> recharge(String ssoToken, MultiValueMap parameters);

    @Post("/mxCard/recharge.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<TradeNoInfo> rechargeEcard(String ssoToken, MultiValueMap parameters);

    @Post("/mobile/recharge.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<TradeNoInfo> rechargeMobile(String ssoToken, MultiValueMap parameters);

    @Post("/security/resetPayPwd.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<String> resetPayPwd(String ssoToken, MultiValueMap parameters);

    @Post("/trade/transfer.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<TransferInfo> transfer(String ssoToken, MultiValueMap parameters);

    // As in every method here, the raw MultiValueMap has no type checks, so the parameter names
    // and values are whatever the caller puts in.
    @Post("/balance/withdraw.json?ssoToken={ssoToken}")
    @Accept("application/json")
    BaseResult<WithdrawInfo> withdraw(String ssoToken, MultiValueMap parameters);
}

/*
 * Sends the wallet's account, balance, bank-card, trade, mobile, e-card and pay-password requests
 * to a remote server and decodes the JSON replies into typed result objects. Each request method
 * builds the same kind of call: the form fields become the body, the Accept header asks for JSON,
 * and the SSO token goes into the query string. The URL is the configured root URL with a fixed
 * path appended, so setRootUrl must run before any request. All the request methods share one
 * RestTemplate and one optional error handler, and the error handler decides whether a failure is
 * thrown or turned into a null result.
 */
package com.branoro.wallet.rest;

import android.content.Context;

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
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_AccountDetailInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_AuthInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_B2CInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_BalanceFlow;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_BalanceInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_CardBinInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_CreateCardInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_CreateInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_EcardBalanceInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_MobileInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_OrderDetailInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_OrderInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PayPwdSaltInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PreAuthInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PreCreateCardInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PreInitPayPwdInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PreModifyPayPwdInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_PreResetPayPwdInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_QueryCardsInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_QueryContactInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_RechargeInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_String;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_SupportBankInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_TradeNoInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_TransferInfo;
import com.branoro.wallet.rest.com.midea.wallet.rest.result.BaseResult_WithdrawInfo;
import com.branoro.wallet.rest.result.BaseResult;

import java.util.Collections;
import java.util.HashMap;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Built around a single RestTemplate whose converter list the constructor fixes; the setters
 * mutate shared fields without locking, so configuration should finish before requests run on
 * other threads.
 */
public final class WalletRestClient_
  implements WalletRestClient
{
  /**
   * Name-to-value store filled by setCookie and read back by getCookie; a repeated name overwrites
   * the earlier value, and an unknown name yields null.
   */
  private HashMap<String, String> availableCookies;
  /**
   * Name-to-value store filled by setHeader and read back by getHeader, with the same
   * overwrite-on-duplicate and null-on-missing behaviour as the cookie map.
   */
  private HashMap<String, String> availableHeaders;
  /**
   * Holds whichever of setAuthentication, setBearerAuth or setHttpBasicAuth ran last, since each
   * one replaces the field outright.
   */
  private HttpAuthentication authentication;
  /**
   * When null, request failures propagate to the caller; when set, they are reported here and the
   * request method returns null instead.
   */
  private RestErrorHandler restErrorHandler;
  private RestTemplate restTemplate;
  private String rootUrl;

  /**
   * The Context argument is accepted but not stored or read by this constructor.
   */
  public WalletRestClient_(Context context)
  {
    this.restTemplate = new RestTemplate();
    this.availableCookies = new HashMap();
    this.availableHeaders = new HashMap();
    this.rootUrl = "";
    // The default converters are removed so that only the three added below take part;
    // RestTemplate tries them in list order, so the form converter writes the MultiValueMap bodies
    // and Gson reads the JSON replies into the BaseResult_ types, which the String converter
    // cannot produce.
    this.restTemplate.getMessageConverters().clear();
    this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
  }

  /**
   * Returns the live template, so changes a caller makes to it, such as adding converters, affect
   * every later request from this client.
   */
  @Override
  public RestTemplate getRestTemplate()
  {
    return this.restTemplate;
  }

  /**
   * Returns an empty string until setRootUrl has been called.
   */
  @Override
  public String getRootUrl()
  {
    return this.rootUrl;
  }

  @Override
  public void setAuthentication(HttpAuthentication authentication)
  {
    this.authentication = authentication;
  }

  /**
   * The anonymous authentication captures the token at call time; for a token "t1" the header
   * value is "Bearer t1", and a null token yields "Bearer null" through string concatenation.
   */
  @Override
  public void setBearerAuth(final String token)
  {
    this.authentication = new HttpAuthentication()
    {
      @Override
      public String getHeaderValue()
      {
        return "Bearer " + token;
      }
    };
  }

  /**
   * Reads only from the local cookie map and performs no network access.
   */
  @Override
  public String getCookie(String name)
  {
    return this.availableCookies.get(name);
  }

  @Override
  public String getHeader(String name)
  {
    return this.availableHeaders.get(name);
  }

  /**
   * Putting an existing name replaces its value rather than adding a second entry.
   */
  @Override
  public void setCookie(String name, String value)
  {
    this.availableCookies.put(name, value);
  }

  @Override
  public void setHeader(String name, String value)
  {
    this.availableHeaders.put(name, value);
  }

  /**
   * Uses Spring's basic-authentication type, which builds the header from the user and password
   * pair; like the other authentication setters it discards any earlier setting.
   */
  @Override
  public void setHttpBasicAuth(String user, String password)
  {
    this.authentication = new HttpBasicAuthentication(user, password);
  }

  @Override
  public void setRestErrorHandler(RestErrorHandler restErrorHandler)
  {
    this.restErrorHandler = restErrorHandler;
  }

  /**
   * The replacement template is used as given, so it does not get the form, string and Gson
   * converters the constructor installed; a template without a JSON converter cannot decode the
   * BaseResult_ replies.
   */
  @Override
  public void setRestTemplate(RestTemplate restTemplate)
  {
    this.restTemplate = restTemplate;
  }

  /**
   * No validation or normalisation is applied; the value is concatenated verbatim in front of each
   * path.
   */
  @Override
  public void setRootUrl(String rootUrl)
  {
    this.rootUrl = rootUrl;
  }

  /**
   * Posts the form fields to /account/detail.json and decodes the reply as an account-detail
   * result; the steps below are the template every request method in this class follows.
   */
  @Override
  public BaseResult<AccountDetailInfo> accountDetail(String ssoToken, MultiValueMap formfields)
  {
    // Declared outside the try so both the success path and the handled-failure path can assign it
    // before the single return.
    BaseResult_AccountDetailInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      // Asking only for application/json steers the reply to the Gson converter, since that is the
      // converter registered for JSON.
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      // The MultiValueMap body is written by the form converter; a null formfields map sends a
      // request with no body.
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      // RestTemplate substitutes the "{ssoToken}" placeholder from this map by name and encodes
      // the value, so a token with reserved characters such as "&" does not break the query
      // string.
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      // The raw exchange call returns an untyped body, hence the cast; getBody() gives null when
      // the reply carries no body, and that null is returned as-is.
      result = (BaseResult_AccountDetailInfo)this.restTemplate.exchange(this.rootUrl.concat("/account/detail.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_AccountDetailInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      // Without a handler the original exception is rethrown unchanged, so callers see the same
      // type RestTemplate raised.
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      // Null tells the caller the handler has already dealt with the failure; callers must
      // therefore null-check results whenever a handler is installed.
      result = null;
    }
    return result;
  }

  /**
   * Posts to /account/create.json and decodes a creation result; it uses the same token-in-query,
   * form-in-body pattern and the same null-on-handled-failure rule as accountDetail.
   */
  @Override
  public BaseResult<CreateInfo> accountCreate(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_CreateInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_CreateInfo)this.restTemplate.exchange(this.rootUrl.concat("/account/create.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_CreateInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /account/auth.json and returns the authentication result, or null if a handler
   * absorbed a failure.
   */
  @Override
  public BaseResult<AuthInfo> auth(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_AuthInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_AuthInfo)this.restTemplate.exchange(this.rootUrl.concat("/account/auth.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_AuthInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /trade/b2c.json under the trade path group and decodes a B2C result; the token is
   * sent in the query string as for every other call.
   */
  @Override
  public BaseResult<B2CInfo> b2c(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_B2CInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_B2CInfo)this.restTemplate.exchange(this.rootUrl.concat("/trade/b2c.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_B2CInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /balance/flow.json and decodes a balance-flow result; any paging or filter values
   * must travel inside formfields because the URL carries only the token.
   */
  @Override
  public BaseResult<BalanceFlow> balanceFlow(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_BalanceFlow result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_BalanceFlow)this.restTemplate.exchange(this.rootUrl.concat("/balance/flow.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_BalanceFlow.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /balance/query.json even though the method is named balance; the reply is decoded as
   * a balance result.
   */
  @Override
  public BaseResult<BalanceInfo> balance(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_BalanceInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_BalanceInfo)this.restTemplate.exchange(this.rootUrl.concat("/balance/query.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_BalanceInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/cardBin.json and decodes a card-BIN result; the card number to look up is
   * expected in formfields, as nothing else is added to the request.
   */
  @Override
  public BaseResult<CardBinInfo> cardBin(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_CardBinInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_CardBinInfo)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/cardBin.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_CardBinInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/createCard.json and decodes a create-card result; the server-side steps
   * this call depends on are not enforced by this client.
   */
  @Override
  public BaseResult<CreateCardInfo> createCard(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_CreateCardInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_CreateCardInfo)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/createCard.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_CreateCardInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/deleteCard.json; the reply's payload type is String, so only the generic
   * result wrapper is decoded.
   */
  @Override
  public BaseResult<String> deleteCard(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_String result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_String)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/deleteCard.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_String.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /mobile/query.json and decodes a mobile-info result.
   */
  @Override
  public BaseResult<MobileInfo> queryMobile(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_MobileInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_MobileInfo)this.restTemplate.exchange(this.rootUrl.concat("/mobile/query.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_MobileInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/queryCards.json and decodes the bound-card list result.
   */
  @Override
  public BaseResult<QueryCardsInfo> queryCards(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_QueryCardsInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_QueryCardsInfo)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/queryCards.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_QueryCardsInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /trade/queryContact.json and decodes a contact-query result; a handled failure yields
   * null rather than an empty list.
   */
  @Override
  public BaseResult<QueryContactInfo> queryContact(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_QueryContactInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_QueryContactInfo)this.restTemplate.exchange(this.rootUrl.concat("/trade/queryContact.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_QueryContactInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/queryBanks.json and decodes the supported-bank result.
   */
  @Override
  public BaseResult<SupportBankInfo> queryBanks(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_SupportBankInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_SupportBankInfo)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/queryBanks.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_SupportBankInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/resetPayPwd.json with a String payload type, the same result class as
   * deleteCard, initPayPwd and commonTrade.
   */
  @Override
  public BaseResult<String> resetPayPwd(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_String result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_String)this.restTemplate.exchange(this.rootUrl.concat("/security/resetPayPwd.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_String.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /mxCard/balance.json and decodes an e-card balance result, a separate type from the
   * one the balance method returns.
   */
  @Override
  public BaseResult<EcardBalanceInfo> ecardBalance(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_EcardBalanceInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_EcardBalanceInfo)this.restTemplate.exchange(this.rootUrl.concat("/mxCard/balance.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_EcardBalanceInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /mxCard/recharge.json and decodes a trade-number result, the same result class
   * rechargeMobile uses.
   */
  @Override
  public BaseResult<TradeNoInfo> rechargeEcard(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_TradeNoInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_TradeNoInfo)this.restTemplate.exchange(this.rootUrl.concat("/mxCard/recharge.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_TradeNoInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /trade/orderDetail.json and decodes a single order's details.
   */
  @Override
  public BaseResult<OrderDetailInfo> orderDetail(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_OrderDetailInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_OrderDetailInfo)this.restTemplate.exchange(this.rootUrl.concat("/trade/orderDetail.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_OrderDetailInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /trade/orderList.json and decodes an order-list result.
   */
  @Override
  public BaseResult<OrderInfo> orderList(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_OrderInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_OrderInfo)this.restTemplate.exchange(this.rootUrl.concat("/trade/orderList.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_OrderInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/payPwdSalt.json and decodes a salt result for the payment password; this
   * class itself does no hashing.
   */
  @Override
  public BaseResult<PayPwdSaltInfo> payPwdSalt(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PayPwdSaltInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PayPwdSaltInfo)this.restTemplate.exchange(this.rootUrl.concat("/security/payPwdSalt.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PayPwdSaltInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /account/preAuth.json and decodes a pre-authentication result.
   */
  @Override
  public BaseResult<PreAuthInfo> preAuth(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PreAuthInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PreAuthInfo)this.restTemplate.exchange(this.rootUrl.concat("/account/preAuth.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PreAuthInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /bankCard/preCreateCard.json and decodes a pre-create-card result.
   */
  @Override
  public BaseResult<PreCreateCardInfo> preCreateCard(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PreCreateCardInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PreCreateCardInfo)this.restTemplate.exchange(this.rootUrl.concat("/bankCard/preCreateCard.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PreCreateCardInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/preInitPayPwd.json and decodes a pre-init pay-password result.
   */
  @Override
  public BaseResult<PreInitPayPwdInfo> preInitPayPwd(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PreInitPayPwdInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PreInitPayPwdInfo)this.restTemplate.exchange(this.rootUrl.concat("/security/preInitPayPwd.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PreInitPayPwdInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/modifyPayPwd.json, and the reply is decoded into the pre-modify result
   * class BaseResult_PreModifyPayPwdInfo.
   */
  @Override
  public BaseResult<PreModifyPayPwdInfo> modifyPayPwd(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PreModifyPayPwdInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PreModifyPayPwdInfo)this.restTemplate.exchange(this.rootUrl.concat("/security/modifyPayPwd.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PreModifyPayPwdInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/preResetPayPwd.json and decodes a pre-reset pay-password result.
   */
  @Override
  public BaseResult<PreResetPayPwdInfo> preResetPayPwd(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_PreResetPayPwdInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_PreResetPayPwdInfo)this.restTemplate.exchange(this.rootUrl.concat("/security/preResetPayPwd.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_PreResetPayPwdInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /balance/recharge.json and decodes a recharge result, a different class from the
   * trade-number result the e-card and mobile recharges return.
   */
  @Override
  public BaseResult<RechargeInfo> recharge(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_RechargeInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_RechargeInfo)this.restTemplate.exchange(this.rootUrl.concat("/balance/recharge.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_RechargeInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /mobile/recharge.json and decodes a trade-number result, the same type rechargeEcard
   * returns.
   */
  @Override
  public BaseResult<TradeNoInfo> rechargeMobile(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_TradeNoInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_TradeNoInfo)this.restTemplate.exchange(this.rootUrl.concat("/mobile/recharge.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_TradeNoInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /trade/transfer.json and decodes a transfer result; a null return after a handled
   * failure gives no indication of whether the server processed the transfer.
   */
  @Override
  public BaseResult<TransferInfo> transfer(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_TransferInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_TransferInfo)this.restTemplate.exchange(this.rootUrl.concat("/trade/transfer.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_TransferInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /balance/withdraw.json and decodes a withdrawal result.
   */
  @Override
  public BaseResult<WithdrawInfo> withdraw(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_WithdrawInfo result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_WithdrawInfo)this.restTemplate.exchange(this.rootUrl.concat("/balance/withdraw.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_WithdrawInfo.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /security/initPayPwd.json and returns only the generic String-typed result wrapper.
   */
  @Override
  public BaseResult<String> initPayPwd(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_String result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_String)this.restTemplate.exchange(this.rootUrl.concat("/security/initPayPwd.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_String.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }

  /**
   * Posts to /common/trade.json under the common path group, the only call here outside the
   * account, balance, bankCard, mobile, trade, mxCard and security groups; the reply decodes into
   * the String-typed result.
   */
  @Override
  public BaseResult<String> commonTrade(String ssoToken, MultiValueMap formfields)
  {
    BaseResult_String result;
    try
    {
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
      HttpEntity requestEntity = new HttpEntity(formfields, httpHeaders);
      HashMap urlVariables = new HashMap();
      urlVariables.put("ssoToken", ssoToken);
      result = (BaseResult_String)this.restTemplate.exchange(this.rootUrl.concat("/common/trade.json?ssoToken={ssoToken}"), HttpMethod.POST, requestEntity, BaseResult_String.class, urlVariables).getBody();
    }
    catch (NestedRuntimeException e)
    {
      if (this.restErrorHandler == null)
      {
        throw e;
      }
      this.restErrorHandler.onRestClientExceptionThrown(e);
      result = null;
    }
    return result;
  }
}

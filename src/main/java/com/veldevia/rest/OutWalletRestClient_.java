/*
 * Sends a fixed set of wallet requests over HTTP through one Spring RestTemplate and returns each
 * decoded response body. Every endpoint method follows the same path. It builds an Accept header
 * and wraps the form map, string payload or nothing into an HttpEntity. It then calls exchange on
 * rootUrl plus a fixed suffix and returns the body. The template, root URL and error handler are
 * instance state read on each call, so setRootUrl, and setRestErrorHandler if errors should not
 * propagate, must run before any request.
 */
package com.veldevia.rest;

import android.content.Context;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Apart from the fields below, no request method keeps state between calls, and none reads
 * another's result, so endpoints may be called in any order once the root URL is set.
 */
public final class OutWalletRestClient_ implements OutWalletRestClient {

  /**
   * Each request method reads this field at call time, so swapping it through setRestTemplate
   * affects only later calls.
   */
  private RestTemplate restTemplate = new RestTemplate();

  /**
   * Null by default, which makes every request method rethrow NestedRuntimeException instead of
   * returning null.
   */
  private RestErrorHandler restErrorHandler;

  /**
   * Holds whichever of setHttpBasicAuth, setBearerAuth or setAuthentication ran last; each one
   * overwrites the previous value.
   */
  private HttpAuthentication authentication;

  /**
   * Keyed by cookie name: a repeated setCookie with the same name replaces the old value, and
   * getCookie returns null for a name never set.
   */
  private HashMap<String, String> availableCookies = new HashMap<String, String>();

  /**
   * Same keying rules as availableCookies: a repeated setHeader overwrites, and an unknown name
   * reads back as null.
   */
  private HashMap<String, String> availableHeaders = new HashMap<String, String>();

  /**
   * Joined to each path by plain concatenation with no separator handling. A root R gives
   * R/userQuery.json for userQuery and R?alias=... for the alias-style calls, so R needs no
   * trailing slash and must itself be the endpoint for the query-only paths. The empty default
   * leaves only the bare suffix as the URL.
   */
  private String rootUrl = "";

  /**
   * RestTemplate picks the first converter that can handle a given body type and media type. With
   * this order, MultiValueMap bodies go through the form converter, and String bodies and String
   * results go through the string converter, before OutGsonHttpMessageConverter is tried.
   */
  public OutWalletRestClient_(Context context) {
      // Clearing first keeps the template's default converters from being chosen ahead of these
      // three.
      restTemplate.getMessageConverters().clear();
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
      restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
      restTemplate.getMessageConverters().add(new OutGsonHttpMessageConverter());
  }

  @Override
  public RestTemplate getRestTemplate() {
      return restTemplate;
  }

  @Override
  public void setRestTemplate(final RestTemplate restTemplate) {
      this.restTemplate = restTemplate;
  }

  @Override
  public String getRootUrl() {
      return rootUrl;
  }

  @Override
  public void setRootUrl(final String rootUrl) {
      this.rootUrl = rootUrl;
  }

  @Override
  public void setHttpBasicAuth(String username, String password) {
      // Builds a Basic credential from the pair and discards any bearer or custom authentication
      // set earlier.
      this.authentication = new HttpBasicAuthentication(username, password);
  }

  @Override
  public void setBearerAuth(final String token) {
      // The token is captured when setBearerAuth runs, and each getHeaderValue call joins the
      // prefix to it; a token abc yields Bearer abc.
      this.authentication = new HttpAuthentication() {
          @Override
          public String getHeaderValue() {
              return "Bearer " + token;
          }
      };
  }

  @Override
  public void setAuthentication(final HttpAuthentication authentication) {
      this.authentication = authentication;
  }

  @Override
  public String getCookie(final String cookieName) {
      return availableCookies.get(cookieName);
  }

  @Override
  public String getHeader(final String headerName) {
      return availableHeaders.get(headerName);
  }

  @Override
  public void setCookie(final String cookieName, final String cookieValue) {
      availableCookies.put(cookieName, cookieValue);
  }

  @Override
  public void setHeader(final String headerName, final String headerValue) {
      availableHeaders.put(headerName, headerValue);
  }

  @Override
  public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
      this.restErrorHandler = restErrorHandler;
  }

  /**
   * Sends a GET whose query values come from uriVariables. RestTemplate expands {unsign} and
   * {username} by name and URL-encodes them, so the caller passes raw, unencoded strings.
   */
  @Override
  public com.veldevia.model.WalletSignInfo sign(String unsign, String username) {
      com.veldevia.model.WalletSignInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          // A GET carries no body, so this entity exists only to send the Accept header.
          HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers_);
          HashMap<String, Object> uriVariables = new HashMap<String, Object>();
          uriVariables.put("unsign", unsign);
          uriVariables.put("username", username);
          ResponseEntity<WalletSignInfo> responseEntity = restTemplate.exchange(rootUrl.concat("?alias=ccs.mideaout.getBerbonSign&getSign&mysign={unsign}&platfrom=android&username={username}"), HttpMethod.GET, requestEntity, WalletSignInfo.class, uriVariables);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          // With a handler set, the exception is reported and swallowed and the method goes on to
          // return null. Without a handler, the same exception object is rethrown.
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      // Null here means either a failure the handler absorbed or a response without a body; the
      // return value alone cannot tell the two apart.
      return result;
  }

  @Override
  public com.veldevia.model.WalletSignInfo checkSign(String sign, String sourceSign) {
      com.veldevia.model.WalletSignInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers_);
          HashMap<String, Object> uriVariables = new HashMap<String, Object>();
          uriVariables.put("sign", sign);
          uriVariables.put("sourceSign", sourceSign);
          ResponseEntity<WalletSignInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/berbon/getBerbonSign.do?checkSign&sign={sign}&sourceSign={sourceSign}"), HttpMethod.GET, requestEntity, WalletSignInfo.class, uriVariables);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletUserInfo userQuery(MultiValueMap formfields) {
      com.veldevia.model.WalletUserInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          // The raw MultiValueMap type gives no compile-time check on keys or values, so whatever
          // the caller puts in is sent.
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletUserInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/userQuery.json"), HttpMethod.POST, requestEntity, WalletUserInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WithdrawResultInfo getMktAccountWithdrawals(MultiValueMap formfields) {
      com.veldevia.model.WithdrawResultInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          // The request asks for text/html even though the body is decoded into
          // WithdrawResultInfo. The result therefore depends on a registered converter that can
          // read that class from the content type the server actually returns. If none can,
          // exchange throws and the handling below applies.
          acceptableMediaTypes.add(MediaType.parseMediaType("text/html"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WithdrawResultInfo> responseEntity = restTemplate.exchange(rootUrl.concat("?alias=ccs.mideaout.getMktAccountWithdrawals"), HttpMethod.POST, requestEntity, WithdrawResultInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.BaseWalletInfo modifyPayPwd(MultiValueMap formfields) {
      com.veldevia.model.BaseWalletInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<BaseWalletInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/modifyPayPwd.json"), HttpMethod.POST, requestEntity, BaseWalletInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public String withdrawsSoap(String payload) {
      String result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/xml"));
          headers_.setAccept(acceptableMediaTypes);
          // No Content-Type is set, so the string converter applies its own default for String
          // bodies rather than an XML type.
          HttpEntity<String> requestEntity = new HttpEntity<String>(payload, headers_);
          ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("/mjattend/services/getMktAccountWithdrawals"), HttpMethod.POST, requestEntity, String.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.BaseWalletInfo resetPayPwd(MultiValueMap formfields) {
      com.veldevia.model.BaseWalletInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<BaseWalletInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/resetPayPwd.json"), HttpMethod.POST, requestEntity, BaseWalletInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public String withdrawSoap(String payload) {
      String result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/xml"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<String> requestEntity = new HttpEntity<String>(payload, headers_);
          ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("/mjattend/services/attendCardrecordService"), HttpMethod.POST, requestEntity, String.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletVerifyInfo verifyPayPwd(MultiValueMap formfields) {
      com.veldevia.model.WalletVerifyInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletVerifyInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/verifyPayPwd.json"), HttpMethod.POST, requestEntity, WalletVerifyInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public String userAccQuery(MultiValueMap formfields) {
      String result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("/userAccQuery.json"), HttpMethod.POST, requestEntity, String.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.BaseWalletInfo initPayPwd(MultiValueMap formfields) {
      com.veldevia.model.BaseWalletInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<BaseWalletInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/initPayPwd.json"), HttpMethod.POST, requestEntity, BaseWalletInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletResetCodeInfo preResetPayPwd(MultiValueMap formfields) {
      com.veldevia.model.WalletResetCodeInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletResetCodeInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/preResetPayPwd.json"), HttpMethod.POST, requestEntity, WalletResetCodeInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.GuideAccountInfo getPayEmployeeNo(MultiValueMap formfields) {
      com.veldevia.model.GuideAccountInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("text/html"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<GuideAccountInfo> responseEntity = restTemplate.exchange(rootUrl.concat("?alias=ccs.mideaout.getPayEmployeeNo"), HttpMethod.POST, requestEntity, GuideAccountInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.GuideAccountInfo getMktEmployeeCode(MultiValueMap formfields) {
      com.veldevia.model.GuideAccountInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("text/html"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<GuideAccountInfo> responseEntity = restTemplate.exchange(rootUrl.concat("?alias=ccs.mideaout.getMktEmployeeCode"), HttpMethod.POST, requestEntity, GuideAccountInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletBindInfo bindCard(MultiValueMap formfields) {
      com.veldevia.model.WalletBindInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletBindInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/bindCard.json"), HttpMethod.POST, requestEntity, WalletBindInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.PaySaltInfo payPwdSalt(MultiValueMap formfields) {
      com.veldevia.model.PaySaltInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<PaySaltInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/payPwdSalt.json"), HttpMethod.POST, requestEntity, PaySaltInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletSupportInfo bankList(MultiValueMap formfields) {
      com.veldevia.model.WalletSupportInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletSupportInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/bankList.json"), HttpMethod.POST, requestEntity, WalletSupportInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public String userCreate(MultiValueMap formfields) {
      String result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("/userCreate.json"), HttpMethod.POST, requestEntity, String.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.BaseWalletInfo deleteCard(MultiValueMap formfields) {
      com.veldevia.model.BaseWalletInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<BaseWalletInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/deleteCard.json"), HttpMethod.POST, requestEntity, BaseWalletInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public com.veldevia.model.WalletCardInfo queryCard(MultiValueMap formfields) {
      com.veldevia.model.WalletCardInfo result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, headers_);
          ResponseEntity<WalletCardInfo> responseEntity = restTemplate.exchange(rootUrl.concat("/queryCard.json"), HttpMethod.POST, requestEntity, WalletCardInfo.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

  @Override
  public String getMktEmployeeCodeSoap(String payload) {
      String result = null;
      try {
          HttpHeaders headers_ = new HttpHeaders();
          List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
          acceptableMediaTypes.add(MediaType.parseMediaType("application/xml"));
          headers_.setAccept(acceptableMediaTypes);
          HttpEntity<String> requestEntity = new HttpEntity<String>(payload, headers_);
          ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("/mjattend/services/attendCardrecordService"), HttpMethod.POST, requestEntity, String.class);
          result = responseEntity.getBody();
      } catch (final NestedRuntimeException e) {
          if (restErrorHandler!= null) {
              restErrorHandler.onRestClientExceptionThrown(e);
          } else {
              throw e;
          }
      }
      return result;
  }

}

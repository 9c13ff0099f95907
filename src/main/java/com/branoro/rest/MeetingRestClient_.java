/*
 * Implements MeetingRestClient on a Spring RestTemplate. Each call builds headers that accept
 * application/json and maps its parameters by placeholder name. It then appends the URL template
 * to rootUrl, runs a GET exchange and returns the response body. The constructor installs the only
 * two message converters, so String results are read as text and the List_ wrapper types through
 * the Gson converter. A NestedRuntimeException is rethrown unless a RestErrorHandler was set; if
 * one was, the handler receives it and the method returns null.
 */
package com.branoro.rest;

import android.content.Context;

import com.branoro.rest.converter.MeetingGsonHttpMessageConverter;
import com.branoro.rest.java.util.List_InitMeetingResult;
import com.branoro.rest.java.util.List_MeetingInfoResult;
import com.branoro.rest.java.util.List_MeetingResult;
import com.branoro.rest.result.InitMeetingResult;
import com.branoro.rest.result.MeetingInfoResult;
import com.branoro.rest.result.MeetingResult;

import java.util.Collections;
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
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class MeetingRestClient_ implements MeetingRestClient {
    /**
     * Written by setHttpBasicAuth, setBearerAuth and setAuthentication alike, so whichever was
     * called last wins.
     */
    private HttpAuthentication authentication;
    private RestErrorHandler restErrorHandler;
    /**
     * Replaced outright by setRestTemplate; the constructor's converter setup applies only to the
     * instance created here.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Filled by setCookie; a repeated name overwrites the earlier value, and getCookie returns
     * null for a name never set.
     */
    private HashMap<String, String> availableCookies = new HashMap<String, String>();
    /**
     * Same rules as the cookie map, through setHeader and getHeader.
     */
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();
    /**
     * Empty by default, so until setRootUrl is called each request URL is just the expanded
     * template, beginning with the token.
     */
    private String rootUrl = "";

    public MeetingRestClient_(Context context) {
        // Clearing first drops RestTemplate's default converters. RestTemplate then uses the first
        // converter that can read the requested type. String bodies therefore go to the String
        // converter, and the List_ types, which it cannot read, fall through to Gson.
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new MeetingGsonHttpMessageConverter());
    }

    public RestTemplate getRestTemplate() {
        return this.restTemplate;
    }
    /**
     * A template passed here keeps its own converters; the String and Gson converters set up in
     * the constructor do not carry over.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getRootUrl() {
        return this.rootUrl;
    }
    /**
     * Prepended by plain concat in every request with no separator added, so it must end exactly
     * where the token value should start.
     */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public void setHttpBasicAuth(String username, String password) {
        this.authentication = new HttpBasicAuthentication(username, password);
    }

    /**
     * The token is captured once, and getHeaderValue rebuilds the value on each call; token abc
     * gives "Bearer abc".
     */
    public void setBearerAuth(final String token) {
        this.authentication = new HttpAuthentication() {
            @Override
            public String getHeaderValue() {
                return "Bearer " + token;
            }
        };
    }

    public void setAuthentication(HttpAuthentication authentication) {
        this.authentication = authentication;
    }

    public String getCookie(String name) {
        return this.availableCookies.get(name);
    }

    public String getHeader(String name) {
        return this.availableHeaders.get(name);
    }

    public void setCookie(String name, String value) {
        this.availableCookies.put(name, value);
    }

    public void setHeader(String name, String value) {
        this.availableHeaders.put(name, value);
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    /**
     * Returns the reply to the kmMeetingQuanShiRemindServiceImp request as unparsed text.
     */
    public String remindMeetingLink(String token, String fdId) {
        String result = null;
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            // Only the Accept header is set; the entity carries no body because every call here is
            // a GET.
            httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            // Keys must match the template's placeholder names exactly; the order of puts does not
            // matter because expansion looks values up by name.
            HashMap<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("token", token);
            urlVariables.put("fdId", fdId);
            // With rootUrl R, token T and fdId 7, the template expands to R + T +
            // "&s_bean=kmMeetingQuanShiRemindServiceImp&fdId=7" before any encoding.
            ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("{token}&s_bean=kmMeetingQuanShiRemindServiceImp&fdId={fdId}"), HttpMethod.GET, requestEntity, String.class, urlVariables);
            result = responseEntity.getBody();
        } catch (NestedRuntimeException nestedRuntimeException) {
            // With no handler the exception reaches the caller. With one, the handler is told and
            // control falls through to return the still-null result.
            if (restErrorHandler==null) {
                throw nestedRuntimeException;
            }
            restErrorHandler.onRestClientExceptionThrown(nestedRuntimeException);
        }
        return result;
    }

    @Override
    public List<InitMeetingResult> initMeeting(String token, String docSubject, String fdOtherHoldPlace, String fdStartDate,
                                               String fdStartTime, String fdFinishDate, String fdFinishTime, String loginName, String fdEmcee,
                                               Boolean fdQuanShiMeetingFlag, String fdKmMeetingMainAttendPerson, String fdOtherAttendPerson,
                                               String fdKmMeetingMainCopyPerson, String docContent, boolean fdIsRemind, int fdBeforeStartTimeRemind,
                                               int fdRemindDistanceTime, String fdNotifyType, String method) {
        // Stays null when the exchange fails and a registered error handler absorbs the exception,
        // so callers must check for null.
        List<InitMeetingResult> result = null;
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            HashMap<String, Object> urlVariables = new HashMap<String, Object>();
            // Primitive ints and booleans are boxed and written in their text form. fdIsRemind
            // true becomes fdIsRemind=true, and fdBeforeStartTimeRemind 15 becomes
            // fdBeforeStartTimeRemind=15.
            urlVariables.put("docSubject", docSubject);
            urlVariables.put("fdFinishDate", fdFinishDate);
            urlVariables.put("fdStartTime", fdStartTime);
            urlVariables.put("fdOtherHoldPlace", fdOtherHoldPlace);
            urlVariables.put("fdStartDate", fdStartDate);
            urlVariables.put("fdBeforeStartTimeRemind", fdBeforeStartTimeRemind);
            urlVariables.put("fdRemindDistanceTime", fdRemindDistanceTime);
            urlVariables.put("docContent", docContent);
            urlVariables.put("fdEmcee", fdEmcee);
            // Unlike the primitive fdIsRemind, this boxed Boolean may arrive as null.
            urlVariables.put("fdQuanShiMeetingFlag", fdQuanShiMeetingFlag);
            urlVariables.put("fdNotifyType", fdNotifyType);
            urlVariables.put("token", token);
            urlVariables.put("fdFinishTime", fdFinishTime);
            urlVariables.put("method", method);
            urlVariables.put("fdIsRemind", fdIsRemind);
            urlVariables.put("fdKmMeetingMainCopyPerson", fdKmMeetingMainCopyPerson);
            urlVariables.put("fdOtherAttendPerson", fdOtherAttendPerson);
            urlVariables.put("loginName", loginName);
            urlVariables.put("fdKmMeetingMainAttendPerson", fdKmMeetingMainAttendPerson);
            // A class literal cannot carry a generic element type, so the concrete
            // List_InitMeetingResult class is requested. The Gson converter reads into it, and
            // since it is assignable to List<InitMeetingResult>, the body is returned as is.
            ResponseEntity<List_InitMeetingResult> responseEntity = restTemplate.exchange(rootUrl.concat("{token}&s_bean=kmMeetingCreateMeetingService&docSubject={docSubject}&fdOtherHoldPlace={fdOtherHoldPlace}&fdStartDate={fdStartDate}&fdStartTime={fdStartTime}&fdFinishDate={fdFinishDate}&fdFinishTime={fdFinishTime}&loginName={loginName}&fdEmcee={fdEmcee}&fdQuanShiMeetingFlag={fdQuanShiMeetingFlag}&fdKmMeetingMainAttendPerson={fdKmMeetingMainAttendPerson}&fdOtherAttendPerson={fdOtherAttendPerson}&fdKmMeetingMainCopyPerson={fdKmMeetingMainCopyPerson}&docContent={docContent}&fdIsRemind={fdIsRemind}&fdBeforeStartTimeRemind={fdBeforeStartTimeRemind}&fdRemindDistanceTime={fdRemindDistanceTime}&fdNotifyType={fdNotifyType}&method={method}"), HttpMethod.GET, requestEntity, List_InitMeetingResult.class, urlVariables);
            result = responseEntity.getBody();
        } catch (NestedRuntimeException nestedRuntimeException) {
            if (restErrorHandler==null) {
                throw nestedRuntimeException;
            }
            restErrorHandler.onRestClientExceptionThrown(nestedRuntimeException);
        }
        return result;
   }

    @Override
    public List<MeetingResult> getMeetingList(String token, String fdStartDateBegin, String fdStartDateEnd, int pageno) {
        // null when a registered error handler absorbed a failure.
        List<MeetingResult> result = null;
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            HashMap<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("token", token);
            // pageno is boxed to an Integer, so page 2 yields pageno=2. rowsize and the flag are
            // literals in the template and need no entries here.
            urlVariables.put("pageno", pageno);
            urlVariables.put("fdStartDateEnd", fdStartDateEnd);
            urlVariables.put("fdStartDateBegin", fdStartDateBegin);
            // The concrete List_MeetingResult class stands in for List<MeetingResult> so the Gson
            // converter knows the element type.
            ResponseEntity<List_MeetingResult> responseEntity = restTemplate.exchange(rootUrl.concat("{token}&s_bean=kmReviewMeetingService&rowsize=100&fdQuanShiMeetingFlag=1&fdStartDateBegin={fdStartDateBegin}&fdStartDateEnd={fdStartDateEnd}&pageno={pageno}"), HttpMethod.GET, requestEntity, List_MeetingResult.class, urlVariables);
            result = responseEntity.getBody();
        } catch (NestedRuntimeException nestedRuntimeException) {
            if (restErrorHandler==null) {
                throw nestedRuntimeException;
            }
            restErrorHandler.onRestClientExceptionThrown(nestedRuntimeException);
        }
        return result;
    }

    @Override
    public String initMeetingGet(String token, String docSubject, String fdOtherHoldPlace, String fdStartDate, String fdStartTime,
                                 String fdFinishDate, String fdFinishTime, String loginName, String fdEmcee, Boolean fdQuanShiMeetingFlag,
                                 String fdKmMeetingMainAttendPerson, String fdOtherAttendPerson, String fdKmMeetingMainCopyPerson,
                                 String docContent, boolean fdIsRemind, int fdBeforeStartTimeRemind, int fdRemindDistanceTime,
                                 String fdNotifyType, String method) {
        // Same null-on-handled-failure rule as the other calls.
        String result = null;
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            HashMap<String, Object> urlVariables = new HashMap<String, Object>();
            // Builds the same variable map as initMeeting, key for key, so both calls send
            // identical query strings.
            urlVariables.put("docSubject", docSubject);
            urlVariables.put("fdFinishDate", fdFinishDate);
            urlVariables.put("fdStartTime", fdStartTime);
            urlVariables.put("fdOtherHoldPlace", fdOtherHoldPlace);
            urlVariables.put("fdStartDate", fdStartDate);
            urlVariables.put("fdBeforeStartTimeRemind", fdBeforeStartTimeRemind);
            urlVariables.put("fdRemindDistanceTime", fdRemindDistanceTime);
            urlVariables.put("docContent", docContent);
            urlVariables.put("fdEmcee", fdEmcee);
            urlVariables.put("fdQuanShiMeetingFlag", fdQuanShiMeetingFlag);
            urlVariables.put("fdNotifyType", fdNotifyType);
            urlVariables.put("token", token);
            urlVariables.put("fdFinishTime", fdFinishTime);
            urlVariables.put("method", method);
            urlVariables.put("fdIsRemind", fdIsRemind);
            urlVariables.put("fdKmMeetingMainCopyPerson", fdKmMeetingMainCopyPerson);
            urlVariables.put("fdOtherAttendPerson", fdOtherAttendPerson);
            urlVariables.put("loginName", loginName);
            urlVariables.put("fdKmMeetingMainAttendPerson", fdKmMeetingMainAttendPerson);
            // Only the String.class response type differs from initMeeting; it sends the body
            // through StringHttpMessageConverter instead of Gson.
            ResponseEntity<String> responseEntity = restTemplate.exchange(rootUrl.concat("{token}&s_bean=kmMeetingCreateMeetingService&docSubject={docSubject}&fdOtherHoldPlace={fdOtherHoldPlace}&fdStartDate={fdStartDate}&fdStartTime={fdStartTime}&fdFinishDate={fdFinishDate}&fdFinishTime={fdFinishTime}&loginName={loginName}&fdEmcee={fdEmcee}&fdQuanShiMeetingFlag={fdQuanShiMeetingFlag}&fdKmMeetingMainAttendPerson={fdKmMeetingMainAttendPerson}&fdOtherAttendPerson={fdOtherAttendPerson}&fdKmMeetingMainCopyPerson={fdKmMeetingMainCopyPerson}&docContent={docContent}&fdIsRemind={fdIsRemind}&fdBeforeStartTimeRemind={fdBeforeStartTimeRemind}&fdRemindDistanceTime={fdRemindDistanceTime}&fdNotifyType={fdNotifyType}&method={method}"), HttpMethod.GET, requestEntity, String.class, urlVariables);
            result = responseEntity.getBody();
        } catch (NestedRuntimeException nestedRuntimeException) {
            if (restErrorHandler==null) {
                throw nestedRuntimeException;
            }
            restErrorHandler.onRestClientExceptionThrown(nestedRuntimeException);
        }
        return result;
    }

    @Override
    public List<MeetingInfoResult> getMeetingInfo(String token, String fdId) {
        // null when a registered error handler absorbed a failure.
        List<MeetingInfoResult> result = null;
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            HashMap<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("token", token);
            urlVariables.put("fdId", fdId);
            // Expands to rootUrl + token + "&s_bean=kmMeetingViewService&mipLang=zh&fdId=" + fdId,
            // and reads the JSON reply into List_MeetingInfoResult.
            ResponseEntity<List_MeetingInfoResult> responseEntity = restTemplate.exchange(rootUrl.concat("{token}&s_bean=kmMeetingViewService&mipLang=zh&fdId={fdId}"), HttpMethod.GET, requestEntity, List_MeetingInfoResult.class, urlVariables);
            result = responseEntity.getBody();
        } catch (NestedRuntimeException nestedRuntimeException) {
            // Rethrows when no handler is set; otherwise the handler is told and null is returned.
            if (restErrorHandler==null) {
                throw nestedRuntimeException;
            }
            restErrorHandler.onRestClientExceptionThrown(nestedRuntimeException);
        }
        return result;
    }
}

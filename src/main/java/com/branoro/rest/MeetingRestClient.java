/*
 * Describes the meeting service's HTTP GET calls. Each method's URL template is appended to the
 * root URL, and its {name} placeholders are filled from the parameters of the same name. Replies
 * are read either as plain text or as JSON through the two listed converters, chosen by the
 * declared return type. The extended interfaces add root URL, header, cookie, authentication,
 * error handler and RestTemplate access, which MeetingRestClient_ implements.
 */
package com.branoro.rest;

import com.branoro.rest.converter.MeetingGsonHttpMessageConverter;
import com.branoro.rest.result.InitMeetingResult;
import com.branoro.rest.result.MeetingInfoResult;
import com.branoro.rest.result.MeetingResult;

import java.util.List;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.MediaType;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientHeaders;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * StringHttpMessageConverter serves the String return types, and the Gson converter serves the
 * list return types.
 */
@Rest(converters = {StringHttpMessageConverter.class, MeetingGsonHttpMessageConverter.class})
public interface MeetingRestClient extends RestClientErrorHandling, RestClientHeaders, RestClientRootUrl, RestClientSupport {

    // Every template begins with {token} and contains no '?', so the root URL and token together
    // must supply everything before the first '&'. The JSON reply is parsed into InitMeetingResult
    // items.
    @Get("{token}&s_bean=kmMeetingCreateMeetingService&docSubject={docSubject}&fdOtherHoldPlace={fdOtherHoldPlace}&fdStartDate={fdStartDate}&fdStartTime={fdStartTime}&fdFinishDate={fdFinishDate}&fdFinishTime={fdFinishTime}&loginName={loginName}&fdEmcee={fdEmcee}&fdQuanShiMeetingFlag={fdQuanShiMeetingFlag}&fdKmMeetingMainAttendPerson={fdKmMeetingMainAttendPerson}&fdOtherAttendPerson={fdOtherAttendPerson}&fdKmMeetingMainCopyPerson={fdKmMeetingMainCopyPerson}&docContent={docContent}&fdIsRemind={fdIsRemind}&fdBeforeStartTimeRemind={fdBeforeStartTimeRemind}&fdRemindDistanceTime={fdRemindDistanceTime}&fdNotifyType={fdNotifyType}&method={method}")
    @Accept(MediaType.APPLICATION_JSON)
    List<InitMeetingResult> initMeeting(String token, String docSubject, String fdOtherHoldPlace, String fdStartDate,
                                        String fdStartTime, String fdFinishDate, String fdFinishTime, String loginName, String fdEmcee,
                                        Boolean fdQuanShiMeetingFlag, String fdKmMeetingMainAttendPerson, String fdOtherAttendPerson,
                                        String fdKmMeetingMainCopyPerson, String docContent, boolean fdIsRemind, int fdBeforeStartTimeRemind,
                                        int fdRemindDistanceTime, String fdNotifyType, String method);


    // Same URL and parameters as initMeeting, but the reply body comes back unparsed as a String.
    @Get("{token}&s_bean=kmMeetingCreateMeetingService&docSubject={docSubject}&fdOtherHoldPlace={fdOtherHoldPlace}&fdStartDate={fdStartDate}&fdStartTime={fdStartTime}&fdFinishDate={fdFinishDate}&fdFinishTime={fdFinishTime}&loginName={loginName}&fdEmcee={fdEmcee}&fdQuanShiMeetingFlag={fdQuanShiMeetingFlag}&fdKmMeetingMainAttendPerson={fdKmMeetingMainAttendPerson}&fdOtherAttendPerson={fdOtherAttendPerson}&fdKmMeetingMainCopyPerson={fdKmMeetingMainCopyPerson}&docContent={docContent}&fdIsRemind={fdIsRemind}&fdBeforeStartTimeRemind={fdBeforeStartTimeRemind}&fdRemindDistanceTime={fdRemindDistanceTime}&fdNotifyType={fdNotifyType}&method={method}")
    @Accept(MediaType.APPLICATION_JSON)
    String initMeetingGet(String token, String docSubject, String fdOtherHoldPlace, String fdStartDate, String fdStartTime,
                          String fdFinishDate, String fdFinishTime, String loginName, String fdEmcee, Boolean fdQuanShiMeetingFlag,
                          String fdKmMeetingMainAttendPerson, String fdOtherAttendPerson, String fdKmMeetingMainCopyPerson,
                          String docContent, boolean fdIsRemind, int fdBeforeStartTimeRemind, int fdRemindDistanceTime,
                          String fdNotifyType, String method);

    // Only token and fdId vary; the reply is returned as raw text.
    @Get("{token}&s_bean=kmMeetingQuanShiRemindServiceImp&fdId={fdId}")
    @Accept(MediaType.APPLICATION_JSON)
    String remindMeetingLink(String token, String fdId);

    // rowsize=100 and fdQuanShiMeetingFlag=1 are fixed in the template; callers choose only the
    // start-date range and the page number.
    @Get("{token}&s_bean=kmReviewMeetingService&rowsize=100&fdQuanShiMeetingFlag=1&fdStartDateBegin={fdStartDateBegin}&fdStartDateEnd={fdStartDateEnd}&pageno={pageno}")
    @Accept(MediaType.APPLICATION_JSON)
    List<MeetingResult> getMeetingList(String token, String fdStartDateBegin, String fdStartDateEnd, int pageno);



    // mipLang is fixed to zh; only token and fdId are substituted.
    @Get("{token}&s_bean=kmMeetingViewService&mipLang=zh&fdId={fdId}")
    @Accept(MediaType.APPLICATION_JSON)
    List<MeetingInfoResult> getMeetingInfo(String token, String fdId);

}

/*
 * Declares the calls to the main back end, whose client AndroidAnnotations generates. It fills
 * every {name} placeholder from the parameter of the same name and sends a POST's one unnamed
 * parameter as the request body. The reply is read by the first listed converter that fits the
 * return type: raw text for String methods, Gson for the result classes. Every path is relative,
 * so the root URL must be set through setRootUrl before the first call.
 */
package com.branoro.rest;

import com.branoro.model.ModuleInfo;
import com.branoro.rest.request.CheckinsTagsRequest;
import com.branoro.rest.request.FeedbackRequest;
import com.branoro.rest.request.ForgetPasswordRequest;
import com.branoro.rest.request.LoginRequest;
import com.branoro.rest.request.MonitorRequest;
import com.branoro.rest.request.SecretLoginRequest;
import com.branoro.rest.request.UpdatePwdRequest;
import com.branoro.rest.request.UpdateTokenRequest;
import com.branoro.rest.request.WidgetPostSettingRequest;
import com.branoro.rest.result.AppResult;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.LoginResult;
import com.branoro.rest.result.PersonCountResult;
import com.branoro.rest.result.QuickFeedbackResult;
import com.branoro.rest.result.ServiceNoResult;
import com.branoro.rest.result.SplashInfoResult;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.rest.result.UpdateTokenResult;
import com.branoro.rest.result.UserDetailResult;
import com.branoro.rest.result.VersionResult;
import com.branoro.rest.result.WidgetMuteResult;
import com.branoro.rest.result.YzxClientResult;

import java.util.List;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The main back end (root R.string.base_ws, set in ConnectApplication): login and session, the
 * module store, counts, settings and feedback. Request bodies go out as JSON and replies are read
 * by Gson, except the String replies. The session key travels in the query.
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface MdRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // Sends no session key; the credentials travel only in the JSON body.
    @Post("/login")
    LoginResult<LoginResult.Content> getLogin(LoginRequest request);

    // The same login with the captcha text, used after repeated failures.
    @Post("/loginNew")
    LoginResult<LoginResult.Content> getLoginNew(LoginRequest request);

    // Like getLogin, posted without a session key; only the path and request type differ.
    @Post("/secretLogin")
    LoginResult<LoginResult.Content> getSecretLogin(SecretLoginRequest request);

    // All three credentials go as query values, so each is URL-encoded into the address rather
    // than sent in a body.
    @Get("/logout?sessionKey={sessionKey}&cookie={cookie}&ssoToken={ssoToken}")
    BaseResult getLogout(String sessionKey, String cookie, String ssoToken);

    // Renews the cookie and SSO token after checking the user's password again.
    @Post("/token/update?sessionKey={sessionKey}")
    UpdateTokenResult updateToken(UpdateTokenRequest request, String sessionKey);

    // Renews the cookie and SSO token of a session opened with a device key.
    @Get("/token/refresh?sessionKey={sessionKey}")
    UpdateTokenResult updateToken(String sessionKey);

    // StringHttpMessageConverter hands back the raw reply text, so the caller has to parse it
    // itself.
    @Post("/checkinsTags")
    String checkinsTags(CheckinsTagsRequest request);

    // Same query and AppResult reply as getPlugins; only the path tells modules from plugins.
    @Get("/modules?uid={uid}&appKey={appKey}&appVersion={appVersion}&platform={platform}&sessionKey={sessionKey}")
    AppResult getModule(String uid, String appKey, String appVersion, String platform, String sessionKey);

    // The user's own choice for these modules (favorited, favSortNum, favTime, display_type),
    // which /modules answers from then on.
    @Post("/modules/favorite?uid={uid}&appKey={appKey}&sessionKey={sessionKey}")
    BaseResult favoriteModules(List<ModuleInfo> modules, String uid, String appKey, String sessionKey);

    @Get("/plugins?uid={uid}&appKey={appKey}&appVersion={appVersion}&platform={platform}&sessionKey={sessionKey}")
    AppResult getPlugins(String uid, String appKey, String appVersion, String platform, String sessionKey);

    @Get("/yzxClient?jid={jid}&sessionKey={sessionKey}")
    YzxClientResult getYzxClient(String jid, String sessionKey);

    // Placeholders are filled by name, so this parameter order need not match the order in the
    // query string.
    @Get("/version?uid={uid}&platform={platform}&sessionKey={sessionKey}&appKey={appKey}")
    VersionResult getVersionUpdate(String uid, String platform, String sessionKey, String appKey);

    // Carries neither uid nor session key, only the device and appKey.
    @Get("/splash?device={device}&appKey={appKey}")
    SplashInfoResult getSplashInfo(String device, String appKey);

    @Get("/feedback/quick?sessionKey={sessionKey}")
    QuickFeedbackResult getQuickFeedbackList(String sessionKey);

    // The request comes before the session key here, which works because the body is the one
    // parameter not named in the path.
    @Post("/feedback?sessionKey={sessionKey}")
    BaseResult sendComment(FeedbackRequest request, String sessionKey);

    // Posted without any session key, unlike updatePwd below.
    @Post("/password/forget")
    BaseResult commitForgetPwd(ForgetPasswordRequest request);

    @Post("/password/update?sessionKey={sessionKey}")
    BaseResult updatePwd(UpdatePwdRequest request, String sessionKey);

    @Post("/widget/monitor?sessionKey={sessionKey}")
    BaseResult monitorWidget(MonitorRequest request, String sessionKey);

    // Authenticated by the SSO token rather than the session key that most calls here carry.
    @Get("/user/detail?jid={jid}&ssoToken={ssoToken}")
    UserDetailResult getUserDetail(String jid, String ssoToken);

    // Takes the same six query values as getPersonCountStr, which returns the unparsed text
    // instead of a PersonCountResult.
    @Get("/count/person?uid={uid}&platform={platform}&appKey={appKey}&sessionKey={sessionKey}&appVersion={appVersion}&ssoToken={ssoToken}")
    PersonCountResult getPersonCountData(String uid, String platform, String appKey, String sessionKey, String appVersion, String ssoToken);

    // The person counts as text, in the same JSON form.
    @Get("/count/person/text?uid={uid}&platform={platform}&appKey={appKey}&sessionKey={sessionKey}&appVersion={appVersion}&ssoToken={ssoToken}")
    String getPersonCountStr(String uid, String platform, String appKey, String sessionKey, String appVersion, String ssoToken);

    // The task counterpart of getPersonCountData; getTaskCountStr below takes the same values and
    // returns the reply as text.
    @Get("/count/task?uid={uid}&platform={platform}&appKey={appKey}&sessionKey={sessionKey}&appVersion={appVersion}&ssoToken={ssoToken}")
    TaskCountResult getTaskCountData(String uid, String platform, String appKey, String sessionKey, String appVersion, String ssoToken);

    @Get("/count/task/text?uid={uid}&platform={platform}&appKey={appKey}&sessionKey={sessionKey}&appVersion={appVersion}&ssoToken={ssoToken}")
    String getTaskCountStr(String uid, String platform, String appKey, String sessionKey, String appVersion, String ssoToken);

    @Get("/serviceNo?sessionKey={sessionKey}")
    ServiceNoResult getServiceNo(String sessionKey);

    // Reads the mute settings by uid and appKey; updateWidgetMuteList posts to the same path, told
    // apart only by the HTTP method.
    @Get("/widget/mute?uid={uid}&appKey={appKey}&sessionKey={sessionKey}")
    WidgetMuteResult getWidgetMute(String uid, String appKey, String sessionKey);

    @Post("/widget/mute?sessionKey={sessionKey}")
    BaseResult updateWidgetMuteList(WidgetPostSettingRequest request, String sessionKey);
}

/*
 * Wraps the meeting REST client as an app-wide singleton that adds the signed-in user's token to
 * each call. After injection it sets up the client once: root URL, error handler and an HTTPS
 * request factory with a read timeout. Each public method then reads "user_ssotoken" from the
 * shared configuration and passes it as the first argument of the matching client call. The client
 * is only usable once afterInject has run, because its root URL and request factory are set there.
 */
package com.branoro.bean;

import com.branoro.common.config.URL;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.MeetingRestClient;
import com.branoro.rest.request.InitMeetingRequest;
import com.branoro.rest.result.InitMeetingResult;
import com.branoro.rest.result.MeetingInfoResult;
import com.branoro.rest.result.MeetingResult;
import com.branoro.wallet.tool.HttpUtils_2;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

@EBean(scope = EBean.Scope.Singleton)
public class MeetingBean extends BaseBean {
    @RestService
    MeetingRestClient mClient;
    @Bean
    MdRestErrorHandler restErrorHandler;
    @Bean
    RyConfigBean configBean;

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
        initMeetingRestClient();
    }

    /**
     * 30 * 1000 gives a 30000 ms read timeout. The factory replaces the template's request
     * factory, so every call made through mClient uses the HTTPS client from HttpUtils_2 and this
     * timeout.
     */
    private void initMeetingRestClient() {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        factory.setReadTimeout(30 * 1000);
        factory.setHttpClient(HttpUtils_2.getHttpsClient());
        mClient.setRootUrl(URL.BASE_MEETING);
        mClient.setRestErrorHandler(restErrorHandler);
        mClient.getRestTemplate().setRequestFactory(factory);
    }

    /**
     * The token is read from configuration on every call rather than kept in a field. A token that
     * changes after login is therefore used on the next request.
     */
    public List<MeetingResult> getMeetingList(String fdStartDateBegin, String fdStartDateEnd, int pageno) {
        String userToken = configBean.getConfiguration().getString("user_ssotoken");
        return mClient.getMeetingList(userToken, fdStartDateBegin, fdStartDateEnd, pageno);
    }

    public List<InitMeetingResult> InitMeetingGet(InitMeetingRequest fd) {
        String userToken = configBean.getConfiguration().getString("user_ssotoken");
        // Each request field is passed as a separate positional argument in the order initMeeting
        // declares. Adding a field to InitMeetingRequest means updating this call as well.
        return mClient.initMeeting(userToken, fd.getDocSubject(), fd.getFdOtherHoldPlace(), fd.getFdStartDate(), fd.getFdStartTime(), fd.getFdFinishDate(), fd.getFdFinishTime(), fd.getLoginName(), fd.getFdEmcee(), fd.isFdQuanShiMeetingFlag(), fd.getFdKmMeetingMainAttendPerson(), fd.getFdOtherAttendPerson(), fd.getFdKmMeetingMainCopyPerson(), fd.getDocContent(), fd.isFdIsRemind(), fd.getFdBeforeStartTimeRemind(), fd.getFdRemindDistanceTime(),fd.getFdNotifyType(),fd.getMethod());
    }
    public List<MeetingInfoResult> getMeetingInfo(String fdId) {
        String userToken = configBean.getConfiguration().getString("user_ssotoken");
        return mClient.getMeetingInfo(userToken,fdId);
    }
    /**
     * Returns the client's raw String response without checking it.
     */
    public String reMindMeetingLink (String fdId){
        String userToken = configBean.getConfiguration().getString("user_ssotoken");
        return mClient.remindMeetingLink(userToken,fdId);
    }
}

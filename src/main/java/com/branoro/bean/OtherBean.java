/*
 * Sets up the REST client for banner requests and forwards calls to it. After injection it gives
 * the client its root URL from base_other, its error handler and a request factory with a 5000 ms
 * read timeout. getBanners then passes each request on with the configured app key, so it works
 * only after afterInject has run.
 */
package com.branoro.bean;

import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.OtherRestClient;
import com.branoro.rest.result.BannerResult;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@EBean(scope = EBean.Scope.Singleton)
public class OtherBean extends BaseBean {
    @StringRes
    String base_appkey;

    @StringRes
    String base_other;

    @RestService
    OtherRestClient otherRestClient;

    @Bean
    MdRestErrorHandler restErrorHandler;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        initMeetingRestClient();
    }

    private void initMeetingRestClient() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Only the read timeout is set, to 5 seconds; the connect timeout keeps the factory's
        // default.
        requestFactory.setReadTimeout(5000);
        otherRestClient.setRootUrl(base_other);
        otherRestClient.setRestErrorHandler(restErrorHandler);
        otherRestClient.getRestTemplate().setRequestFactory(requestFactory);
    }

    /**
     * The HTTP call runs synchronously on the caller's thread, and errors are handled by
     * restErrorHandler.
     */
    public BannerResult getBanners(int top, String uid) {
        return otherRestClient.getBanner(top, base_appkey, uid);
    }

}

/*
 * Singleton that hands out the shared generated ChainRestClient. Each getClient call reconfigures
 * that client before returning it: root URL from the base_ws string resource, the shared error
 * handler, and a new request factory with a 60000 ms (60 second) read timeout. The settings land
 * on the one shared client, so any caller's change to it is overwritten on the next getClient
 * call.
 */
package com.veldevia.chain.bean;

import com.branoro.bean.BaseBean;
import com.branoro.rest.MdRestErrorHandler;
import com.veldevia.chain.rest.ChainRestClient;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@EBean(scope = EBean.Scope.Singleton)
public class ChainRestBean extends BaseBean {

    @StringRes
    String base_ws;

    @Bean
    MdRestErrorHandler restErrorHandler;

    @Override
    @AfterInject
    protected void afterInject(){
        super.afterInject();
    }

    @RestService
    ChainRestClient restClient;

    public ChainRestClient getClient(){
        // A new factory is made on every call and replaces the one in the client's RestTemplate;
        // only the read timeout is changed from its defaults.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setReadTimeout(60000);
        restClient.setRootUrl(base_ws);
        restClient.setRestErrorHandler(restErrorHandler);
        restClient.getRestTemplate().setRequestFactory(simpleClientHttpRequestFactory);
        return restClient;
    }

}

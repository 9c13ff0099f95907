package com.branoro.rest;

import com.branoro.rest.request.StatRequest;
import com.branoro.rest.request.SubcriptionRequest;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.KeywordResult;
import com.branoro.rest.result.MenuResult;
import com.branoro.rest.result.ServiceListResult;
import com.branoro.rest.result.ServicePushNeedConfimResult;
import com.branoro.rest.result.ServicePushResult;
import com.branoro.rest.result.ServiceResult;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The service-account back end (root R.string.base_mxp): the accounts, subscriptions, menus,
 * keyword replies and the pushed messages.
 */
@Rest(converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface ServiceRestClient extends RestClientErrorHandling, RestClientRootUrl, RestClientSupport {

    // type 1: the accounts the user subscribes to; type 2: the ones the user may still subscribe
    // to. category -1 means every category.
    @Get("/services?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&type={type}&category={category}")
    ServiceListResult getServiceAll(String sessionKey, String appKey, String uid, int type, int category);

    @Get("/services/search?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&name={name}")
    ServiceListResult getServiceForName(String sessionKey, String appKey, String uid, String name);

    @Get("/service?sessionKey={sessionKey}&sid={sid}&appKey={appKey}")
    ServiceResult getServiceById(String sessionKey, String sid, String appKey);

    // status "1" turns the account's pushes on for the user, "0" off.
    @Get("/service/push?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&sid={sid}&status={status}")
    BaseResult getPushSwitch(String sessionKey, String appKey, String uid, String sid, String status);

    @Get("/service/menu?sessionKey={sessionKey}&sid={sid}")
    MenuResult getMenuById(String sessionKey, String sid);

    @Get("/service/keyword?sessionKey={sessionKey}&serviceId={serviceId}&keyword={keyword}")
    KeywordResult matchKeyword(String sessionKey, String serviceId, String keyword);

    @Post("/stat")
    BaseResult getStat(StatRequest request);

    // The reply carries the account's welcome message.
    @Post("/subscription/add?sessionKey={sessionKey}")
    KeywordResult addSubcription(String sessionKey, SubcriptionRequest request);

    @Post("/subscription/delete?sessionKey={sessionKey}")
    BaseResult delSubcription(String sessionKey, SubcriptionRequest request);

    // The messages after lastId, with the new last id; delivery is confirmed below.
    @Get("/push/fetch?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&serviceId={serviceId}&deviceId={deviceId}&lastId={lastId}")
    ServicePushNeedConfimResult getFetchNeedConfim(String sessionKey, String appKey, String uid, String serviceId, String deviceId, int lastId);

    @Get("/push/confirm?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&serviceId={serviceId}&deviceId={deviceId}&oldLastId={oldLastId}&resultSize={resultSize}&isNewPhone={isNewPhone}&lastId={lastId}")
    BaseResult confirm_has_received(String sessionKey, String appKey, String uid, String serviceId, String deviceId, int oldLastId, int resultSize, boolean isNewPhone, int lastId);

    // Pages count from 1, newest messages first.
    @Get("/history?sessionKey={sessionKey}&appKey={appKey}&uid={uid}&sid={sid}&page={page}")
    ServicePushResult getHistory(String sessionKey, String appKey, String uid, String sid, int page);
}

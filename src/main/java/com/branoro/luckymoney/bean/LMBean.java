/*
 * Singleton client for the red-envelope REST service. Each public call turns its request object
 * into a sorted key/value map, builds a fresh LMRestClient whose interceptor carries a header
 * signed over that map, and posts the map as form fields. The signature needs a server nonce.
 * updateNonce caches it in memory, refreshes it at most once per DELAY and tracks the last refresh
 * time in configuration. After a login in the CONNECT pack type, a background timer refreshes it
 * at once and then hourly. LMRestHandlerBean reads the status messages built in afterInject to
 * turn failed results into toasts.
 */
package com.branoro.luckymoney.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branoro.ConnectApplication;
import com.branoro.bean.BaseBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.MD5Util;
import com.branoro.luckymoney.model.LMBase;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByJidInfo;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByReceivedIdInfo;
import com.branoro.luckymoney.model.LMGetStatisticalByReceivedIdInfo;
import com.branoro.luckymoney.model.LMHeaderInfo;
import com.branoro.luckymoney.model.LMNonceInfo;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMSendAgainInfo;
import com.branoro.luckymoney.model.LMSplitRedEnvelopeInfo;
import com.branoro.luckymoney.model.LMStatusCodeInfo;
import com.branoro.luckymoney.rest.LMRestClient;
import com.branoro.luckymoney.rest.LMRestClient_;
import com.branoro.luckymoney.rest.request.GenerateRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeByJidRequest;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeByReceivedIdRequest;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeStatisticalRequest;
import com.branoro.luckymoney.rest.request.RobRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.SaveMessageRequest;
import com.branoro.luckymoney.rest.request.SendRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.SplitRedEnvelopeRequest;
import com.branoro.luckymoney.rest.request.StatisticalByReceivedIdRequest;
import com.branoro.tool.http.HttpUtil;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@EBean(scope = EBean.Scope.Singleton)
public class LMBean extends BaseBean {

    @App
    ConnectApplication application;
    @StringRes
    String base_lm_url;
    @StringRes
    String base_appkey;
    @Bean
    RyConfigBean configBean;

    /**
     * Last nonce fetched from the server; it is kept only in memory, so it is empty after a
     * restart and the next updateNonce fetches a new one.
     */
    String nonce;
    /**
     * Maps server status codes to user-facing messages; filled in afterInject and read through
     * getStatuscodeMap.
     */
    HashMap<Integer, String> statusMessages;

    /**
     * Daemon timer that refreshes the nonce; at most one is kept, because a new login cancels the
     * previous one.
     */
    Timer timer;

    /**
     * Refresh interval in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000, one hour; used both as the
     * nonce's maximum age and as the timer period.
     */
    int DELAY = 1 * 60 * 60 * 1000; // 1 hr

    /**
     * Supplies the random part of each header's cnonce.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
        // Code 1 is the one LMRestHandlerBean.checkResult treats as success; for a code missing
        // here it falls back to a generic server-error message.
        statusMessages = new HashMap<Integer, String>();
        statusMessages.put(1, "成功");
        statusMessages.put(2, "失败");
        statusMessages.put(3, "异常");
        statusMessages.put(4, "参数错误");
        statusMessages.put(10, "手慢了,红包派完了");
        statusMessages.put(11, "抢到了");
        statusMessages.put(12, "抢过了");
        statusMessages.put(13, "手慢了,红包派完了");
        statusMessages.put(14, "拆到了");
        statusMessages.put(15, "拆过了");
        statusMessages.put(16, "抱歉，您没有得奖，请继续努力");
        statusMessages.put(17, "手慢了,红包过期了");
        statusMessages.put(20, "金额数据不对，最多保留两位小数！");
        statusMessages.put(21, "数量不对！");
        statusMessages.put(22, "人数太多，钱不够分！");
        statusMessages.put(23, "钱太多了！");
        statusMessages.put(31, "支付失败");
        statusMessages.put(40001, "红包已经抢完，不能继续发此红包！");
    }

    /**
     * Every call builds a new client with a 30-second read timeout, the HTTPS client from HttpUtil
     * and LMRestHandlerBean as the error handler. A signed header is attached through an
     * interceptor only when a parameter map is given; calls without one go out unsigned.
     */
    private LMRestClient getRestClient(TreeMap<String, String> map) {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setReadTimeout(30000);
        requestFactory.setHttpClient(HttpUtil.getHttpsClient());
        LMRestClient restClient = new LMRestClient_(context);
        restClient.setRootUrl(base_lm_url);
        restClient.setRestErrorHandler(LMRestHandlerBean_.getInstance_(context));
        restClient.getRestTemplate().setRequestFactory(requestFactory);
        // getNonce takes the unsigned path. This matters because createHeader calls updateNonce,
        // which may call getNonce, so signing the nonce request would recurse.
        if (map != null) {
            LMRestInterceptor restInterceptor = LMRestInterceptor_.getInstance_(context);
            LMHeaderInfo headerInfo = createHeader(map);
            restInterceptor.setLMHeaderInfo(headerInfo);
            ArrayList<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
            interceptors.add(restInterceptor);
            restClient.getRestTemplate().setInterceptors(interceptors);
        }
        return restClient;
    }

    private LMRestClient getRestClient() {
        return getRestClient(null);
    }

    public LMStatusCodeInfo getStatuscode() {
        return getRestClient().statuscode();
    }

    public HashMap<Integer, String> getStatuscodeMap() {
        return statusMessages;
    }

    public LMNonceInfo getNonce() {
        return getRestClient().getNonce();
    }

    public LMRedEnvelopeInfo generateRedEnvelope(GenerateRedEnvelopeRequest request) {
        // Every request method below follows the same three steps: flatten the request to a sorted
        // map, build a client signed over that map, and post the same map as form fields, so the
        // signed and sent values match.
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.generateRedEnvelope(createMultiValueMap(map)));
    }

    public LMRedEnvelopeInfo getRedEnvelope(GetRedEnvelopeRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.getRedEnvelope(createMultiValueMap(map)));
    }

    public LMBase robRedEnvelope(RobRedEnvelopeRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.robRedEnvelope(createMultiValueMap(map)));
    }

    public LMSplitRedEnvelopeInfo splitRedEnvelope(SplitRedEnvelopeRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.splitRedEnvelope(createMultiValueMap(map)));
    }

    public LMBase saveMessage(SaveMessageRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.saveMessage(createMultiValueMap(map)));
    }

    public LMSendAgainInfo sendRedEnvelope(SendRedEnvelopeRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.sendRedEnvelope(createMultiValueMap(map)));
    }

    public LMGetStatisticalByReceivedIdInfo getRedEnvelopeStatisticalByJid(
            GetRedEnvelopeStatisticalRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.getRedEnvelopeStatisticalByJid(createMultiValueMap(map)));
    }

    public LMGetRedEnvelopeByJidInfo getRedEnvelopeByJid(GetRedEnvelopeByJidRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.getRedEnvelopeByJid(createMultiValueMap(map)));
    }

    public LMGetStatisticalByReceivedIdInfo getRedEnvelopeStatisticalByReceivedId(
            StatisticalByReceivedIdRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.getRedEnvelopeStatisticalByReceivedId(createMultiValueMap(map)));
    }

    public LMGetRedEnvelopeByReceivedIdInfo getRedEnvelopeByReceivedId(
            GetRedEnvelopeByReceivedIdRequest request) {
        TreeMap<String, String> map = createTreeMap(request);
        LMRestClient restClient = getRestClient(map);
        return check(restClient.getRedEnvelopeByReceivedId(createMultiValueMap(map)));
    }

    private <T> T check(T result) {
        return result;
    }

    /**
     * Round-trips the object through JSON to get a TreeMap<String, String>, whose keys come out in
     * ascending order; that order fixes the signature string. Gson leaves out null fields by
     * default, so they are neither sent nor signed, and fields must be JSON primitives to fit
     * String values.
     */
    private TreeMap createTreeMap(Object object) {
        Gson gson = new Gson();
        // 创建Map
        Type type = new TypeToken<TreeMap<String, String>>() {
        }.getType();
        return gson.fromJson(gson.toJson(object), type);
    }

    /**
     * Copies the sorted map into a form map in the same iteration order, one value per key.
     */
    private MultiValueMap createMultiValueMap(TreeMap<String, String> map) {
        MultiValueMap<String, String> valueMap = new LinkedMultiValueMap<String, String>();
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            valueMap.add((String) entry.getKey(), (String) entry.getValue());
        }
        return valueMap;
    }

    /**
     * Signs the request. Non-empty values are joined as key=value& in the TreeMap's key order,
     * then appKey and nonce are appended last rather than sorted in, and the uppercased MD5 of the
     * whole string becomes the sign. For {amount=5, count=2, memo=} with nonce n and app key k,
     * the signed string is amount=5&count=2&appKey=k&nonce=n, and memo is skipped as empty.
     */
    private LMHeaderInfo createHeader(TreeMap<String, String> finalData) {
        LMHeaderInfo info = new LMHeaderInfo();
        // May block on a network fetch when the nonce is missing or older than DELAY.
        String nonceStr = updateNonce();
        String appKeyStr = base_appkey;

        StringBuilder secretContent = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = finalData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            if (!TextUtils.isEmpty(val)) {
                secretContent.append(key).append("=").append(val).append("&");
            }
        }

        secretContent.append("appKey=").append(appKeyStr).append("&").append("nonce=")
                .append(nonceStr);
        info.setAppKey(appKeyStr);
        info.setNonce(nonceStr);
        info.setSign(MD5Util.getMd5(secretContent.toString()).toUpperCase());
        // The cnonce is the MD5 of the current time in milliseconds plus a random value in [0,1),
        // so each header gets a different value; it is not part of the signed string.
        info.setCnonce(MD5Util.getMd5(String.valueOf(new Date().getTime() + secureRandom.nextDouble())));
        return info;
    }

    /**
     * Returns the cached nonce and fetches a new one only when it is empty or the stored refresh
     * time is at least DELAY ms old; synchronized so the timer thread and request threads do not
     * fetch at once. The refresh time is written only after a non-null reply, and any failure is
     * logged and the previous nonce, possibly null, is returned.
     */
    public synchronized String updateNonce() {
        long lastUpdateNonce = configBean.getConfiguration().getLong(
                "sys_last_update_nonce");
        if (TextUtils.isEmpty(nonce) || (System.currentTimeMillis() - lastUpdateNonce) >= DELAY) {
            try {
                LMNonceInfo nonceInfo = getNonce();
                if (nonceInfo != null) {
                    nonce = nonceInfo.getData();
                    RyConfiguration.Editor editor = configBean.getConfiguration().edit();
                    editor.putLong("sys_last_update_nonce", System.currentTimeMillis());
                    editor.apply();
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
        return nonce;
    }

    /**
     * Only the CONNECT pack type starts the timer; for other types the nonce is refreshed by the
     * first signed request that finds it empty or stale.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (application.getPackType()) {
            case CONNECT:
                try {
                    // Cancels any earlier timer so repeated logins do not stack refresh tasks.
                    stopTimmer();
                    // Runs on a daemon thread, so it does not keep the process alive; the first
                    // run is immediate, then it repeats every DELAY ms.
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateNonce();
                        }
                    }, 0, DELAY);
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
                break;
        }
    }

    /**
     * Cancels the refresh timer and drops the reference; does nothing when no timer is running.
     */
    void stopTimmer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}

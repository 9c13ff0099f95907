/*
 * POST request that sends form parameters and hands the reply to the listener as a JSONObject. In
 * plain mode a 200 body is parsed straight into JSON. After setNeedDecodeAndRSA with
 * needDecodeAndRSA true, the parameters are stamped with a generated secret and replaced by one
 * encrypted "params" entry. The reply is then unwrapped in order: outer JSON, optional decryption,
 * inner JSON, and a SHA1 check of data, secret and key, before data becomes the result.
 * setNeedDecodeAndRSA must run before the parameters are read for sending, since it rewrites them.
 */
package com.telbevo.sdk.net;

import android.content.Context;

import com.telbevo.sdk.DecryptError;
import com.telbevo.sdk.ServerError;
import com.telbevo.sdk.SignError;
import com.telbevo.sdk.entity.ResultInfo;
import com.telbevo.sdk.entity.ResultResponse;
import com.telbevo.sdk.toolbox.GsonTools;
import com.telbevo.sdk.util.LogUtils;
import com.telbevo.sdk.util.TelbevoEncrypt;
import com.telbevo.sdk.util.ShaMD5Utils;
import com.telbevo.sdk.util.StringRandom;
import com.telbevo.volley.DefaultRetryPolicy;
import com.telbevo.volley.NetworkError;
import com.telbevo.volley.NetworkResponse;
import com.telbevo.volley.ParseError;
import com.telbevo.volley.Request;
import com.telbevo.volley.Response;
import com.telbevo.volley.RetryPolicy;
import com.telbevo.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectPostRequest extends Request {

	private Context context;
	private Map params;
	private String secret;
	private String key;
	private Response.Listener mListener;
	private boolean needDecodeAndRSA;
	private boolean decode;
	private String signature;

	/**
	 * Socket timeout in milliseconds for the retry policy; change it through setTIME_OUT so the
	 * policy is rebuilt.
	 */
	private int TIME_OUT = 5000;

	public JsonObjectPostRequest(Context context, String key,String url,
			Response.Listener listener, Response.ErrorListener errorListener,
			Map params) {
		super(Method.POST, url, errorListener);
		setShouldCache(false);
		this.context = context;
		this.mListener = listener;
		this.params = params;
		// Decryption defaults to on, but it only matters once setNeedDecodeAndRSA enables the
		// wrapped format.
		this.decode = true;
		this.key = key;
		// The overridden setRetryPolicy ignores its argument, so this installs a 5000 ms policy
		// with no retries.
		setRetryPolicy(getRetryPolicy());

	}

	@Override
	protected void deliverResponse(Object response) {

		// The cast holds because parseNetworkResponse succeeds only with a JSONObject.
		deliverResponse((JSONObject) response);

	}

	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);

	}

	@Override
	public Map getHeaders() {
		Map headers = new HashMap();
		headers.put("Charset", "UTF_8");
		return headers;
	}

	@Override
	protected Map getParams() {
		return params;
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// Zero retries and a backoff multiplier of 1.0 mean exactly one attempt.
		return new DefaultRetryPolicy(TIME_OUT, 0, 1.0F);
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		try {

			String resource_str;
			// Any status other than 200, including other 2xx codes, becomes a NetworkError.
			if (response.statusCode == 200) {
				resource_str = new String(response.data, "UTF_8");

				if (needDecodeAndRSA) {
					// json解析
					ResultResponse resultresponse = (ResultResponse) GsonTools
							.getPerson(resource_str, ResultResponse.class);
					if (resultresponse == null) {
						return Response.error(new ServerError(response));
					}

					String reault_partams;
					if (decode) {
						try {
							reault_partams = TelbevoEncrypt.seckendecode(
									resultresponse.params, context);
						} catch (Exception e) {
							// 解码错误
							return Response.error(new DecryptError(response));
						}
					} else {
						reault_partams = resultresponse.params;
					}
					LogUtils.e("result", "result:" + reault_partams);
					// json解析
					ResultInfo resultinfo = (ResultInfo) GsonTools.getPerson(
							reault_partams, ResultInfo.class);
					if (resultinfo == null) {
						return Response.error(new ServerError(response));
					}

					// 签名验证
					signature = ShaMD5Utils.SHA1(resultinfo.data + secret + key);
					// A null signature in the reply makes equals return false, so it fails as a
					// SignError instead of throwing.
					if (!signature
							.equals(resultinfo.signature)) {
						// 签名验证错误
						return Response.error(new SignError(response));

					}
					try {
						// Only the inner data string is delivered; if it is not valid JSON the
						// result is a ParseError.
						return Response.success(new JSONObject(
								resultinfo.data), HttpHeaderParser
								.parseCacheHeaders(response));
					} catch (Exception e) {
						return Response.error(new ParseError(response));
					}

				} else {
					// A body that is not JSON throws JSONException, which is caught below as a
					// ParseError.
					return Response.success(new JSONObject(resource_str),
							HttpHeaderParser.parseCacheHeaders(response));
				}
			} else {
				return Response.error(new NetworkError(response));
			}

		} catch (UnsupportedEncodingException e) {
			// 解析错误
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			// 解析错误
			return Response.error(new ParseError(e));
		}

	}

	public void setNeedDecodeAndRSA(boolean decode, boolean needDecodeAndRSA) {
		this.needDecodeAndRSA = needDecodeAndRSA;
		this.decode = decode;
		if (needDecodeAndRSA) {
			if (this.params != null) {
				// 加密参数
				String string_random = StringRandom.getStringRandom();
				long time_millis = System.currentTimeMillis();
				this.secret = time_millis + "." + string_random;
				this.params.put("secret", secret);
				String encode_params = TelbevoEncrypt.seckenencrypt(params,
						context);
				// This clears the caller's own map object, which afterwards holds only the
				// encrypted params entry.
				this.params.clear();
				this.params.put("params", encode_params);
			}

		}

	}

	@Override
	public Request setRetryPolicy(RetryPolicy retryPolicy) {
		// Any policy passed in is replaced by one built from TIME_OUT, so callers cannot change
		// retries or backoff.
		return super.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 0, 1.0F));
	}

	public void setTIME_OUT(int tIME_OUT) {
		TIME_OUT = tIME_OUT;
		// Rebuilds the policy so the new timeout replaces the old one.
		setRetryPolicy(getRetryPolicy());
	}

}

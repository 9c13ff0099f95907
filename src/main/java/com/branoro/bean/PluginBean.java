/*
 * Keeps per-plugin state in an app-wide singleton and answers plugin requests from it. The extras
 * object is replaced by getUrlExtras, createExtra, the map overload of getExtra, setExtras and
 * setExtrasStr, and getExtra hands back whatever was stored last, wrapped in a result object.
 * shakeStart connects a ShakeDetector to a sound and a callback. It keeps the detector and the
 * player in fields so that shakeStop, or a finishing activity, can release them. The remaining
 * fields just hold the service name, user map, listener, identifier and scan data, and
 * getScanLoginUrl appends the current user's ids and token to a URL.
 */
package com.branoro.bean;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.branoro.CoreInjectApplication;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.model.UserInfo;
import com.branoro.plugin.MideaCommonListener;
import com.branoro.widget.ShakeDetector;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件相关逻辑封装
 */
@EBean(scope = EBean.Scope.Singleton)
public class PluginBean extends BaseBean {
	/** 扩展数据 */
	private JSONObject mExtras;
	/** 微服务名称 */
	private String mServiceName;
	/** 摇一摇动作 */
	private ShakeDetector mShakeDetector;
	/** 摇一摇开始时间 */
	private Long mShakeStart;
	/** 摇一摇音效 */
	private MediaPlayer mShakePlayer;

	private Map<String, String> mUserMap;

	private MideaCommonListener mideaCommonListener;
	/** 插件唯一标识 */
	private String openIdentifier;

	/** 扫码链接数据 */
	private String mScanExtras;

	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
	}

	public JSONObject getUrlExtras(String url) {
		// Replaces the stored extras with the URL's query pairs. A URL without '?' yields an empty
		// JSON object, which still counts as set in getExtra.
		mExtras = new JSONObject(getQueryParam(url));
		return mExtras;
	}

	public JSONObject createExtra(Map<String, String> map) {
		mExtras = new JSONObject(map);
		return mExtras;
	}

	/**
	 * Splits the query on '&', then each piece on '='. For example, "a?x=1&y&=2" gives x→"1", y→""
	 * and ""→"2". Keys and values are not URL-decoded.
	 */
	private static Map<String,String> getQueryParam(String url){
		Map<String,String> mapRequest = new HashMap<String,String>();
		String strUrlParam = truncateUrlPage(url);
		if(TextUtils.isEmpty(strUrlParam)){
			return mapRequest;
		}
		String[] arrSplit = strUrlParam.split("[&]");
		for(String strSplit:arrSplit){
			String[] arrSplitEqual = strSplit.split("[=]");
			if(arrSplitEqual.length>1){
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
			}else{
				if(!"".equals(arrSplitEqual[0])){
					mapRequest.put(arrSplitEqual[0], "");
				}
			}
		}
		return mapRequest;
	}
	/**
	 * Returns the text between the first and second '?', or null when there is no '?' or the
	 * trimmed URL is one character long. For example, "p?a=1" gives "a=1" and "p?" gives null.
	 */
	private static String truncateUrlPage(String strURL){
		String strAllParam = null;
		String s = strURL.trim();
		String[] arrSplit = s.split("[?]");
		if(s.length() > 1){
			if(arrSplit.length > 1){
				if(arrSplit[1] != null){
					strAllParam = arrSplit[1];
				}
			}
		}
		return strAllParam;
	}

	/**
	 * Stores the map as the new extras before building the reply, so a successful reply carries
	 * exactly this map.
	 */
	public JSONObject getExtra(Context context, JSONArray args, Map<String,String> map) throws JSONException {
		mExtras = new JSONObject(map);
		return getExtra(context, args);
	}

	/**
	 * Succeeds only when args[0] is a non-empty widget id and extras have been set. For example,
	 * args ["w1"] gives result true, widgetId "w1" and the extras. Null args give result false
	 * with widgetId "". Both messages come from string resources.
	 */
	public JSONObject getExtra(Context context, JSONArray args) throws JSONException {
		String widgetId = "";
		JSONObject jsonResult = new  JSONObject();
		if(args != null) {
			widgetId = args.optString(0);
			if(!TextUtils.isEmpty(widgetId) && mExtras != null){
				jsonResult.put("result", true);
				jsonResult.put("msg", context.getString(R.string.tips_plugin_get_extra_success));
				jsonResult.put("widgetId", widgetId);
				jsonResult.put("extra",mExtras);
				return jsonResult;
			}
		}
		jsonResult.put("result", false);
		jsonResult.put("msg", context.getString(R.string.tips_plugin_get_extra_failed));
		jsonResult.put("widgetId", widgetId);
		return jsonResult;
	}


	public void setExtras(JSONObject extras){
		mExtras = extras;
		return;
	}

	/**
	 * Empty input leaves the extras untouched. Unparseable JSON is printed and also keeps the
	 * previous extras.
	 */
	public void setExtrasStr(String extrasStr){
		if(!TextUtils.isEmpty(extrasStr)){
			try {
				mExtras = new JSONObject(extrasStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return;
	}

	/**
	 * Runs on the UI thread, directly when the caller is already on it. Stopping first releases
	 * any earlier detector and player, so only one shake session is live.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void shakeStart(final Activity activity, final ShakeCallBack callBack) {
		shakeStop();

		final float volume = getVolume();

		// The player is stored in mShakePlayer so releaseShake can free it, while the shake
		// listener below works on this local reference.
		final MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.shake_sound_male);
		mShakePlayer = mediaPlayer;
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
			}
		});

		mShakeDetector = new ShakeDetector(activity);
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
			@Override
			@TargetApi(17)
			public void OnShake() {
				try {
					// 正在播放时，忽略
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						return;
					}

					// 当前页面被关闭时，直接关闭
					if (activity == null || activity.isFinishing()) {
						if (mediaPlayer != null) {
							mediaPlayer.release();
						}
						releaseShake();
						return;
					}
					// shake停止时，直接释放
					if (mShakeDetector == null) {
						return;
					}

					// 距上次shake，时间还很短时，忽略摇一摇
					if (mShakeStart != null && (System.currentTimeMillis() - mShakeStart) < 1500) {
						return;
					}

					mShakeStart = System.currentTimeMillis();
					FxLog.d("shake success, play sound, callback");

					if (mediaPlayer != null) {
						mediaPlayer.start();
					}

					if (callBack != null) {
						callBack.OnShake();
					}

				} catch (Exception e) {
					// A failure is only logged, so one bad event does not stop later shakes.
					FxLog.e(e.getMessage());
				}
			}
		});

		mShakeDetector.start();
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void shakeStop() {
		releaseShake();
	}

	/**
	 * Returns the music stream's maximum volume index, as read from AudioManager.
	 */
	private float getVolume() {
		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return streamVolumeMax;
	}

	/**
	 * Each resource is stopped or released and its field cleared, so a second call finds nothing
	 * to do.
	 */
	private void releaseShake() {
		if (mShakeDetector != null) {
			mShakeDetector.stop();
			mShakeDetector.destroy();
			mShakeDetector = null;
		}
		if (mShakePlayer != null) {
			mShakePlayer.release();
			mShakePlayer = null;
		}
	}

	public Map<String, String> getUserMap() {
		return mUserMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		mUserMap = userMap;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	public MideaCommonListener getMideaCommonListener() {
		return mideaCommonListener;
	}

	public void setMideaCommonListener(MideaCommonListener mideaCommonListener) {
		this.mideaCommonListener = mideaCommonListener;
	}

	public String getOpenIdentifier() {
		return openIdentifier;
	}

	public void setOpenIdentifier(String openIdentifier) {
		this.openIdentifier = openIdentifier;
	}

	public String getScanExtras(){
		return mScanExtras;
	}

	public void setScanExtras(String scanExtras){
		mScanExtras = scanExtras;
	}


	/**
	 * 获取web登录地址
	 */
	public String getScanLoginUrl(String url){
		// 构造扫码地址
		try {
			if(!TextUtils.isEmpty(url)) {
				// Any exception here, such as a missing current user, is logged and the URL is
				// returned unchanged, because the assignment below runs only after every lookup
				// succeeds.
				CoreInjectApplication application = (CoreInjectApplication) context.getApplicationContext();
				RyConfiguration configuration = RyConfigBean_.getInstance_(context).getConfiguration();
				UserInfo user = application.getCurrentUser();
				url = url + "&uid-mip=" + user.getUid() + "&cn=" + user.getCn() + "&ssoToken=" + configuration.getString("user_ssotoken");
			}
		}catch(Exception e){
			FxLog.e(e.getMessage());
		}

		return url;
	}

	/**
	 * Invoked once per accepted shake, after the sound has been started.
	 */
	public interface ShakeCallBack {
		abstract void OnShake();
	}
}

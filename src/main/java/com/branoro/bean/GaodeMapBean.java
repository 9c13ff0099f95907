/*
 * Wraps the AMap location and POI-search APIs. location starts a client for a single fix, reports
 * it through LocationOnceCallBack and then tears that client down. The last successful single fix
 * stays in mLocation for getLocatoin. startUpdatingLocation keeps a separate client running and
 * posts each fix or error as a JSON UpdatingMapLocationEvent on the default EventBus until
 * stopUpdatingLocation. poiSearch runs an asynchronous nearby search and passes the results to
 * POICallBack as a JSON array string. All of them use the inherited context, so injection must
 * have completed first.
 */
package com.branoro.bean;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class GaodeMapBean extends BaseBean {

	/**
	 * Null until a single-fix request succeeds. After that it holds the latest successful fix;
	 * continuous updates never change it.
	 */
	AMapLocation mLocation;

    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private LocationOnceCallBack mCallback;

    private AMapLocationClient mUpdatingClient;
    private AMapLocationClientOption mUpdatingOption;


    @AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
	}

    /** 定位接口 */
	public interface LocationOnceCallBack {
		/**
		 * @param longitude 经度
		 * @param latitude  纬度
		 * @param address   地址信息
		 * @param province  省
		 * @param city      市
		 * @param citycode  城市编码
		 * @param district  区
		 * @param street    街道信息
		 * */
		void onResult(double longitude, double latitude, String address, String province, String city,
					  String citycode, String district, String street);
		/**
		 * Called when the fix is null or has a nonzero error code.
		 */
		void onFail();
	}

    /**
	 * 仅定位一次
	 */
    public void location(LocationOnceCallBack callBack) {
        // Each call replaces mCallback and mlocationClient; the listener below keeps its own client
        // and callback, so a call made before the previous result arrives does not take them over.
        mCallback = callBack;
        final AMapLocationClient client = new AMapLocationClient(context);
        mlocationClient = client;

        //初始化定位参数
        mLocationOption = createOption(2 * 1000);

        AMapLocationListener locationListener = new AMapLocationListener() {
			// A listener-local copy of the callback, set to null in finally, so any later
			// notification from this listener reports nothing.
			private LocationOnceCallBack mCallback = callBack;

			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				FxLog.i("onLocationChanged");
				try {
					// Only error code 0 counts as success. The early return on failure still
					// passes through finally, so the client is torn down either way.
					if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
						mLocation = aMapLocation;
					} else {
						if (aMapLocation != null) {
							Log.e("AMapLocation", "onError errorCode:" + aMapLocation.getErrorCode());
						}
						if (mCallback != null) {
							mCallback.onFail();
						}
						return;
					}
                    if (mLocation != null) {
						if (mCallback != null) {
							mCallback.onResult(
									mLocation.getLongitude(),
									mLocation.getLatitude(),
									mLocation.getAddress(),
									mLocation.getProvince(),
									mLocation.getCity(),
									mLocation.getCityCode(),
									mLocation.getDistrict(),
									mLocation.getRoad());
						}
					} else {
                		if(mCallback!=null){
                			mCallback.onFail();
						}
					}
				} catch (Exception e) {
					FxLog.e(e.getMessage());
				} finally {
                	// The finally block stops, unregisters and destroys the client after its first
                	// notification, whatever the outcome. That is what makes this a single fix,
                	// even though createOption asks for continuous updates every 2000 ms.
                	client.getLastKnownLocation();
					client.stopLocation();
					client.unRegisterLocationListener(this);
					client.onDestroy();
					mCallback = null;
				}
			}
        };

        //设置定位回调监听
        mlocationClient.setLocationListener(locationListener);

        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);

        //启动定位
        mlocationClient.startLocation();
    }

	/**
	 * Builds options for high-accuracy mode with address data, mock locations disabled and
	 * continuous updates at the given interval. location passes 2 * 1000 = 2000.
	 */
	private AMapLocationClientOption createOption(long interval) {

		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		option.setNeedAddress(true);
		option.setOnceLocation(false);
		option.setWifiActiveScan(true);
		option.setMockEnable(false);
		option.setInterval(interval);

		return option;
	}

    public AMapLocation getLocatoin(){
    	return mLocation;
	}

    /**
	 * 开启连续定位
	 * @param interval 更新时间间隔
	 */
	public void startUpdatingLocation(long interval) {
		// Each call builds a new client and overwrites mUpdatingClient, so stopUpdatingLocation
		// acts on the client from the most recent call.
		mUpdatingClient = new AMapLocationClient(context);
		mUpdatingOption = createOption(interval);

		mUpdatingClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				FxLog.i("onLocationChanged");
				try {
					// On success the event carries the same fields that the single-fix callback
					// receives, with the road as "street".
					if(location!=null && location.getErrorCode()==AMapLocation.LOCATION_SUCCESS) {
						JSONObject json = new JSONObject();
						json.put("longitude", location.getLongitude());
						json.put("latitude", location.getLatitude());
						json.put("address", location.getAddress());
						json.put("province", location.getProvince());
						json.put("city", location.getCity());
						json.put("citycode", location.getCityCode());
						json.put("district", location.getDistrict());
						json.put("street", location.getRoad());
						EventBus.getDefault().post(new MdEvent.UpdatingMapLocationEvent(json));
					} else if(location!=null && location.getErrorCode()==4){

						// For error code 4 the event carries only errorInfo, and unlike the branch
						// below nothing is logged.
						JSONObject json = new JSONObject();
						json.put("errorInfo", location.getErrorInfo());

						EventBus.getDefault().post(new MdEvent.UpdatingMapLocationEvent(json));
					} else {
						// Subscribers can tell failures from fixes because failure events carry
						// errorInfo instead of longitude. A null location gets a fixed message.
						JSONObject json = new JSONObject();
						if(location!=null) {
							Log.e("AMapLocation", "onError errorCode:" + location.getErrorCode());
							json.put("errorInfo", location.getErrorInfo());
						} else {
							json.put("errorInfo", "OnError location is null");
						}
						EventBus.getDefault().post(new MdEvent.UpdatingMapLocationEvent(json));
					}
				} catch (JSONException e) {
					// JSONObject.put with a double throws for NaN or infinite values; in that case
					// no event is posted for that update.
					e.printStackTrace();
				}
			}
		});

		mUpdatingClient.setLocationOption(mUpdatingOption);
		mUpdatingClient.startLocation();
	}

	public void stopUpdatingLocation() {

		// Does nothing if startUpdatingLocation was never called. Any exception is logged rather
		// than thrown to the caller.
		try {
			if (mUpdatingClient != null) {
				mUpdatingClient.stopLocation();
			}
			if (mUpdatingClient != null) {
				mUpdatingClient.onDestroy();
			}
		} catch (Exception ee) {
			FxLog.e(ee.getMessage());
		}
	}

	public interface POICallBack {
    	void onResult(String strData);
	}

	/**
	 * 周边POI搜索（半径5000米）
	 * @param query_type 搜索关键字
	 */
	public void poiSearch(String query_type,int pageSize,int currentPage, double latitude, double longitude, String cityCode, POICallBack callBack) {
		final String STOP_POI = "汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|公共设施";
		// The category list is passed as the query's type filter, and cityCode limits the search
		// to that city.
		PoiSearch.Query query = new PoiSearch.Query(query_type,STOP_POI, cityCode);
		//设置分页，每页最多返回多少条信息
		query.setPageSize(pageSize);
		//设置查询第几页
		query.setPageNum(currentPage);
		// The search bound is a 5000 m radius around the given point. LatLonPoint takes latitude
		// first.
		PoiSearch poi = new PoiSearch(context, query);
		//设置搜索范围
		poi.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 5000));
		poi.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			@Override
			public void onPoiSearched(PoiResult result, int i) {
				try {
					// callBack runs only when both the result and its item list are non-null. On a
					// null result, a null list or any exception it is never called.
					if (callBack != null && result != null) {
						ArrayList<PoiItem> poiItems = result.getPois();
						if(poiItems!=null) {
							JSONArray array = new JSONArray();
							for(PoiItem item : poiItems) {
								JSONObject object = new JSONObject();
								object.put("poiId", item.getPoiId());
								LatLonPoint latLonPoint = item.getLatLonPoint();
								object.put("longitude", latLonPoint.getLongitude());
								object.put("latitude", latLonPoint.getLatitude());
								// The address joins province, city, area name and snippet with no
								// separators.
								String adress = item.getProvinceName()+item.getCityName()+item.getAdName()+item.getSnippet();
								object.put("address", adress);
								object.put("province", item.getProvinceName());
								object.put("city", item.getCityName());
								object.put("citycode", item.getCityCode());
								object.put("title", item.getTitle());
								array.put(object);
							}
							callBack.onResult(array.toString());
						}
					}
				} catch (Exception e) {
					FxLog.e(e.getMessage());
				}
			}

			@Override
			public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

			}
		});
		// Returns at once; the listener receives the results later.
		poi.searchPOIAsyn();
	}

}

/*
 * Lets the user pick a place on an AMap map and returns it to the caller as latitude, longitude
 * and address extras. The activity is the map's location source: activate starts a high-accuracy
 * location client, and each good fix moves the my-location dot and is kept in aml. onPause calls
 * deactivate, which stops that client. A tap records the point in markAml, clears old markers and
 * starts an asynchronous reverse geocode. onRegeocodeSearched then drops a marker with the
 * returned address and stores that address in markAml. The delivery menu item returns the tapped
 * point if there is one, otherwise the last fix.
 */
package com.branoro.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_location)
@OptionsMenu(com.branoro.core.R.menu.delivery)
public class LocationActivity extends MdBaseActivity implements LocationSource, AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {
    private AMap aMap;
    /**
     * Last successful device fix; clickDelivery uses it only when no point has been tapped.
     */
    protected AMapLocation aml;
    /**
     * Point picked by tapping; clickDelivery prefers it over aml.
     */
    protected AMapLocation markAml;
    @ViewById(R.id.map)
    MapView mapView;
    @Bean
    ApplicationBean applicationBean;
    @ViewById
    TextView location_errInfo_text;
    /**
     * Kept from onCreate so afterViews, which runs once the views are bound, can pass it to
     * mapView.onCreate.
     */
    private Bundle savedInstanceState;
    private LocationSource.OnLocationChangedListener mListener;
    private double lat;
    private double lon;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Latest tapped point, read by onRegeocodeSearched to place the marker. Each tap replaces it,
     * so a reply that arrives late for an older tap is drawn at the newest point.
     */
    LatLng latLng;
    private GeocodeSearch geocoderSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(context.getString(com.branoro.core.R.string.position));
        try {
            // The SDK is set up and mapView.onCreate runs before init reads the map. Any exception
            // is printed and aMap stays null.
            MapsInitializer.initialize(this);
            mapView.onCreate(savedInstanceState);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // The null check keeps setUpMap to a single run.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(this);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setLogoPosition(2);
        uiSettings.setMyLocationButtonEnabled(false);
        aMap.setLocationSource(this);// 设置定位监听
        // Turning on the my-location layer lets the map call activate on the location source set
        // just above.
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                lat = point.latitude;
                lon = point.longitude;
                Location location = new Location("accessibility");
                location.setLatitude(lat);
                location.setLongitude(lon);
                // Every tap makes a new markAml, so an address from an earlier tap never carries
                // over. Its address stays unset until the reverse geocode returns.
                markAml = new AMapLocation("accessibility");
                markAml.setLatitude(lat);
                markAml.setLongitude(lon);
                // Removes earlier markers so only the latest tap is marked.
                aMap.clear();
                latLng = point;
                LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
                geocoderSearch.getFromLocationAsyn(query);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and destroys the location client while the screen is paused, so no fixes arrive in
        // the background.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);

    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The client is usually already null here, because deactivate ran in onPause.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are handled only while mListener is set, that is between activate and deactivate.
        // An error code of 0 marks success. On failure the code and message are logged and shown
        // in location_errInfo_text, and aml keeps the last good fix.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                location_errInfo_text.setVisibility(View.GONE);
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                aml = amapLocation;
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode()
                        + ": " + amapLocation.getErrorInfo();

                FxLog.e("AmapErr", errText);
                location_errInfo_text.setVisibility(View.VISIBLE);
                location_errInfo_text.setText(errText);
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // The client is built only when none exists; a repeat activate with a live client just
        // swaps the listener.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(context);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        // Nulling the client lets the next activate build a fresh one.
        mlocationClient = null;
    }

    /**
     * Forward geocoding is never requested here; only reverse lookups are issued.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {


    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // rCode 0 means success here. Any other code, or no address, leaves the tap without a
        // marker and markAml's address unset.
        if (rCode != 0 || result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        String address = result.getRegeocodeAddress().getFormatAddress();
        MarkerOptions mark = new MarkerOptions();
        mark.position(latLng);
        mark.title("当前位置");
        mark.snippet(address);
        mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_location)).draggable(true);
        Marker markpositon = aMap.addMarker(mark);
        // Opens the info window at once, showing the title and the looked-up address.
        markpositon.showInfoWindow();
        markAml.setAddress(address);
    }

    /**
     * If there is neither a tap nor a fix, an intent with no extras is still returned with
     * RESULT_OK. A tapped point can also come back with a null address if the reverse geocode has
     * not replied yet.
     */
    @OptionsItem(R.id.delivery)
    void clickDelivery() {
        Intent intent = new Intent();
        if (markAml != null) {
            intent.putExtra("latitude", markAml.getLatitude());
            intent.putExtra("longitude", markAml.getLongitude());
            intent.putExtra("address", markAml.getAddress());
        }else if(aml!=null){
            intent.putExtra("latitude", aml.getLatitude());
            intent.putExtra("longitude", aml.getLongitude());
            intent.putExtra("address", aml.getAddress());
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}

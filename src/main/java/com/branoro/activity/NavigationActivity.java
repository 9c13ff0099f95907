/*
 * Shows a map centred on the lat and lon extras and labels that point with an address found by
 * reverse geocoding. It also offers a menu action that opens the point in another app. afterViews
 * creates the MapView, and init configures it once and sends an asynchronous reverse-geocode
 * query. onRegeocodeSearched then moves the camera and adds a marker whose snippet is the address.
 * The map view follows the activity through the forwarded lifecycle calls. The navigation action
 * first tries a geo URI and falls back to a web map link when no app handles it.
 */
package com.branoro.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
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
import com.branoro.connect.R;
import com.branoro.tool.AMapUtil;
import com.lannonix.unicorn.tools.ChinaMapShift;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EActivity(R.layout.activity_location)
@OptionsMenu(com.branoro.core.R.menu.navigation)
public class NavigationActivity extends MdBaseActivity implements GeocodeSearch.OnGeocodeSearchListener {

    @Extra("lat")
    double lat;
    @Extra("lon")
    double lon;
    /**
     * Set once in init; a non-null value means the map is already configured.
     */
    private AMap aMap;
    private MapView mapView;
    private GeocodeSearch geocoderSearch;
    protected AMapLocation aml;
    LatLng latLng;
    /**
     * Same coordinates as latLng, in the geocoder's point type.
     */
    private LatLonPoint latLonPoint;
    protected AMapLocation markAml;
    @Bean
    ApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(context.getString(com.branoro.core.R.string.position));
        mapView = (MapView) findViewById(R.id.map);
        // The MapView receives the intent's extras as its creation bundle.
        mapView.onCreate(getIntent().getExtras());
        init();
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // Guards against configuring the map twice.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置amap的一些属性
     */
    private void setUpMap() {
        geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(this);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setLogoPosition(2);
        uiSettings.setMyLocationButtonEnabled(false);// 管理定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 显示定位数据，true显示
        aMap.setMyLocationType(1);
        // Starts at zoom 16; the geocode callback later animates to zoom 15 around the point.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
        latLng = new LatLng(lat, lon);// 传递过来的坐标
        latLonPoint = new LatLonPoint(lat, lon); // 获取地址相应的地理坐标点
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                "autonavi");// 依据地理坐标点来查询地址信息
        // The result is delivered asynchronously to onRegeocodeSearched on this listener.
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each matching activity callback is forwarded to the MapView so the map follows the
        // activity's state.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * 地理编码查询回调
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * 逆地理编码回调
     * 依据查询来的位置信息构造标记信息去标记地图
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // The camera moves before the null check, so the map centres on the point even when no
        // address comes back.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 15));
        // Without an address no marker is added; rCode is not inspected.
        if (result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        String n = result.getRegeocodeAddress().getFormatAddress();
        MarkerOptions mark = new MarkerOptions();
        mark.position(latLng);
        mark.title("当前位置");
        mark.snippet(n);
        mark.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_mark_location)).draggable(true);
        // The marker is draggable, and its info window opens at once with the address as snippet.
        Marker markpositon = aMap.addMarker(mark);
        markpositon.showInfoWindow();
    }

    @OptionsItem(R.id.action_navigation)
    void clickNaviga() {
        try {
            // The geo URI takes the extras unconverted, latitude first.
            Uri uri = Uri.parse("geo:"+lat+","+lon);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the start proceed even when context is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it); // 启动Activity
        } catch (ActivityNotFoundException e) {
            // 没有可处理geo链接的应用，改用百度网页地图
            ChinaMapShift.Location bdLocation = ChinaMapShift.bd_encrypt(new ChinaMapShift.Location(lat,lon));
            Uri uri = Uri
                    .parse("http://api.map.baidu.com/marker?location="+bdLocation.getLng()+","+bdLocation.getLat()+"&title=position&content=MyPosition&output=html&src=exampleapp");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it); // 启动Activity
        }
    }
}

/*
 * Shows the Wi-Fi map across the whole screen for the WifiMapFragment it was created with.
 * onCreateView inflates the layout and builds a MapView, a WifiMapHandler bound to this fragment,
 * and a WifiMapController with gestures turned on. Clicks go to the controller, or back to the
 * owning fragment to close. While resumed, the fragment keeps location running and asks the
 * controller to load Wi-Fi entries, which come back through the handler as showWifis. The MapView
 * receives the fragment's lifecycle in order: onCreate, onResume, onPause, onDestroy.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.BaseFragment;

import java.util.List;

public class FullScreenWifiMapFragment extends BaseFragment implements WifiMapView {

    private MapView               mapView;

    private WifiMapController     mapController;
    private WifiMapHandler        handler;
    /**
     * Set only by create; the back button hands closing over to this owner.
     */
    private WifiMapFragment       wifiMapFragment;

    private boolean               locating = false;

    public static FullScreenWifiMapFragment create(WifiMapFragment fragment) {
        FullScreenWifiMapFragment full = new FullScreenWifiMapFragment();
        full.wifiMapFragment = fragment;
        return full;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_wifi_map_full_screen, container, false);

        initMap(savedInstanceState);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cv_back:
                wifiMapFragment.closeFullScreenMap();
                break;
            case R.id.cv_current_location:
                mapController.moveToCurrentLocation();
                break;
            case R.id.cv_zoom_in:
                mapController.zoomIn();
                break;
            case R.id.cv_zoom_out:
                mapController.zoomOut();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map resumes before location starts, and Wi-Fi entries are requested again on every
        // resume.
        mapView.onResume();
        startLocation();
        refreshWifiMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Location stops with the pause, so it does not keep running while this screen is paused.
        stopLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any queued messages so none call back into this fragment after its map is
        // destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
        if (mapController != null) {
            mapController.onDestroy();
        }
    }

    private void initMap(@Nullable Bundle savedInstanceState) {
        setOnClick(R.id.cv_back);
        mapView = findById(R.id.wifiMap);
        // The MapView needs onCreate with the saved state before the controller starts using it.
        mapView.onCreate(savedInstanceState);
        handler = new WifiMapHandler(this);
        mapController = WifiMapController.createController(mapView, handler);
        // Unlike the embedded map, this one accepts pan and zoom gestures.
        mapController.enableGestures();
        setOnClick(R.id.cv_zoom_in);
        setOnClick(R.id.cv_zoom_out);
        setOnClick(R.id.cv_current_location);
    }

    public CameraPosition getCameraPosition() {
        // Null until onCreateView has built the controller; WifiMapFragment reads this to copy the
        // camera back when closing.
        return mapController != null ? mapController.getCameraPosition() : null;
    }

    public void setCameraPosition(CameraPosition position) {
        // Does nothing until onCreateView has built the controller.
        if (mapController != null)
            mapController.setCameraPosition(position);
    }

    public void refreshWifiMap() {
        mapController.loadWifis();
    }

    @Override
    public void showWifis(List<U9LocalWifi> localWifiList) {
        mapController.addWifiMarkers(localWifiList);
    }

    @Override
    public void startLocation() {
        locating = true;
        // No LocationReceiver is passed, so this screen shows no address text, unlike
        // WifiMapFragment, which passes itself.
        mapController.startLocation(null);
    }

    @Override
    public void stopLocation() {
        locating = false;
        mapController.stopLocation();
    }


}

/*
 * Shows a small, fixed Wi-Fi map with the current address, and opens a full-screen map in the main
 * activity's fragment container. Tapping the map overlay or the full-screen button adds that
 * fragment the first time and shows it again later; closing hides it. The camera position is
 * copied into the full-screen map on opening and back on closing, so both maps show the same view.
 * The fragment records how long it stays resumed to AnchorStatistic. Location starts or stops only
 * through WifiMapView calls, such as those the handler delivers.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.util.AnchorStatistic;

import java.util.List;

public class WifiMapFragment extends BaseMainFragment implements WifiMapController.LocationReceiver, WifiMapView {

    private MapView               mapView;
    private TextView              addressView;
    private FullScreenWifiMapFragment fullScreenFragment;

    private WifiMapController     mapController;
    private WifiMapHandler        handler;

    private boolean               locating;
    /**
     * Set on each resume and read in onPause to measure time on screen.
     */
    public long                   resumeTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_wifi_map, container, false);

        mapView = findById(R.id.wifiMap);
        mapView.onCreate(savedInstanceState);
        handler = new WifiMapHandler(this);
        mapController = WifiMapController.createController(mapView, handler);
        // Panning is off here; the user moves the map on the full-screen version.
        mapController.disableGestures();
        addressView = findById(R.id.tv_address);
        setOnClick(R.id.v_wifi_map_touch);
        setOnClick(R.id.ib_return_current_location);
        setOnClick(R.id.ib_show_full);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_return_current_location:
                mapController.moveToCurrentLocation();
                break;
            case R.id.v_wifi_map_touch:
            case R.id.ib_show_full:
                openFullScreenMap();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Stamped before anything else in onResume. onPause records the gap in milliseconds: a
        // resume at 10000 and a pause at 25000 records 15000.
        resumeTime = System.currentTimeMillis();
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        AnchorStatistic.getInstance().record(103, System.currentTimeMillis() - resumeTime);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued messages so none reach this fragment after its map is destroyed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
        if (mapController != null) {
            mapController.onDestroy();
        }
    }


    @Override
    public void showWifis(List<U9LocalWifi> localWifiList) {
        mapController.addWifiMarkers(localWifiList);
    }

    @Override
    public void startLocation() {
        locating = true;
        // Passes itself as the receiver so onLocation can update the address text.
        mapController.startLocation(this);
    }

    @Override
    public void stopLocation() {
        locating = false;
        mapController.stopLocation();
    }

    public boolean isFullScreenVisible() {
        return fullScreenFragment != null && fullScreenFragment.isVisible();
    }

    @Override
    public void onLocation(LocationPoint location) {
        // A null location leaves the text as it was. TextUtils.isEmpty also treats a null address
        // as empty, which shows the no-address label.
        if (location != null) {
            String address = location.getAddress();
            if (addressView != null) {
                if (!TextUtils.isEmpty(address)){
                    addressView.setText(getString(R.string.label_map_current_address, address));
                } else {
                    addressView.setText(R.string.label_map_no_current_address);
                }
            }
        }
    }

    private void openFullScreenMap() {
        View fragmentContainer = mainActivity.getFragmentContainer();
        // The container is made visible before the fragment is added to it or shown in it.
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The full-screen fragment is built once and then reused, so it keeps its map between
        // openings.
        if (fullScreenFragment == null) {
            fullScreenFragment = FullScreenWifiMapFragment.create(this);
            transaction.add(fragmentContainer.getId(), fullScreenFragment);
        } else {
            transaction.show(fullScreenFragment);
        }
        fullScreenFragment.setCameraPosition(getCameraPosition());
        // Back navigation reverses this transaction.
        transaction.addToBackStack("WifiMap");
        transaction.commit();

        // The drawer stays locked while the full-screen map is open.
        mainActivity.lockDrawer();
    }

    public void closeFullScreenMap() {
        if (fullScreenFragment != null && fullScreenFragment.isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Hiding leaves the fragment resumed, so its location is stopped by hand just after.
            transaction.hide(fullScreenFragment);
            transaction.commit();
            fullScreenFragment.stopLocation();
            // Copies the user's full-screen view back to the small map.
            mapController.setCameraPosition(fullScreenFragment.getCameraPosition());
        }
        // Runs even when the full-screen map was not visible.
        mainActivity.unlockDrawer();
    }

    private CameraPosition getCameraPosition() {
        return mapController != null ? mapController.getCameraPosition() : null;
    }

    public void refreshWifiMap() {
        mapController.loadWifis();
        // The full-screen map reloads too, once it has been created.
        if (fullScreenFragment != null)
            fullScreenFragment.refreshWifiMap();
    }
}

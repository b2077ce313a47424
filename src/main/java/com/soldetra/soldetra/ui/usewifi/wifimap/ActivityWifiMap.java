/*
 * Hosts the WiFi map screen. It inflates the layout, forwards lifecycle calls to the AMap MapView,
 * and hands map behaviour to a WifiMapController built with a MapHandler. The controller starts
 * continuous location at creation. WiFi lists it loads arrive as handler messages with what == 1,
 * and the handler turns them into markers on the main thread. Button clicks map to finish, zoom
 * and recentre calls, and the time between resume and pause is recorded as a statistic.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.amap.api.maps2d.MapView;
import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AnchorStatistic;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityWifiMap extends MyBaseFragmentActivity {
	private MapView mapView;
	private MapHandler mapHandler;
	private WifiMapController mapController;
	/**
	 * Set in onResume and read in onPause to measure how long the screen was visible.
	 */
	public long resumeTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_map);

		// Must run before the controller is created, because the controller takes the map from
		// mapView.
		initViews(savedInstanceState);

		mapHandler = new MapHandler(this);
		mapController = WifiMapController.createController(mapView, mapHandler);
		mapController.startLocation(null);
	}

	@Override
	protected void onResume() {
		resumeTime = System.currentTimeMillis();
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		AnchorStatistic.getInstance().record(103, System.currentTimeMillis() - resumeTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mapHandler != null) {
			// Drops queued marker messages so none reach the controller after teardown.
			mapHandler.removeCallbacksAndMessages(null);
		}

		mapView.onDestroy();
		if (mapController != null)
			mapController.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.cv_zoom_in:
			mapController.zoomIn();
			break;
		case R.id.cv_zoom_out:
			mapController.zoomOut();
			break;
		//定位到当前位置
		case R.id.cv_current_location:
			mapController.moveToCurrentLocation();
			break;
		}
	}

	private void initViews(Bundle savedInstanceState) {
		mapView = (MapView) findById(R.id.wifiMap);
		mapView.onCreate(savedInstanceState);
		
		setOnClick(R.id.btn_back);
		setOnClick(R.id.btn_record_location);
		setOnClick(R.id.cv_zoom_in);
		setOnClick(R.id.cv_zoom_out);
		setOnClick(R.id.cv_current_location);
	}
	
	private static class MapHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected even while messages are queued; once
		 * it is cleared, handleMessage does nothing.
		 */
		private WeakReference<ActivityWifiMap> activityRef;

		public MapHandler(ActivityWifiMap activity) {
			activityRef = new WeakReference<ActivityWifiMap>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityWifiMap activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				List<U9LocalWifi> wifis = (List<U9LocalWifi>) msg.obj;
				activity.mapController.addWifiMarkers(wifis);
				break;

			default:
				break;
			}
		}
	}
}

/*
 * Drives the AMap map behind the WiFi map screen. At creation it builds a continuous
 * LocationHelper and registers itself as the map's location source and touch listener; it also
 * takes marker taps and info windows once enableGestures is called. The first successful fix from
 * startLocation loads the local WiFi list through WifiLocationManager and posts it to the screen's
 * handler. That handler calls addWifiMarkers, which draws one marker per network and retunes the
 * zoom. Tapping a marker picks it or an overlapping neighbour and shows a window with the distance
 * from the last fix, from which a walking route search can be started and drawn.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.WifiListCallback;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class WifiMapController extends WifiMapBase implements AMap.InfoWindowAdapter, AMap.OnMapTouchListener,
		AMap.OnMarkerClickListener, LocationSource, RouteSearch.OnRouteSearchListener {
	/**
	 * Corners of the box used to tell whether the first fix lies in the supported Beijing area; a
	 * fix outside it only triggers a toast.
	 */
	private static final LatLng BEIJING_SW = new LatLng(39.533634, 116.002571), BEIJING_NE = new LatLng(40.188598,
			116.792671);

	private final DecimalFormat integerFormat = new DecimalFormat("#0"), decimalFormat = new DecimalFormat("#0.00");
	private boolean waitingFirstFix;

	private LocationHelper locationHelper;
	private OnLocationChangedListener locationListener;
	/**
	 * Zoom used by moveTo; adjustZoom overwrites it with whatever zoom it settles on.
	 */
	private float zoomLevel = 16.0F;
	private Handler handler;
	private WifiLocationManager wifiLoader;
	private LocationReceiver receiver;
	/**
	 * Pixel height of the public marker icon, read in setupMap and used to size the overlap radius
	 * in onMarkerClick.
	 */
	private int markerHeight = 0;
	/**
	 * Markers chosen by taps, oldest first; onMarkerClick moves each pick to the end and a drag on
	 * the map clears the list.
	 */
	private List<Marker> selectedMarkers = new LinkedList<Marker>();

	private RouteSearch routeSearch;
	private WalkRouteResult walkRouteResult;
	private AMap aMap;
	private WalkRouteOverlay walkRouteOverlay;

	private WifiMapController(Context context) {
		super(context);
		waitingFirstFix = false;
		wifiLoader = WifiLocationManager.getInstance();
	}

	/**
	 * Always builds a new controller on the application context rather than the activity; init
	 * then binds it to the given view and handler.
	 */
	static synchronized WifiMapController createController(MapView mapView, Handler handler) {
		Context appContext = MyApplication.getAppContext();
		WifiMapController controller = new WifiMapController(appContext);
		controller.init(mapView, handler);
		return controller;
	}

	private void init(MapView mapView, Handler handler) {
		// Set here so that only the first successful fix in startLocation loads the WiFi list.
		waitingFirstFix = true;
		aMap = mapView.getMap();
		this.handler = handler;
		setupMap();
	}

	public void setupMap() {
		// A continuous helper, so activate can answer from the cached fix rather than start a new
		// request.
		locationHelper = LocationHelper.createContinuous();

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_wifi_map_marker));
		myLocationStyle.strokeWidth(1.0F);
		myLocationStyle.strokeColor(ResourceUtils.getColor(context, R.color.color_primary_dark));
		myLocationStyle.radiusFillColor(ResourceUtils.getColor(context, R.color.color_primary_trans));
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		aMap.setOnMapTouchListener(this);
		
		//初始化路线搜索对象
		try {
			routeSearch = new RouteSearch(context);
			routeSearch.setRouteSearchListener(this);
		} catch (AMapException e) {
			Log.e(TAG, "setupMap", e);
		}
		
		UiSettings settings = aMap.getUiSettings();
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the bounds, so the icon height is read without allocating the bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_wifi_map_public_marker, options);
		markerHeight = options.outHeight;
	}

	public void onDestroy() {
		if (locationHelper != null) {
			locationHelper.stopLocation();
			// Releases the client after stopping it; clearing the field makes the controller's
			// stopLocation a no-op afterwards.
			locationHelper.destroyClient();
			locationHelper = null;
		}
	}

	public void startLocation(LocationReceiver receiver) {
		this.receiver = receiver;
		// Each success feeds the map's location layer with the raw AMapLocation and then the
		// receiver; a failure reaches only the receiver, as null.
		locationHelper.startLocation(new LocationCallback() {
			@Override
			public void onLocationResult(boolean success, LocationPoint location) {
				if (success) {
					if (locationListener != null) {
						locationListener.onLocationChanged((AMapLocation) location.getExtra());
					}
					if (waitingFirstFix) {
						waitingFirstFix = false;
						// Loaded before the area check, so WiFi markers are requested even when
						// the toast says the area is unsupported.
						loadWifis();
						if (location.getLatitude() < WifiMapController.BEIJING_SW.latitude
								|| location.getLatitude() > WifiMapController.BEIJING_NE.latitude
								|| location.getLongitude() < WifiMapController.BEIJING_SW.longitude
								|| location.getLongitude() > WifiMapController.BEIJING_NE.longitude) {
							
							showToast("当前位置不在北京市，目前只支持北京市公共WiFi地图");
						}
					}
					if (WifiMapController.this.receiver != null) {
						WifiMapController.this.receiver.onLocation(location);
					}

				} else if (WifiMapController.this.receiver != null) {
					WifiMapController.this.receiver.onLocation(null);
				}
			}
		});
	}

	public void stopLocation() {
		if (locationHelper != null)
			locationHelper.stopLocation();
	}

	public void enableGestures() {
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		UiSettings settings = aMap.getUiSettings();
		settings.setZoomGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
	}

	public void disableGestures() {
		aMap.setInfoWindowAdapter(null);
		// Reports every tap as handled so the map's default marker reaction does not run while
		// gestures are off.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}
		});
		UiSettings settings = aMap.getUiSettings();
		settings.setZoomGesturesEnabled(false);
		settings.setScrollGesturesEnabled(false);
	}

	public void zoomIn() {
		aMap.moveCamera(CameraUpdateFactory.zoomIn());
	}

	public void zoomOut() {
		aMap.moveCamera(CameraUpdateFactory.zoomOut());
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Keeps the first listener the map hands over; a later activate call reuses it.
		if (locationListener == null) {
			locationListener = listener;
		}

		// With the continuous helper this answers immediately from the last fix, so on activation
		// the camera jumps only if a fix already exists.
		locationHelper.requestLocation(new LocationCallback() {
			@Override
			public void onLocationResult(boolean success, LocationPoint location) {
				if (success) {
					hideInfoWindows();
					moveTo(location);
					if (locationListener != null) {
						locationListener.onLocationChanged((AMapLocation) location
								.getExtra());
					}
				}
			}
		});
	}

	@Override
	public void deactivate() {
		// Stops updates of the shared continuous helper, which also ends the feed started by
		// startLocation.
		locationHelper.stopLocation();
	}

	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
		// 找出当前点击marker和其周边marker
		List<Marker> markers = new LinkedList<Marker>();
		markers.add(clickedMarker);
		List<Marker> mapMarkers = aMap.getMapScreenMarkers();
		// Half a marker's height, converted to map distance through the scale per pixel; other
		// titled markers this close to the tapped one count as overlapping candidates.
		double radius = aMap.getScalePerPixel() * markerHeight / 2.0F;
		// Starts past the end, so it drops below size only when a candidate already in
		// selectedMarkers is found.
		int selectedIndex = selectedMarkers.size();
		for (Marker p : mapMarkers) {
			if (p.getTitle() != null && !p.equals(clickedMarker)) {
				double distance = markerDistance(clickedMarker, p);
				if (distance <= radius) {
					markers.add(p);
				}
			}
		}

		// 选出附近点中第一个未选过的点，若都选过则取最早选过的点
		Iterator<Marker> iterator = markers.iterator();
		Marker selectedMarker;
		// The first candidate not yet picked wins; while searching, the lowest history index met
		// among candidates is tracked along with its marker. Example: with history [A, B], a tap
		// on A overlapping B finds no new candidate, so A (index 0) is chosen and history becomes
		// [B, A]; the next tap picks B, so repeated taps cycle through the overlapping markers.
		while (true) {
			if (!iterator.hasNext()) {
				// Reached only when every candidate is already in the history, so clickedMarker
				// now holds the one picked longest ago.
				selectedMarker = clickedMarker;
				break;
			}
			selectedMarker = iterator.next();
			int i = 0;
			for (; i < selectedMarkers.size(); i++) {
				if (selectedMarkers.get(i).equals(selectedMarker)) {
					break;
				}
			}
			if (i == selectedMarkers.size()) {
				break;
			}
			if (i < selectedIndex) {
				clickedMarker = selectedMarkers.get(i);
				selectedIndex = i;
			}
		}
		// 更新已选集合
		if (selectedIndex < selectedMarkers.size()) {
			selectedMarkers.remove(selectedIndex);
		}
		selectedMarkers.add(selectedMarker);

		// A second tap on the same marker closes its window; opening one recentres the camera on
		// the marker at the current zoom.
		if (selectedMarker.isInfoWindowShown()) {
			selectedMarker.hideInfoWindow();
		} else {
			selectedMarker.showInfoWindow();
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					selectedMarker.getPosition(), aMap.getCameraPosition()
							.zoom));
		}
		// Returning true marks the tap as handled by this listener.
		return true;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.window_map_wifi_details, null);
		TextView tvSSID = (TextView) layout.findViewById(R.id.tv_ssid);
		tvSSID.setText(marker.getTitle());
		Object con = marker.getObject();
		if (marker.getSnippet() == null || "".equals(marker.getSnippet())) {
			layout.findViewById(R.id.tv_info).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.tv_info)).setText(marker
					.getSnippet());
		}
		final LocationPoint desPoint;
		// Only markers carrying a U9LocalWifi get a window; a marker with any other object gets
		// null.
		if (con instanceof U9LocalWifi) {
			U9LocalWifi wifi = (U9LocalWifi) con;
			String address = wifi.getAddress();
			View area = layout.findViewById(R.id.group_top);
			ImageView ivIcon = (ImageView) layout.findViewById(R.id.iv_icon);
			TextView tvType = (TextView) layout.findViewById(R.id.tv_wifi_type);
			// An ownership value of 1 selects the public styling; every other value gets the
			// private styling, matching the marker icons chosen in addWifiMarkers.
			if (wifi.getOwnership() == 1) {
				area.setBackgroundResource(R.drawable.bg_wifi_on_map_top_public);
				ivIcon.setImageResource(R.drawable.icon_wifi_map_public_wifi);
				tvType.setText(R.string.label_map_public_wifi);
			} else {
				area.setBackgroundResource(R.drawable.bg_wifi_on_map_top_private);
				ivIcon.setImageResource(R.drawable.icon_wifi_map_private_wifi);
				tvType.setText(R.string.label_map_private_wifi);
			}
			if (address != null) {
				((TextView) layout.findViewById(R.id.location_info))
						.setText(address);
			}
			// Distance and the walk link need a cached fix; without one the distance view is
			// hidden and the walk link gets no click handler.
			if (locationHelper.getLastLocation() != null) {
				desPoint = new LocationPoint(marker.getPosition().latitude, marker
						.getPosition().longitude);
				Double distance = distanceMeters(locationHelper.getLastLocation(), desPoint);
				String distanceStr = "";

				// Over 1000 m the distance is shown in kilometres to two decimals, e.g. 1534.2
				// becomes "1.53km"; otherwise it is shown in whole metres, e.g. 842.6 becomes
				// "843m".
				if (distance > 1000) {
					Double disStr = distance / 1000D;
					distanceStr = decimalFormat.format(disStr) + "km";
				} else {
					distanceStr = integerFormat.format(distance) + "m";
				}
				((TextView) layout.findViewById(R.id.location_distance))
						.setText(distanceStr);
				((TextView) layout.findViewById(R.id.text_walk_there)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the last fix again at click time, so the route starts from
						// wherever the device was last located then.
						planWalkRoute(locationHelper.getLastLocation(), desPoint);
					}
				});
			} else {
				layout.findViewById(R.id.location_distance).setVisibility(
						View.GONE);
			}
			return layout;
		}
		return null;
	}

	// 地图触摸事件
	@Override
	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			hideInfoWindows();
			break;
		case MotionEvent.ACTION_MOVE:
			hideInfoWindows();
			// A drag also forgets the tap history, so the next tap starts cycling from the tapped
			// marker again.
			selectedMarkers.clear();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onRideRouteSearched(RideRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		// Only code 1000 is treated as success; any other code is shown to the user in a toast.
		if (errorCode == 1000) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					walkRouteResult = result;
					final WalkPath walkPath = walkRouteResult.getPaths().get(0);
					if (walkRouteOverlay != null) {
						// Clears the previous route so only one walking route is drawn at a time.
						walkRouteOverlay.removeFromMap();
					}
					walkRouteOverlay = new WalkRouteOverlay(
							context,
							aMap,
							walkPath,
							walkRouteResult.getStartPos(),
							walkRouteResult.getTargetPos());
					walkRouteOverlay.removeFromMap();
					walkRouteOverlay.addToMap();
					walkRouteOverlay.zoomToSpan();
					walkRouteOverlay.setNodeIconVisibility(false);
					// Distance and duration are truncated to whole metres and seconds before
					// formatting, and the resulting text is only logged.
					int dis = (int) walkPath.getDistance();
					int dur = (int) walkPath.getDuration();
					String des = formatDuration(dur) + "(" + formatDistance(dis)
							+ ")";
					
                    Log.i(TAG, "onWalkRouteSearched, des is " + des);
                    
                    hideInfoWindows();
				} else if (result.getPaths() == null) {
					showToast("对不起，没有搜索到相关数据");
				}
			} else {
				showToast("对不起，没有搜索到相关数据");
			}
		} else {
			showToast("获取路线失败，失败码"+errorCode);
		}
	}

	public void addWifiMarkers(List<U9LocalWifi> wifis) {
		int drawable;
		for (U9LocalWifi wifi : wifis) {
			LatLng location = new LatLng(wifi.getLatitude(),
					wifi.getLongitude());
			String remark = wifi.getRemark();

			if (wifi.getOwnership() == 1) {
				drawable = R.drawable.icon_wifi_map_public_marker;
			} else {
				drawable = R.drawable.icon_wifi_map_private_marker;
			}
			Marker  marker = aMap.addMarker(new MarkerOptions()
			.position(location)
			.title(wifi.getSsid())
			.snippet(remark)
			.icon(BitmapDescriptorFactory.fromResource(drawable)));
			marker.setObject(wifi);
			// Zoom is retuned after every marker, so the final zoom reflects the last network in
			// the list.
			adjustZoom(location);
		}
	}
	
	/**
	 * 开始搜索步行路径规划方案
	 */
	private void planWalkRoute(LocationPoint mStartPoint, LocationPoint mEndPoint) {
		LatLonPoint startPoint = new LatLonPoint(mStartPoint.getLatitude(), mStartPoint.getLongitude());
		LatLonPoint endPoint = new LatLonPoint(mEndPoint.getLatitude(), mEndPoint.getLongitude());
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
				startPoint, endPoint);
	
		RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(
				fromAndTo, 0);
		// The result arrives later in onWalkRouteSearched.
		routeSearch.calculateWalkRouteAsyn(query);
	}

	void loadWifis() {
		WifiListCallback cb = new WifiListCallback() {

			@Override
			public void onWifiListScanned(List<U9LocalWifi> wifis) {
				// Posting through the handler moves the list onto the handler's thread, where the
				// activity turns it into markers; what == 1 is the code the activity's handler
				// checks.
				if (handler != null) {
					Message msg = handler.obtainMessage(1);
					msg.obj = wifis;
					handler.sendMessage(msg);
				}
			}

		};
		wifiLoader.loadLocalWifis(cb);
	}

	public CameraPosition getCameraPosition() {
		return aMap.getCameraPosition();
	}

	public void setCameraPosition(CameraPosition position) {
		if (position != null) {
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
		}
	}
	
	public void moveToCurrentLocation() {
		LocationPoint currentLocation = locationHelper.getLastLocation();
		// Does nothing until a fix has been cached.
		if(currentLocation!=null)moveTo(currentLocation);
	}

	private void moveTo(LocationPoint location) {
		LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition
				.fromLatLngZoom(target, zoomLevel)));
	}

	private synchronized void adjustZoom(LatLng location) {
		List<Marker> mapMarkers = aMap.getMapScreenMarkers();
		LatLngBounds bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
		try {
			// With at most one marker on screen, the camera steps out one level at a time,
			// stopping once the location is visible or zoom reaches 10; it steps out at least once
			// if zoom is above 10.
			if (mapMarkers.size() <= 1) {
				while (aMap.getCameraPosition().zoom > 10) {
					aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getCameraPosition().zoom - 1));
					bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
					if (bounds.contains(location)) {
						break;
					}
				}
			} else if (bounds.contains(location)) {
				// When the location is already visible among several markers, the camera steps in
				// toward 19 and backs off one level as soon as the location leaves the view,
				// leaving the closest zoom that still shows it.
				while (aMap.getCameraPosition().zoom < 19) {
					aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getCameraPosition().zoom + 1));
					bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
					if (!bounds.contains(location)) {
						aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getCameraPosition().zoom - 1));
						break;
					}
				}
			}
			// Saved so later moveTo calls use the zoom adjustZoom settled on.
			zoomLevel = aMap.getCameraPosition().zoom;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void hideInfoWindows() {
		List<Marker> mapMarkers = aMap.getMapScreenMarkers();
		for (Marker p : mapMarkers) {
			if (p.isInfoWindowShown()) {
				p.hideInfoWindow();
				// Stops at the first open window found among on-screen markers.
				return;
			}
		}
	}

	private double markerDistance(Marker marker1, Marker marker2) {
		LocationPoint location1 = new LocationPoint(marker1.getPosition().latitude, marker1.getPosition().longitude);
		LocationPoint location2 = new LocationPoint(marker2.getPosition().latitude, marker2.getPosition().longitude);
		return super.distanceMeters(location1, location2);
	}
	
	/** 
	 * 秒转换为时、分、秒 
	 */  
	private static String formatDuration(int second){  
	    // Example: 3725 s gives 1 hour 2 minutes; exactly 3600 s falls to the minutes branch as 60
	    // minutes; 45 s stays in seconds.
	    if (second > 3600) {  
	        int hour = second / 3600;  
	        int minute = (second % 3600) / 60;  
	        return  hour + "小时" + minute + "分钟";  
	    }  
	    else if(second >= 60){  
	        int minute = second / 60; 
	        return minute+ "分钟";  
	    }else 
	    	return second+ "秒";  
	}  


	/** 
	 * 米转换为千米 
	 */  
	private static String formatDistance(int meter){    
	    // Examples: 12345 m gives "12km", 2500 m gives "2.5km", 237 m rounds down to a multiple of
	    // 50 as "200m", and 7 m rounds down to 0 and is shown as "10m".
	    if(meter > 10000){
	    	return meter / 1000+ "km";
	    }
	    else if(meter > 1000){   
	        float km = meter/1000f;  
	        DecimalFormat fnum = new DecimalFormat("##0.0");    
	        String kmstr = fnum.format(km);    
	        return  kmstr+ "km";  
	    }  
	    else if(meter > 100){ 
	        return meter / 50 * 50+ "m";
	    }else{
	    	int r = meter/10 * 10;
	    	if (r==0) {
				r=10;
			}
	    	return r + "m";  
	    }
	    }
	
	private void showToast(String message) {
		ToastUtils.getInstance().showToast(message);
	}
	
	/**
	 * Receiver set through startLocation; it gets every fix from the continuous feed, or null on
	 * failure.
	 */
	interface LocationReceiver {
		void onLocation(LocationPoint location);
	}
	
}

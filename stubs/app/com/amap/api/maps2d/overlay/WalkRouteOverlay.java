package com.amap.api.maps2d.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's walking-route overlay helper, which no served jar holds: draws the
 * path of a WalkPath as one polyline with start and end markers, and a marker at each step.
 */
public class WalkRouteOverlay {
    private final AMap aMap;
    private final List<LatLng> points = new ArrayList<>();
    private final List<LatLng> nodes = new ArrayList<>();
    private final List<Marker> nodeMarkers = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private Polyline polyline;
    private boolean nodeIconVisible = true;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        this.aMap = aMap;
        points.add(toLatLng(start));
        for (WalkStep step : path.getSteps()) {
            List<LatLonPoint> line = step.getPolyline();
            if (line != null && !line.isEmpty()) {
                nodes.add(toLatLng(line.get(0)));
                for (LatLonPoint point : line) {
                    points.add(toLatLng(point));
                }
            }
        }
        points.add(toLatLng(end));
    }

    public void addToMap() {
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points).color(Color.parseColor("#6DB74D")).width(18));
        markers.add(aMap.addMarker(new MarkerOptions().position(points.get(0)).title("起点")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
        markers.add(aMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).title("终点")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
        for (LatLng node : nodes) {
            Marker marker = aMap.addMarker(new MarkerOptions().position(node)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            marker.setVisible(nodeIconVisible);
            nodeMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (Marker marker : nodeMarkers) {
            marker.remove();
        }
        nodeMarkers.clear();
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
        for (Marker marker : nodeMarkers) {
            marker.setVisible(visible);
        }
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}

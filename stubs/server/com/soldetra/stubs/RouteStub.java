/*
 * Stand-in for the map SDK's walking-route service, which needs the maker's servers and can't be had here: a shadow
 * of RouteSearch, registered for every test in robolectric.properties, that answers a walking-route query with the
 * straight line from start to end (distance on the sphere, at 1.2 m/s) and code 1000, on the main thread.
 */
package com.soldetra.stubs;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;

@Implements(RouteSearch.class)
public class RouteStub {
    private RouteSearch.OnRouteSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setRouteSearchListener(RouteSearch.OnRouteSearchListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void calculateWalkRouteAsyn(RouteSearch.WalkRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        float[] meters = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), meters);
        WalkStep step = new WalkStep();
        step.setPolyline(Arrays.asList(from, to));
        step.setDistance(meters[0]);
        step.setDuration(meters[0] / 1.2f);
        WalkPath path = new WalkPath();
        path.setSteps(Collections.singletonList(step));
        path.setDistance(meters[0]);
        path.setDuration((long) (meters[0] / 1.2f));
        final WalkRouteResult result = new WalkRouteResult();
        result.setPaths(Collections.singletonList(path));
        result.setStartPos(from);
        result.setTargetPos(to);
        result.setWalkQuery(query);
        new Handler(Looper.getMainLooper()).post(() -> listener.onWalkRouteSearched(result, 1000));
    }
}

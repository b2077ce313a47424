/*
 * Receives the outcome of one location request: whether it succeeded, and the point it found.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

public interface LocationCallback {

    void onLocationResult(boolean success, LocationPoint locationPoint);
}

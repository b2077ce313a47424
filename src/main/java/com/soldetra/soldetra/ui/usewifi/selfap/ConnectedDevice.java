/*
 * Holds what the guest list shows for one device: name, model text and address. Built from a
 * PeerInfo it is marked connected, which makes the adapter show a kick button; the no-argument
 * form keeps empty strings and stays unconnected.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;

public class ConnectedDevice {

    // region fields
    private String name = "";
    private String info = "";
    private String address = "";
    /**
     * False from the no-argument constructor; ConnectionAdapter hides the kick button for such
     * rows.
     */
    private boolean connected = false;
    // endregion

    // region public methods

    public ConnectedDevice() {
    }

    public ConnectedDevice(PeerInfo peerInfo) {
        this.name = peerInfo.userName;
        this.info = peerInfo.model;
        this.address = peerInfo.address;
        this.connected = true;
    }

    // endregion

    // region getter and setter

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getAddress() {
        return address;
    }

    // endregion

}

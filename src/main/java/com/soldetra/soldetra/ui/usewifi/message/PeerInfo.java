/*
 * Mutable holder that pairs a peer's address with the user name and device model its messages
 * carry.
 */
package com.soldetra.soldetra.ui.usewifi.message;

public class PeerInfo {
    public String address;
    public String userName;
    public String model;

    public PeerInfo(String address, String userName, String model) {
        this.address = address;
        this.userName = userName;
        this.model = model;
    }
}

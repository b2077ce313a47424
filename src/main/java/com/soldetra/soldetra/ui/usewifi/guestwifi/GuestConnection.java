/*
 * Holds one guest connection row: an account (the guest's IP address), a fee label, a location
 * text and two flags, current and checked, which the comparator sorts on and the screen reads. A
 * row is built either from an auth record or empty and then filled through its setters.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

// 某个访客连接
public class GuestConnection {
    private boolean current = false; // 是否是当前连接
    private boolean checked = false; // 是否被选中

    private String account; // 账号
    private String type; // 收费/免费
    private String info; // 描述信息


    /**
     * type is "(收费)" when account.type contains 收费, "(免费)" when account.toString() contains 免费,
     * and empty otherwise. info takes the account's location. Both flags start false.
     */
    public GuestConnection(U9AuthForPku account) {
        // The IP becomes the account, which GuestWifiConfig uses as its map key and compares with
        // the local address.
        this.account = account.ip;
        if (account.type.contains("收费")) {
            type = "(收费)";
        } else if (account.toString().contains("免费")) {
            type = "(免费)";
        } else {
            type = "";
        }
        info = account.location;
        current = false;
        checked = false;
    }

    /**
     * Every string starts empty rather than null; loadCurrentOnly uses this form and then sets the
     * local account.
     */
    public GuestConnection() {
        this.current = false;
        this.checked = false;
        this.account = "";
        this.type = "";
        this.info = "";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }


    public boolean isCurrent() {
        return current;
    }

    public String getType() {
        return type;
    }

    // 设置当前账户
    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

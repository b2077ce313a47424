/*
 * Base JSON envelope. The public constructor stamps a message code under "_Uc_" and a version
 * under "_Uv_". parse rebuilds an envelope from text, and the subclasses wrap the result by
 * sharing its JSON object and version.
 */
package com.soldetra.soldetra.ui.wifishare;

import org.json.JSONObject;

public class WifiMessage {

    protected JSONObject json;

    protected int version;

    private WifiMessage() {
        json = new JSONObject();
    }

    /**
     * CampusWifiMessage passes code 1, GuestWifiMessage 2 and ApWifiMessage 3.
     */
    public WifiMessage(int type, int version) {
        this();
        this.version = version;
        try {
            json.put("_Uc_", type);
            json.put("_Uv_", version); //typeVersion
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null text yields an empty object with version 0. Malformed text keeps the empty object, and
     * a missing "_Uv_" keeps the parsed object at version 0, which no subclass branch handles.
     */
    public static WifiMessage parse(String text) {
        WifiMessage inst = new WifiMessage();
        try {
            if (text != null) {
                inst.json = new JSONObject(text);
                inst.version = inst.json.getInt("_Uv_");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inst;
    }

    public WifiMessage put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return json != null ? json.toString() : null;
    }

    /**
     * -1 when "_Uc_" is missing, e.g. after parsing null or malformed text.
     */
    public int getCode() {
        int code = -1;
        try {
            code = json.getInt("_Uc_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

}

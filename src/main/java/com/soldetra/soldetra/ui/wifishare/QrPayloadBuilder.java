/*
 * Turns a ShareInfo into a JSON string tagged with version "1". The password is encrypted with the
 * static key, and the numeric type is mapped to a three-letter code.
 */
package com.soldetra.soldetra.ui.wifishare;

import com.soldetra.soldetra.crypto.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class QrPayloadBuilder {

    public static int TYPE_TEMPORARY = 0;
    public static int TYPE_PERMANENT = 1;
    public static int TYPE_MOBILE = 2;

    public static class ShareInfo {
        public String ssid;
        public String bssid;
        public String nickname;
        public String password;

        public int type;

    }

    public static String key = "QR_KEY_PLACEHOLDER";
    public static String VERSION = "1";

    public static String toPayload(ShareInfo info){
        JSONObject data = new JSONObject();
        try {
            data.put("vs", VERSION);
            data.put("sid", info.ssid);
            data.put("bid", info.bssid);
            data.put("pwd", AesCipher.encryptHex(info.password, key));
            data.put("nik", info.nickname);
            // Starts at "pmt", so any type outside 0..2 is encoded as permanent.
            String type = "pmt";
            if(info.type == TYPE_TEMPORARY){
                type = "tmp";
            }else if(info.type == TYPE_PERMANENT){
                type = "pmt";
            }else if(info.type == TYPE_MOBILE){
                type = "mob";
            }
            data.put("typ", type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }


}

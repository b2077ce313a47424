/*
 * Builds and reads a JSON message describing a guest network: SSID, BSSID, password, type and
 * device id, under message code 2. Version 1 hides the password with a fixed AES key. Version 2
 * derives the key from the creation hour through U9RandomTool, and sign() adds a multi-round hash
 * over the BSSID, the encrypted password and the key. setBssid and setPassword must run before
 * sign(), and a receiver runs verify() before getPassword so the decrypt key uses the accepted
 * hour.
 */
package com.soldetra.soldetra.ui.wifishare;

import android.text.TextUtils;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.nativemethod.random.U9RandomTool;

import org.json.JSONException;

public class GuestWifiMessage extends WifiMessage {

  /**
   * Milliseconds since the epoch at construction, reset again by the copy constructor.
   */
  private long createdAt;

  /**
   * Encrypted password that only the version 2 setPassword fills; sign() relies on it, so it must
   * be set on the same instance first.
   */
  private String password;

  /**
   * Hour slot for decrypting; nothing but verify() assigns it, so it starts at 0.
   */
  private long timeSlot;

  public GuestWifiMessage(int version) {

    super(2, version);
    createdAt = System.currentTimeMillis();
  }

  public GuestWifiMessage(WifiMessage wifiMessage) {
    this(wifiMessage.version);
    // Reuses the parsed JSON object by reference, so its "_Uc_" and "_Uv_" replace the ones
    // written by the super constructor.
    this.json = wifiMessage.json;
    createdAt = System.currentTimeMillis();
  }

  public GuestWifiMessage setSsid(String ssid) {
    switch (super.version) {
      case 1: {
        put("s", ssid);
        break;
      }
      case 2: {
        put("s", ssid);
        break;
      }
    }
    return this;
  }

  public GuestWifiMessage setBssid(String bssid) {
    switch (super.version) {
      case 1: {
        put("b", bssid);
        break;
      }
      case 2: {
        put("b", bssid);
        break;
      }
    }
    return this;
  }

  /**
   * Version 1 stores the encrypted password only. Version 2 also keeps it in the field, because
   * sign() must hash exactly the text written under "p".
   */
  public GuestWifiMessage setPassword(String password) {

    switch (super.version) {
      case 1: {
        put("p", AesCipher.encryptHex(password, "GUEST_WIFI_KEY_PLACEHOLDER"));
        break;
      }
      case 2: {
        // the key depends on the current hour
        long timeSlot = createdAt / 1000 / 3600;
        String key = new U9RandomTool().getString(timeSlot);
        this.password = AesCipher.encryptHex(password, key);
        put("p", this.password);
        break;
      }
    }

    return this;
  }

  public GuestWifiMessage setType(int type) {

    switch (super.version) {
      case 1: {
        put("t", type);
        break;
      }
      case 2: {
        put("t", type);
        break;
      }
    }
    return this;
  }

  public GuestWifiMessage setDeviceId(String deviceId) {

    switch (super.version) {
      case 1: {
        put("i", deviceId);
        break;
      }
      case 2: {
        put("i", deviceId);
        break;
      }
    }
    return this;
  }

  /**
   * Writes "c" only in version 2; versions 1 and others return unchanged.
   */
  public GuestWifiMessage sign() {
    switch (super.version) {
      case 2: {
        long timeSlot = createdAt / 1000 / 3600;
        String key = new U9RandomTool().getString(timeSlot);

        // The BSSID is read back from the JSON, so setBssid has to be called first, or the text
        // "null" is hashed.
        String rawText = this.getBssid() + this.password + key;
        // 50 plus half of the slot's last two digits, between 50 and 99, e.g. slot 123 gives 50 +
        // 23/2 = 61.
        long rounds = 50 + (timeSlot % 100) / 2;
        String signature = Sha256Hash.hashRounds(rawText, rounds);
        put("c", signature);
      }
    }
    return this;
  }

  /**
   * Returns null if "s" is missing or the version is unknown; the error is only printed.
   */
  public String getSsid() {
    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          ret = json.getString("s");
          break;
        }
        case 2: {
          ret = json.getString("s");
          break;
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }

  public String getBssid() {
    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          ret = json.getString("b");
          break;
        }
        case 2: {
          ret = json.getString("b");
          break;
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }

  public String getPassword() {

    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          ret = AesCipher.decryptHex(json.getString("p"), "GUEST_WIFI_KEY_PLACEHOLDER");
          break;
        }
        case 2: {
          // Uses the field that verify() leaves on the accepted slot, so calling this before
          // verify decrypts with the slot-0 key.
          String key = new U9RandomTool().getString(timeSlot);
          ret = AesCipher.decryptHex(json.getString("p"), key);
          break;
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }

  public int getType() {

    // -1 signals a missing "t" or an unknown version.
    int type = -1;
    try {
      switch (super.version) {
        case 1: {
          type = json.getInt("t");
          break;
        }
        case 2: {
          type = json.getInt("t");
          break;
        }
      }
    }catch (JSONException e){
      e.printStackTrace();
    }

    return type;
  }

  public String getDeviceId() {
    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          ret = json.getString("i");
          break;
        }
        case 2: {
          ret = json.getString("i");
          break;
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Version 1 has no signature, so it gives null; version 2 gives null if "c" is absent.
   */
  public String getSignature() {
    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          break;
        }
        case 2: {
          ret = json.getString("c");
          break;
        }
      }
    }catch (JSONException e){
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * For version 2, the signature is recomputed for the receiver's hour and then the hours before
   * and after, accepting any match. Every type is checked, and any other version returns true.
   */
  public boolean verify() {
    switch (super.version) {
      case 2: {

        timeSlot = createdAt / 1000 / 3600;
        String sig = this.getSignature();
        // The raw encrypted text from "p", matching what sign() hashed; it is "" when absent.
        String password = this.json.optString("p");
        String bssid = this.getBssid();
        String key = new U9RandomTool().getString(timeSlot);
        String rawText = bssid + password + key;
        long rounds = 50 + (timeSlot % 100) / 2;
        String calculatedSig = Sha256Hash.hashRounds(rawText, rounds);

        if (TextUtils.equals(sig, calculatedSig)) {
          return true;
        }else{
          //test last
          timeSlot -= 1;
          key = new U9RandomTool().getString(timeSlot);
          rawText = bssid + password + key;
          rounds = 50 + (timeSlot % 100) / 2;
          calculatedSig = Sha256Hash.hashRounds(rawText, rounds);
          if (TextUtils.equals(sig, calculatedSig)) {
            return true;
          }else{
            //test next
            timeSlot += 2;
            key = new U9RandomTool().getString(timeSlot);
            rawText = bssid + password + key;
            rounds = 50 + (timeSlot % 100) / 2;
            calculatedSig = Sha256Hash.hashRounds(rawText, rounds);
            if (TextUtils.equals(sig, calculatedSig)) {
              return true;
            }else{
              // No slot matched; timeSlot is left at slot+1.
              return false;
            }
          }
        }

      }
    }
    return true;
  }

}

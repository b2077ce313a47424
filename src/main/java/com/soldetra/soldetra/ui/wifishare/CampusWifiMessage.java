/*
 * Builds and reads a JSON message carrying a campus account and password. The steps mirror the
 * access-point message, but the signature is computed over the account instead of a BSSID. Version
 * 1 encrypts with a fixed key. Version 2 uses a key that U9RandomTool derives from the creation
 * hour, and sign() stores a hash under "c". Senders call setAccount and setPassword before sign();
 * receivers wrap a parsed WifiMessage and may call getPassword directly, because the copy
 * constructor already sets the hour slot.
 */
package com.soldetra.soldetra.ui.wifishare;

import android.text.TextUtils;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.nativemethod.random.U9RandomTool;

import org.json.JSONException;

public class CampusWifiMessage extends WifiMessage {

  /**
   * Local construction time; for a received message it is the receiver's clock, not the sender's.
   */
  private long createdAt;
  /**
   * Hour slot that getPassword decrypts with; the copy constructor sets it, and verify() later
   * overwrites it with the matching slot, or slot+1 if nothing matched.
   */
  private long timeSlot;

  /**
   * Encrypted password saved by setPassword in version 2 for sign() to hash; it stays null for
   * version 1 and for received messages.
   */
  private String password;

  public CampusWifiMessage(int version) {

    super(1, version);
    createdAt = System.currentTimeMillis();
  }

  public CampusWifiMessage(WifiMessage wifiMessage) {
    this(wifiMessage.version);
    // Shares the parsed JSON object, discarding the one the super constructor built, so the
    // received code and version are kept.
    this.json = wifiMessage.json;
    createdAt = System.currentTimeMillis();
    // Milliseconds to hours, e.g. 9,000,000 ms gives slot 2.
    timeSlot = createdAt / 1000 / 3600;
  }

  /**
   * Writes "a" only for versions 1 and 2; other versions are ignored.
   */
  public CampusWifiMessage setAccount(String account) {
    switch (super.version) {
      case 1: {
        put("a", account);
        break;
      }
      case 2: {
        put("a", account);
        break;
      }
    }
    return this;
  }

  public CampusWifiMessage setPassword(String password) {

    switch (super.version) {
      case 1: {
        put("p", AesCipher.encryptHex(password, "CAMPUS_WIFI_KEY_PLACEHOLDER"));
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

  public CampusWifiMessage setType(int type) {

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

  public CampusWifiMessage sign() {
    switch (super.version) {
      case 2: {
        long timeSlot = createdAt / 1000 / 3600;
        String key = new U9RandomTool().getString(timeSlot);

        // Same input order as verify(): account, then encrypted password, then hour key; changing
        // the order on one side breaks every check.
        String rawText = this.getAccount() + this.password + key;
        // Rounds run from 50 to 99, e.g. slot 37 gives 50 + 37/2 = 68.
        long rounds = 50 + (timeSlot % 100) / 2;
        String signature = Sha256Hash.hashRounds(rawText, rounds);
        put("c", signature);
      }
    }
    return this;
  }


  /**
   * Returns null on a missing key or an unknown version, after printing the exception.
   */
  public String getAccount() {
    String ret = null;
    try {
      switch (super.version) {
        case 1: {
          ret = json.getString("a");
          break;
        }
        case 2: {
          ret = json.getString("a");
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
          ret = AesCipher.decryptHex(json.getString("p"), "CAMPUS_WIFI_KEY_PLACEHOLDER");
          break;
        }
        case 2: {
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

    // Unlike the other messages, the fallback is 0, and every exception is caught, not only
    // JSONException.
    int type = 0;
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
    }catch (Exception e){
      e.printStackTrace();
    }

    return type;
  }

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
   * For version 2 the hash is tried for the current, previous and next hour slot, and the result
   * is true on the first match. There is no type-0 shortcut, and any other version returns true.
   */
  public boolean verify() {
    switch (super.version) {
      case 2: {

        timeSlot = createdAt / 1000 / 3600;
        String sig = this.getSignature();
        String password = this.json.optString("p");
        String account = this.getAccount();
        String key = new U9RandomTool().getString(timeSlot);
        String rawText = account + password + key;
        long rounds = 50 + (timeSlot % 100) / 2;
        String calculatedSig = Sha256Hash.hashRounds(rawText, rounds);

        if (TextUtils.equals(sig, calculatedSig)) {
          return true;
        }else{
          //test last
          timeSlot -= 1;
          key = new U9RandomTool().getString(timeSlot);
          rawText = account + password + key;
          rounds = 50 + (timeSlot % 100) / 2;
          calculatedSig = Sha256Hash.hashRounds(rawText, rounds);
          if (TextUtils.equals(sig, calculatedSig)) {
            return true;
          }else{
            //test next
            timeSlot += 2;
            key = new U9RandomTool().getString(timeSlot);
            rawText = account + password + key;
            rounds = 50 + (timeSlot % 100) / 2;
            calculatedSig = Sha256Hash.hashRounds(rawText, rounds);
            if (TextUtils.equals(sig, calculatedSig)) {
              return true;
            }else{
              return false;
            }
          }
        }
      }
    }
    return true;
  }


}

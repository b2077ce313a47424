package com.soldetra.soldetra.crypto;

import android.util.Base64;

/**
 * Turns bytes into ASCII text (Base64 on one line) that fits into an HTTP header.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

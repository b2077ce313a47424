/*
 * Produces hex SHA-256 digests of strings using the platform MessageDigest and HexUtil.
 */
package com.soldetra.soldetra.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Hash {

    public static String sha256Hex(String clear) {
        MessageDigest md = null;
        // Returned unchanged if SHA-256 is unavailable.
        String sha256 = "";
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(clear.getBytes());
            sha256 = HexUtil.toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha256;
    }

    public static String hashRounds(String clear, long rounds) {
        // Only the base case hashes, so every rounds value gives sha256Hex(sha256Hex(clear)).
        if (rounds <= 0) {
            return sha256Hex(sha256Hex(clear));
        }
        return hashRounds(clear, rounds - 1);
    }
}

/*
 * Encrypts and decrypts strings with AES under a key derived from a password, and exchanges the
 * ciphertext as hex text through HexUtil. encryptHex and decryptHex are the entry points. Both go
 * through buildKey, so the same password always yields the same 16-character key. Failures come
 * back to the caller as null rather than as exceptions.
 */
package com.soldetra.soldetra.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Forces the password to exactly 16 characters. Longer passwords are cut, and shorter ones are
     * filled from the start of a fixed filler; for example, a 3-character password gets 13 filler
     * characters appended.
     */
    private static SecretKeySpec buildKey(String pass) {
        if (pass.length() != 16) {
            if (pass.length() > 16) {
                pass = pass.substring(0, 16);
            } else {
                if (pass.length() < 16) {
                    String add = "1234567812345678";
                    int diff = 16 - pass.length();
                    pass += add.substring(0, diff);
                }
            }
        }
        SecretKeySpec key = new SecretKeySpec(pass.getBytes(), "AES");
        return key;
    }

    private static byte[] encrypt(byte[] clear, String password) {
        SecretKeySpec skeySpec = buildKey(password);
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
            // Failures are only printed, so encryptHex and decryptHex receive null here.
            e.printStackTrace();
        }
        return encrypted;
    }

    private static byte[] decrypt(byte[] encrypted, String password) {
        SecretKeySpec skeySpec = buildKey(password);
        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public static String encryptHex(String clear, String password) {
        byte[] encrypted = encrypt(clear.getBytes(), password);
        return HexUtil.toHex(encrypted);
    }

    public static String decryptHex(String encrypted, String password) {
        String res = null;
        // Null or empty input returns null without attempting decryption.
        if (encrypted != null && !"".equals(encrypted)) {
            byte[] bytes = HexUtil.fromHex(encrypted);
            bytes = decrypt(bytes, password);
            if (bytes != null) {
                res = new String(bytes);
            }
        }
        return res;
    }

}

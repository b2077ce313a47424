/*
 * Converts between byte arrays and lowercase two-digit hex strings. AesCipher and Sha256Hash both
 * rely on it for their text form.
 */
package com.soldetra.soldetra.crypto;

public class HexUtil {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String result = null;
        // Null or empty input yields null, not an empty string.
        if (bytes != null && bytes.length > 0) {
            for (byte b : bytes) {
                // Masking gives 0..255, so -1 becomes "ff", and single digits get a leading zero,
                // so 10 becomes "0a".
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            result = sb.toString();
        }
        return result;
    }

    public static byte[] fromHex(String hex) {
        byte[] result = null;
        if (hex != null && !hex.equals("")) {
            // An odd trailing character is ignored. For example, "1F" becomes 1 << 4 | 15 = 31.
            int len = hex.length() / 2;
            char[] hexChars = hex.toLowerCase().toCharArray();
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                result[i] = (byte) (hexValue(hexChars[pos]) << 4 | hexValue(hexChars[pos + 1]));
            }
        }
        return result;
    }

    private static byte hexValue(char hex) {
        return (byte) "0123456789abcdef".indexOf(hex);
    }
}

/*
 * Persists one long value in an encrypted file under the app's files directory, using a singleton
 * whose key is built once from a fixed seed. writeTableTime stores the number as text.
 * readTableTime returns it, or 0 when reading, decryption or parsing throws.
 */
package com.soldetra.soldetra.wifi;

import android.content.Context;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.util.FileUtils;

public class WifiTableStore {

    private final String FILE_NAME = "U9_WRITE_TO_WIFI_TABLE";
    private final String cipherSeed = "U9WriteToWifiTableTool";
    private String cipherKey = null;

    private static WifiTableStore instance = null;

    public static synchronized WifiTableStore getInstance() {
        if (instance == null) {
            instance = new WifiTableStore();
        }
        return instance;
    }

    private WifiTableStore() {
        // The key is the first 16 characters of the seed's SHA-256 string and is the same on every
        // run, so files written earlier stay readable.
        cipherKey = Sha256Hash.sha256Hex(cipherSeed);
        cipherKey = cipherKey.substring(0, 16);
    }

    public long readTableTime(Context context) {
        long result = 0;
        try {
            String content = FileUtils.readTextFile(context.getFilesDir() + "/" + FILE_NAME);
            result = Long.parseLong(AesCipher.decryptHex(content, cipherKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void writeTableTime(Context context, long ms) {
        try {
            String content = AesCipher.encryptHex(ms + "", cipherKey);
            FileUtils.writeTextFile(context.getFilesDir() + "/" + FILE_NAME, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.soldetra.soldetra.rules;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.HexUtil;
import com.soldetra.soldetra.crypto.Sha256Hash;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The cipher and hash the shared links, QR codes, statistics files and account passwords rest on.
 */
public class CryptoRulesTest {

    @Test
    public void hexRoundTripsEveryByteAndIgnoresCase() {
        byte[] bytes = {0, 15, 16, 127, -128, -1};
        assertEquals("000f107f80ff", HexUtil.toHex(bytes));
        assertArrayEquals(bytes, HexUtil.fromHex("000F107F80FF"));
        assertNull(HexUtil.toHex(new byte[0]));
        assertNull(HexUtil.fromHex(""));
    }

    @Test
    public void aesRoundTripsThroughHexAndPadsOrCutsTheKeyTo16() {
        String clear = "ssid=Café 咖啡&pwd=p@ss w0rd";
        String hex = AesCipher.encryptHex(clear, "filefile");
        assertTrue(hex.matches("[0-9a-f]+") && hex.length() % 32 == 0);
        assertNotEquals(HexUtil.toHex(clear.getBytes()), hex);
        assertEquals(clear, AesCipher.decryptHex(hex, "filefile"));
        // a short key is filled up from "1234567812345678", a long one is cut at 16 characters
        assertEquals(clear, AesCipher.decryptHex(hex, "filefile12345678"));
        String longKey = AesCipher.encryptHex(clear, "com.soldetra.soldetra.util.AnchorStatistic");
        assertEquals(clear, AesCipher.decryptHex(longKey, "com.soldetra.sol"));
        // a wrong key or no text gives null, not garbage
        assertNull(AesCipher.decryptHex(hex, "U9Statistic"));
        assertNull(AesCipher.decryptHex("", "filefile"));
        assertNull(AesCipher.decryptHex(null, "filefile"));
    }

    @Test
    public void sha256MatchesTheKnownVector() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Hash.sha256Hex("abc"));
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Sha256Hash.sha256Hex(""));
    }
}

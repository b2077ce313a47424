package com.soldetra.soldetra.nativemethod.random;

import com.soldetra.soldetra.crypto.Sha256Hash;

/**
 * Derives the key of an hour slot: the same seed gives the same 16 hex characters on every device.
 */
public class U9RandomTool {
	private final String salt = "U9RandomToolHourKey";

	public String getString(long seed) {
		return Sha256Hash.sha256Hex(salt + seed).substring(0, 16);
	}
}

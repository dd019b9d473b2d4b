// Stand-in for the platform's crypto utilities: an AES-SIV key, kept as its bytes and written as
// Base64 text.
package com.e1c.g5rt.utils.crypto;

import java.util.Base64;

public final class G5AesSivKey {
	private final byte[] key;

	public G5AesSivKey(byte[] key) {
		this.key = key.clone();
	}

	public static G5AesSivKey deserializeFromString(String value) {
		return new G5AesSivKey(Base64.getDecoder().decode(value));
	}

	public String serializeToString() {
		return Base64.getEncoder().encodeToString(key);
	}
}

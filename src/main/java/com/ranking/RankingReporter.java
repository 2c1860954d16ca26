/*
 * Builds an AES key spec and an IV spec from the same fixed ASCII bytes, and renders byte arrays
 * as lowercase hex; key and iv stay null until initCrypto runs, and toHex masks each byte so -1
 * prints as ff.
 */
package com.ranking;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key and IV with which the app stamps its requests, and their hex form
 */

public class RankingReporter {
	private static final byte[] SECRET = "kenneth.rtalkall".getBytes(StandardCharsets.US_ASCII);

	public SecretKeySpec key;
	public IvParameterSpec iv;

	public void initCrypto() {
		key = new SecretKeySpec(SECRET, "AES");
		iv = new IvParameterSpec(SECRET);
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}

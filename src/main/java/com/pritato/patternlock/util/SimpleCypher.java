/*
 * Turns text into an ASCII string and back. The UTF-8 bytes are XORed with the repeating bytes of
 * the seed and then Base64-encoded without line breaks; decrypt undoes the steps in reverse order,
 * and null in gives null out.
 */
package com.pritato.patternlock.util;

import android.util.Base64;

import java.nio.charset.Charset;

// Reversible encoding of stored texts: XOR with the seed, then Base64.
public class SimpleCypher {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String seed, String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(xor(seed, text.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String text) {
		if (text == null) {
			return null;
		}
		return new String(xor(seed, Base64.decode(text, Base64.NO_WRAP)), UTF8);
	}

	private static byte[] xor(String seed, byte[] data) {
		byte[] key = seed.getBytes(UTF8);
		for (int i = 0; i < data.length; i++) {
			// The seed bytes repeat over the data, and the passed array is changed in place and
			// returned.
			data[i] ^= key[i % key.length];
		}
		return data;
	}
}

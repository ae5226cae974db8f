// Stand-in for the maker's com.ralbefen.common.security.des.xCryption (hex helper and keyless string encryption), written from its callers.
package com.ralbefen.common.security.des;

import java.util.HexFormat;

import com.ralbefen.common.security.aria.Aria;

/**
 * encrypt/decrypt take no key, so they use the key installed through Aria.setWiseuKey (the
 * configured encrypted.key) and hand the work on to Aria.
 */
public class xCryption {

	public static String byteArrayToHex(byte[] b) {
		if (b == null) return null;
		return HexFormat.of().formatHex(b);
	}

	public static String encrypt(String text) {
		return Aria.wiseuEncrypt(text);
	}

	public static String decrypt(String text) {
		return Aria.wiseuDecrypt(text);
	}
}

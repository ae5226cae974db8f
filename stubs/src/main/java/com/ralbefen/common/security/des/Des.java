// Stand-in for the maker's com.ralbefen.common.security.des.Des (DES with a seed string), written from its callers; the cipher is the JDK's DES.
package com.ralbefen.common.security.des;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding over the UTF-8 bytes of the text. The 8-byte key is the first part of
 * SHA-256 of the seed. A null text or cipher text gives null.
 */
public class Des {

	public static byte[] encrypt(String seed, String text) {
		if (text == null) return null;
		return run(Cipher.ENCRYPT_MODE, seed, text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decrypt(String seed, byte[] data) {
		if (data == null) return null;
		return new String(run(Cipher.DECRYPT_MODE, seed, data), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, String seed, byte[] in) {
		if (seed == null) throw new IllegalArgumentException("DES seed is null");
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			DESKeySpec spec = new DESKeySpec(Arrays.copyOf(hash, 8));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
					+ " failed: " + e.getMessage(), e);
		}
	}
}

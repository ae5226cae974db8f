// Stand-in for the maker's com.ralbefen.common.security.aria.Aria (string encryption with a configured key), written from its callers; the cipher is BouncyCastle's ARIA.
package com.ralbefen.common.security.aria;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ARIA-128 (ECB, PKCS7 padding) over the UTF-8 bytes of the text; the 16-byte key is the first half
 * of SHA-256 of the key string. The cipher text is given as Base64. Until setWiseuKey is called the
 * key string is "wiseu", the default of encrypted.key in Config (Config decrypts jdbc.password
 * before it installs the configured key). A null text gives null.
 */
public class Aria {
	private static volatile byte[] m_key = deriveKey("wiseu");

	public static void setWiseuKey(String key) {
		m_key = deriveKey(key);
	}

	public static String wiseuEncrypt(String text) {
		if (text == null) return null;
		return Base64.getEncoder().encodeToString(run(true, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String wiseuDecrypt(String text) {
		if (text == null) return null;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("not an Aria cipher text: " + e.getMessage());
		}
		return new String(run(false, data), StandardCharsets.UTF_8);
	}

	private static byte[] run(boolean encrypt, byte[] in) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new ARIAEngine(), new PKCS7Padding());
		cipher.init(encrypt, new KeyParameter(m_key));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		try {
			len += cipher.doFinal(out, len);
		} catch (InvalidCipherTextException | org.bouncycastle.crypto.DataLengthException e) {
			throw new IllegalArgumentException("Aria decryption failed: " + e.getMessage());
		}
		return Arrays.copyOf(out, len);
	}

	private static byte[] deriveKey(String key) {
		if (key == null) throw new IllegalArgumentException("Aria key is null");
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(hash, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

// Stand-in for the maker's com.ralbefen.common.InetUtil.BASE64Decoder (Base64 decoder that skips line breaks), written from its callers.
package com.ralbefen.common.InetUtil;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	/** Decodes Base64 text; line breaks and other non-alphabet characters are skipped. */
	public byte[] decodeBuffer(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid base64: " + e.getMessage(), e);
		}
	}
}

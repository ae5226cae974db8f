// Stand-in for the maker's com.ralbefen.common.InetUtil.ByteArray (byte-wise line reader), written from its callers.
package com.ralbefen.common.InetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ByteArray {

	private ByteArray() {
	}

	/**
	 * Reads one line byte by byte (nothing past the LF is consumed), without its CR/LF, as
	 * ISO-8859-1 text. Returns null at end of stream when no byte was read.
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int b;
		boolean any = false;
		while ((b = in.read()) != -1) {
			any = true;
			if (b == '\n')
				break;
			line.write(b);
		}
		if (!any)
			return null;
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		if (len > 0 && bytes[len - 1] == '\r')
			len--;
		return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
	}
}

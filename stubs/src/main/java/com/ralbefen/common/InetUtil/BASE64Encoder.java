// Stand-in for the maker's com.ralbefen.common.InetUtil.BASE64Encoder (MIME-style Base64 encoder), written from its callers.
package com.ralbefen.common.InetUtil;

import java.util.Base64;

public class BASE64Encoder {

	/**
	 * Base64 in lines of 76 characters, each ending in CRLF (the last one too), as in MIME bodies.
	 * Empty input gives "".
	 */
	public String encodeBuffer(byte[] data) {
		if (data == null || data.length == 0)
			return "";
		return Base64.getMimeEncoder().encodeToString(data) + "\r\n";
	}
}

// Stand-in for the maker's com.ralbefen.common.InetUtil.EnDec (RFC 2047 header word encoding), written from its callers.
package com.ralbefen.common.InetUtil;

import javax.mail.internet.MimeUtility;

public class EnDec {
	/** charset of the one-argument form */
	private static final String DEFAULT_CHARSET = "euc-kr";

	private EnDec() {
	}

	public static String encodeSubject(String text) {
		return encodeSubject(text, DEFAULT_CHARSET);
	}

	/**
	 * RFC 2047 "B" encoded word(s) of text in charset; plain ASCII stays as it is. If the charset
	 * is unknown, the text is returned unchanged.
	 */
	public static String encodeSubject(String text, String charset) {
		if (text == null)
			return null;
		try {
			return MimeUtility.encodeText(text, charset, "B");
		} catch (Exception e) {
			return text;
		}
	}

	/** Like encodeSubject, folded for a header line that starts with "Subject: ". */
	public static String encodeHeader(String text, String charset) {
		if (text == null)
			return null;
		return MimeUtility.fold(9, encodeSubject(text, charset));
	}
}

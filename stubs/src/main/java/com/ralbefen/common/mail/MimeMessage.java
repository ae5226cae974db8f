// Stand-in for the maker's com.ralbefen.common.mail.MimeMessage (mail headers and encoded body as text), written from its callers.
package com.ralbefen.common.mail;

import java.util.Enumeration;

public class MimeMessage {
	private final InternetHeaders headers = new InternetHeaders();
	private Object content;

	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	public Enumeration<String> getAllHeaderLines() {
		return headers.getAllHeaderLines();
	}

	public void setContent(MimeBodypart part) {
		content = part;
	}

	public void setContent(MimeMultipart multipart) {
		content = multipart;
	}

	/**
	 * The encoded body without the message headers (the caller writes those, including the
	 * content's Content-Type): a part's encoded text or a multipart's body; "" without content.
	 */
	@Override
	public String toString() {
		if (content instanceof MimeBodypart)
			return ((MimeBodypart) content).getEncodedBody();
		if (content instanceof MimeMultipart)
			return content.toString();
		return "";
	}
}

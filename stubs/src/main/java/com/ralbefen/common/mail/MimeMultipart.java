// Stand-in for the maker's com.ralbefen.common.mail.MimeMultipart (MIME multipart body as text), written from its callers.
package com.ralbefen.common.mail;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.ralbefen.common.InetUtil.EnDec;

public class MimeMultipart {
	private static final AtomicLong SEQ = new AtomicLong();
	/** charset of the attachment file name when none is given */
	private static final String DEFAULT_CHARSET = "euc-kr";

	private final String type;
	private final String boundary;
	/** MimeBodypart or MimeMultipart, rendered only at toString, so nested parts may still grow */
	private final List<Object> parts = new ArrayList<Object>();

	/** type: for example "multipart/mixed" or "multipart/alternative". */
	public MimeMultipart(String type) {
		this.type = type;
		// "=_" never occurs in base64 or quoted-printable text
		this.boundary = "----=_Part_" + SEQ.incrementAndGet() + "_" + System.currentTimeMillis();
	}

	public void addPart(MimeBodypart part) {
		parts.add(part);
	}

	public void addPart(MimeMultipart part) {
		parts.add(part);
	}

	public void addAttachment(String name, byte[] content) {
		addAttachment(DEFAULT_CHARSET, name, content);
	}

	/** charset: the one the file name is encoded in (RFC 2047); the content type follows the name. */
	public void addAttachment(String charset, String name, byte[] content) {
		String contentType = URLConnection.guessContentTypeFromName(name);
		if (contentType == null)
			contentType = "application/octet-stream";
		parts.add(MimeBodypart.attachment(EnDec.encodeSubject(name, charset), content, contentType));
	}

	public void addAttachment(String name, byte[] content, String contentType) {
		parts.add(MimeBodypart.attachment(EnDec.encodeSubject(name, DEFAULT_CHARSET), content, contentType));
	}

	/** The value of this multipart's Content-Type header. */
	public String getContent_Type() {
		return type + "; boundary=\"" + boundary + "\"";
	}

	/** The multipart body: each part between boundary lines, then the closing boundary. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append("--").append(boundary).append("\r\n");
			String body;
			if (part instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) part;
				sb.append("Content-Type: ").append(mp.getContent_Type()).append("\r\n");
				body = mp.toString();
			} else {
				MimeBodypart bp = (MimeBodypart) part;
				Enumeration<String> lines = bp.getHeaders().getAllHeaderLines();
				while (lines.hasMoreElements())
					sb.append(lines.nextElement()).append("\r\n");
				body = bp.getEncodedBody();
			}
			sb.append("\r\n");
			sb.append(body);
			if (!body.endsWith("\r\n"))
				sb.append("\r\n");
		}
		sb.append("--").append(boundary).append("--\r\n");
		return sb.toString();
	}
}

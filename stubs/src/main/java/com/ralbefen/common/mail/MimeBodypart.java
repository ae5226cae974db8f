// Stand-in for the maker's com.ralbefen.common.mail.MimeBodypart (one MIME body part as text), written from its callers.
package com.ralbefen.common.mail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.internet.MimeUtility;

public class MimeBodypart {
	private final InternetHeaders headers = new InternetHeaders();
	private String body = "";

	/**
	 * Text content: headers "Content-Type: type; charset=charset" and
	 * "Content-Transfer-Encoding: encoding", body = text in that charset, encoded
	 * (base64 or quoted-printable; other encodings leave the text as it is).
	 */
	public void setContent(String type, String charset, String encoding, String text) {
		headers.addHeader("Content-Type", type + "; charset=" + charset);
		headers.addHeader("Content-Transfer-Encoding", encoding);
		body = encode(text == null ? "" : text, charset, encoding);
	}

	/** An attachment part: name is the file name as it goes into the headers (already encoded). */
	static MimeBodypart attachment(String name, byte[] content, String contentType) {
		name = name.replace("\\", "\\\\").replace("\"", "\\\"");
		MimeBodypart part = new MimeBodypart();
		part.headers.addHeader("Content-Type", contentType + "; name=\"" + name + "\"");
		part.headers.addHeader("Content-Transfer-Encoding", "base64");
		part.headers.addHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		part.body = base64(content == null ? new byte[0] : content);
		return part;
	}

	InternetHeaders getHeaders() {
		return headers;
	}

	/** The encoded body without headers. */
	String getEncodedBody() {
		return body;
	}

	private static String encode(String text, String charset, String encoding) {
		String enc = encoding == null ? "" : encoding.trim().toLowerCase();
		if (!enc.equals("base64") && !enc.equals("quoted-printable"))
			return text;
		byte[] bytes = text.getBytes(javaCharset(charset));
		if (enc.equals("base64"))
			return base64(bytes);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream os = MimeUtility.encode(bos, "quoted-printable");
			os.write(bytes);
			os.close();
			return new String(bos.toByteArray(), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64 in 76-character lines, each ending in CRLF. */
	static String base64(byte[] bytes) {
		if (bytes.length == 0)
			return "";
		return Base64.getMimeEncoder().encodeToString(bytes) + "\r\n";
	}

	/** The Java charset for a MIME charset name; the platform default when it is unknown. */
	private static Charset javaCharset(String charset) {
		try {
			return Charset.forName(MimeUtility.javaCharset(charset.trim()));
		} catch (Exception e) {
			return Charset.defaultCharset();
		}
	}
}

// Stand-in for de.agitos.dkim.DKIMSigner (DKIM signing, RFC 6376), written from its callers; RSA-SHA256 with the JDK, c=relaxed/simple.
package de.agitos.dkim;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

/**
 * Signs the From, To, Subject, Date, Message-ID, MIME-Version and Content-Type lines among the
 * header lines handed in ("Name: value", folded or not) and the body as sent. sign returns the
 * value of the DKIM-Signature header, on one line, to be added as "DKIM-Signature: " + value.
 * Text is turned into bytes with the platform charset, as the SMTP writer sends it.
 */
public class DKIMSigner {
	private static final String[] SIGNED_HEADERS = {
		"from", "to", "subject", "date", "message-id", "mime-version", "content-type"
	};

	private final String m_sDomain;
	private final String m_sSelector;
	private final PrivateKey m_key;
	private String m_sIdentity;

	/** keyPath: an RSA private key in PKCS#8, PEM ("BEGIN PRIVATE KEY") or DER. */
	public DKIMSigner(String domain, String selector, String keyPath) throws Exception {
		if (domain == null || domain.trim().isEmpty()) throw new IllegalArgumentException("DKIM domain is blank");
		if (selector == null || selector.trim().isEmpty()) throw new IllegalArgumentException("DKIM selector is blank");
		m_sDomain = domain.trim();
		m_sSelector = selector.trim();
		m_key = readKey(keyPath);
	}

	/**
	 * The identity (i=) is put into the signature only when its domain is d= or a subdomain of it,
	 * since verifiers reject any other.
	 */
	public void setIdentity(String identity) {
		m_sIdentity = identity;
	}

	public String sign(Enumeration headerLines, String encodedBody) throws GeneralSecurityException {
		Charset cs = Charset.defaultCharset();

		// header name -> its lines, in order of appearance
		List<List<String>> found = new ArrayList<List<String>>();
		for (int i = 0; i < SIGNED_HEADERS.length; i++) found.add(new ArrayList<String>());
		while (headerLines != null && headerLines.hasMoreElements()) {
			String line = (String) headerLines.nextElement();
			int colon = line.indexOf(':');
			if (colon <= 0) continue;
			String name = line.substring(0, colon).trim().toLowerCase();
			for (int i = 0; i < SIGNED_HEADERS.length; i++) {
				if (SIGNED_HEADERS[i].equals(name)) found.get(i).add(relaxedHeader(line));
			}
		}

		// a verifier takes repeated names from the bottom up
		StringBuilder h = new StringBuilder();
		StringBuilder canon = new StringBuilder();
		for (int i = 0; i < SIGNED_HEADERS.length; i++) {
			List<String> lines = found.get(i);
			for (int j = lines.size() - 1; j >= 0; j--) {
				if (h.length() > 0) h.append(':');
				h.append(SIGNED_HEADERS[i]);
				canon.append(lines.get(j)).append("\r\n");
			}
		}

		byte[] bodyHash = MessageDigest.getInstance("SHA-256").digest(simpleBody(encodedBody).getBytes(cs));

		StringBuilder value = new StringBuilder();
		value.append("v=1; a=rsa-sha256; c=relaxed/simple; d=").append(m_sDomain)
			.append("; s=").append(m_sSelector);
		if (identityFits()) {
			value.append("; i=").append(m_sIdentity.trim());
		}
		value.append("; h=").append(h)
			.append("; bh=").append(Base64.getEncoder().encodeToString(bodyHash))
			.append("; b=");
		canon.append(relaxedHeader("DKIM-Signature: " + value));

		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(m_key);
		rsa.update(canon.toString().getBytes(cs));
		value.append(Base64.getEncoder().encodeToString(rsa.sign()));
		return value.toString();
	}

	private boolean identityFits() {
		if (m_sIdentity == null) return false;
		String id = m_sIdentity.trim();
		int at = id.lastIndexOf('@');
		if (at < 0 || id.indexOf(';') >= 0 || id.indexOf(' ') >= 0) return false;
		String idDomain = id.substring(at + 1).toLowerCase();
		String d = m_sDomain.toLowerCase();
		return idDomain.equals(d) || idDomain.endsWith("." + d);
	}

	/** RFC 6376 3.4.2, without the trailing CRLF. */
	static String relaxedHeader(String line) {
		int colon = line.indexOf(':');
		String name = line.substring(0, colon).trim().toLowerCase();
		String value = line.substring(colon + 1).replaceAll("\r?\n", "").replaceAll("[ \t]+", " ").trim();
		return name + ":" + value;
	}

	/** RFC 6376 3.4.3, with line ends as CRLF as they travel. */
	static String simpleBody(String body) {
		String b = body == null ? "" : body.replaceAll("\r\n|\r|\n", "\r\n");
		int end = b.length();
		while (end >= 2 && b.startsWith("\r\n", end - 2)) end -= 2;
		return b.substring(0, end) + "\r\n";
	}

	private static PrivateKey readKey(String keyPath) throws IOException, GeneralSecurityException {
		if (keyPath == null) throw new IllegalArgumentException("DKIM key file path is null");
		byte[] data = Files.readAllBytes(Paths.get(keyPath));
		String text = new String(data, StandardCharsets.US_ASCII);
		if (text.contains("-----BEGIN RSA PRIVATE KEY-----")) {
			throw new GeneralSecurityException("DKIM key " + keyPath + " is PKCS#1; convert it to PKCS#8 (openssl pkcs8 -topk8 -nocrypt)");
		}
		int begin = text.indexOf("-----BEGIN PRIVATE KEY-----");
		if (begin >= 0) {
			int end = text.indexOf("-----END PRIVATE KEY-----", begin);
			if (end < 0) throw new GeneralSecurityException("DKIM key " + keyPath + ": PEM end line missing");
			String b64 = text.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end).replaceAll("\\s", "");
			data = Base64.getDecoder().decode(b64);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
	}
}

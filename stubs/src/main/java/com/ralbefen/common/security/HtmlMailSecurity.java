// Stand-in for the maker's secure-mail library (the MailSecurity class named by security.class): an HTML page holding the mail's HTML and the attached files, AES-GCM encrypted with a PBKDF2 key of the password, opened in the browser by Web Crypto.
package com.ralbefen.common.security;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class HtmlMailSecurity implements MailSecurity {

	private static final int ITERATIONS = 200000;

	public void setAdditionalConfig(Properties config) {
	}

	public String encode(String html, String password) throws Exception {
		return encode(html, password, new String[0]);
	}

	/** The files follow the HTML as download links (data: URLs) inside the encrypted content. */
	public String encode(String html, String password, String[] attachPaths) throws Exception {
		StringBuilder content = new StringBuilder(html);
		for (String p : attachPaths) {
			Path f = Paths.get(p);
			content.append("<p><a download=\"").append(f.getFileName()).append("\" href=\"data:application/octet-stream;base64,")
				.append(Base64.getEncoder().encodeToString(Files.readAllBytes(f))).append("\">").append(f.getFileName()).append("</a></p>");
		}
		byte[] salt = new byte[16], iv = new byte[12];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		Base64.Encoder b64 = Base64.getEncoder();
		String data = b64.encodeToString(cipher.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Secure mail</title></head><body>\n"
			+ "<form onsubmit=\"unlock(this.p.value).catch(() => alert('Wrong password'));return false\">"
			+ "<input type=\"password\" name=\"p\" placeholder=\"Password\" autofocus> <button>Open</button></form>\n"
			+ "<div id=\"m\" hidden data-salt=\"" + b64.encodeToString(salt) + "\" data-iv=\"" + b64.encodeToString(iv)
			+ "\" data-iter=\"" + ITERATIONS + "\">" + data + "</div>\n<script>\n"
			+ "async function unlock(p) {\n"
			+ "  const m = document.getElementById('m'), b = s => Uint8Array.from(atob(s), c => c.charCodeAt(0));\n"
			+ "  const k = await crypto.subtle.importKey('raw', new TextEncoder().encode(p), 'PBKDF2', false, ['deriveKey']);\n"
			+ "  const key = await crypto.subtle.deriveKey({name: 'PBKDF2', salt: b(m.dataset.salt), iterations: +m.dataset.iter, hash: 'SHA-256'},\n"
			+ "    k, {name: 'AES-GCM', length: 256}, false, ['decrypt']);\n"
			+ "  const html = new TextDecoder().decode(await crypto.subtle.decrypt({name: 'AES-GCM', iv: b(m.dataset.iv)}, key, b(m.textContent)));\n"
			+ "  document.open(); document.write(html); document.close();\n"
			+ "}\n</script></body></html>\n";
	}
}

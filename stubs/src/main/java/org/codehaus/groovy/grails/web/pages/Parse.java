// Stand-in for Grails 1.0's org.codehaus.groovy.grails.web.pages.Parse (GSP text to Groovy source of a GroovyPage class), written from its callers.
package org.codehaus.groovy.grails.web.pages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns GSP text into the Groovy source of one class extending GroovyPage. Text outside tags is
 * written to "out", "<% code %>" runs as code, "<%= expr %>" and "${expr}" write their value.
 * Code is kept on lines of its own, so a line of the source shows the template code it came from.
 */
public class Parse {

	private static final int MAX_TEXT = 8000;

	private final String className;
	private final String text;

	/**
	 * The class name is made from the last folder of name and the file name, e.g. name
	 * "/data/spool/mts1" and file "T100_3.gsp" give class "mts1_T100_3". The text is read in the
	 * platform charset, the one String.getBytes() writes.
	 */
	public Parse(String name, String filename, InputStream in) throws IOException {
		this.className = toIdentifier(lastPart(name) + "_" + baseName(filename));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		this.text = new String(bos.toByteArray(), Charset.defaultCharset());
	}

	/**
	 * Returns the Groovy source, UTF-8 encoded.
	 */
	public InputStream parse() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("class ").append(className).append(" extends ").append(GroovyPage.class.getName()).append(" {\n");
		sb.append("public Object run() {\n");

		int pos = 0;
		int len = text.length();
		StringBuilder plain = new StringBuilder();
		while (pos < len) {
			if (text.startsWith("<%", pos)) {
				int end = text.indexOf("%>", pos + 2);
				if (end < 0) throw new IOException("unclosed <% at offset " + pos);
				appendText(sb, plain);
				if (text.startsWith("<%=", pos)) {
					sb.append("writeOut(").append(text.substring(pos + 3, end).trim()).append(")\n");
				} else {
					sb.append(text.substring(pos + 2, end).trim()).append("\n");
				}
				pos = end + 2;
			} else if (text.startsWith("${", pos)) {
				int end = closingBrace(pos + 2);
				if (end < 0) throw new IOException("unclosed ${ at offset " + pos);
				appendText(sb, plain);
				sb.append("writeOut(").append(text.substring(pos + 2, end).trim()).append(")\n");
				pos = end + 1;
			} else {
				plain.append(text.charAt(pos++));
			}
		}
		appendText(sb, plain);

		sb.append("return null\n");
		sb.append("}\n");
		sb.append("}\n");
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the pending text as single-quoted literals of one line each, then empties it.
	 */
	private static void appendText(StringBuilder sb, StringBuilder plain) {
		for (int from = 0; from < plain.length(); from += MAX_TEXT) {
			String part = plain.substring(from, Math.min(plain.length(), from + MAX_TEXT));
			sb.append("writeOut('");
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < ' ' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
			}
			sb.append("')\n");
		}
		plain.setLength(0);
	}

	/**
	 * Index of the '}' closing a "${" whose body starts at from, skipping nested braces and quoted
	 * strings; -1 when there is none.
	 */
	private int closingBrace(int from) {
		int depth = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"') {
				for (i++; i < text.length() && text.charAt(i) != c; i++) {
					if (text.charAt(i) == '\\') i++;
				}
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (depth == 0) return i;
				depth--;
			}
		}
		return -1;
	}

	private static String lastPart(String path) {
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static String baseName(String filename) {
		String f = lastPart(filename);
		int dot = f.lastIndexOf('.');
		return dot > 0 ? f.substring(0, dot) : f;
	}

	private static String toIdentifier(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c < 128 && Character.isLetterOrDigit(c) ? c : '_');
		}
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) sb.insert(0, '_');
		return sb.toString();
	}
}

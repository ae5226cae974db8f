// Stand-in for the maker's com.ralbefen.converter.pdf.PdfConverterFactory, written from its callers: "HTML" writes a minimal PDF 1.4 of the HTML's text (tags stripped, built-in Helvetica, no font embedding), "PDF" copies the source PDF; a password is accepted but NOT applied (no PDF encryption in this stand-in).
package com.ralbefen.converter.pdf;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfConverterFactory {

	public static PdfConverter getClass(String type) {
		if ("HTML".equalsIgnoreCase(type)) {
			return new HtmlConverter();
		} else if ("PDF".equalsIgnoreCase(type)) {
			return new PdfCopyConverter();
		}
		throw new IllegalArgumentException("unknown converter type: " + type);
	}

	private static abstract class Base implements PdfConverter {
		protected String m_sSource;
		protected String m_sOutPath;
		protected String m_sFontDir;

		public void setInfo(String source, String outPath) {
			m_sSource = source;
			m_sOutPath = outPath;
		}

		/** Kept only: the stand-in writes with the PDF's built-in Helvetica. */
		public void setFont(String fontDir) {
			m_sFontDir = fontDir;
		}

		/** The password is not applied: the output is the same as convert(). */
		public void convert(String password) throws IOException {
			convert();
		}
	}

	private static class HtmlConverter extends Base {
		public void convert() throws IOException {
			if (m_sOutPath == null) throw new IOException("no output path set");
			try (OutputStream out = new FileOutputStream(m_sOutPath)) {
				out.write(textPdf(htmlToText(m_sSource == null ? "" : m_sSource)));
			}
		}
	}

	private static class PdfCopyConverter extends Base {
		public void convert() throws IOException {
			if (m_sSource == null || m_sOutPath == null) throw new IOException("no source or output path set");
			Files.copy(Paths.get(m_sSource), Paths.get(m_sOutPath), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static final int LINES_PER_PAGE = 60;
	private static final int CHARS_PER_LINE = 90;

	static String htmlToText(String html) {
		String s = html.replaceAll("(?is)<!--.*?-->", "");
		s = s.replaceAll("(?is)<(script|style|head)\\b[^>]*>.*?</\\1\\s*>", "");
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6]|table|ul|ol)\\s*>", "\n");
		s = s.replaceAll("(?s)<[^>]*>", "");
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'");
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int cp;
			try {
				cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
			} catch (NumberFormatException e) {
				cp = '?';
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : "?"));
		}
		m.appendTail(sb);
		s = sb.toString().replace("&amp;", "&");
		StringBuilder text = new StringBuilder();
		boolean blank = true;
		for (String line : s.split("\n")) {
			line = line.trim();
			if (line.isEmpty()) {
				if (!blank) text.append('\n');
				blank = true;
			} else {
				text.append(line).append('\n');
				blank = false;
			}
		}
		return text.toString();
	}

	/** One page per LINES_PER_PAGE lines of text (at least one page), A4, Helvetica 10pt. */
	static byte[] textPdf(String text) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\n", -1)) {
			while (line.length() > CHARS_PER_LINE) {
				lines.add(line.substring(0, CHARS_PER_LINE));
				line = line.substring(CHARS_PER_LINE);
			}
			lines.add(line);
		}
		int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);

		// objects: 1 catalog, 2 pages, 3 font, then a page and its content for each page
		List<byte[]> objects = new ArrayList<byte[]>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		objects.add(ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
		for (int p = 0; p < pages; p++) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(ascii("BT /F1 10 Tf 12 TL 50 792 Td\n"));
			for (int i = p * LINES_PER_PAGE; i < Math.min(lines.size(), (p + 1) * LINES_PER_PAGE); i++) {
				content.write('(');
				content.write(pdfString(lines.get(i)));
				content.write(ascii(") Tj T*\n"));
			}
			content.write(ascii("ET\n"));
			objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>"));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(ascii("<< /Length " + content.size() + " >>\nstream\n"));
			content.writeTo(stream);
			stream.write(ascii("endstream"));
			objects.add(stream.toByteArray());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ascii("%PDF-1.4\n%"));
		out.write(new byte[] { (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n' });
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			out.write(ascii((i + 1) + " 0 obj\n"));
			out.write(objects.get(i));
			out.write(ascii("\nendobj\n"));
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder();
		sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
			.append(xref).append("\n%%EOF\n");
		out.write(ascii(sb.toString()));
		return out.toByteArray();
	}

	/** Latin-1 characters as they are (escaped as PDF needs), others as '?'. */
	private static byte[] pdfString(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == ')' || c == '\\') {
				out.write('\\');
				out.write(c);
			} else if (c >= 0x20 && c < 0x7F) {
				out.write(c);
			} else if (c >= 0xA0 && c <= 0xFF) {
				byte[] oct = ascii(String.format("\\%03o", (int) c));
				out.write(oct, 0, oct.length);
			} else if (c == '\t') {
				out.write(' ');
			} else {
				if (Character.isHighSurrogate(c)) i++;
				out.write('?');
			}
		}
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}

// Stand-in for the maker's com.ralbefen.converter.pdf.PdfConverterFactory, written from its callers and handing on to Apache PDFBox: "HTML" writes the HTML's text into a PDF (the first .ttf of the font folder, else Helvetica), "PDF" loads the source PDF; convert(password) saves it encrypted (AES-256) with that user password.
package com.ralbefen.converter.pdf;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PdfConverterFactory {

	public static PdfConverter getClass(String type) {
		if ("HTML".equalsIgnoreCase(type) || "PDF".equalsIgnoreCase(type)) {
			return new Converter("HTML".equalsIgnoreCase(type));
		}
		throw new IllegalArgumentException("unknown converter type: " + type);
	}

	private static class Converter implements PdfConverter {
		private final boolean m_bHtml;
		private String m_sSource;
		private String m_sOutPath;
		private String m_sFontDir;

		Converter(boolean html) {
			m_bHtml = html;
		}

		public void setInfo(String source, String outPath) {
			m_sSource = source;
			m_sOutPath = outPath;
		}

		public void setFont(String fontDir) {
			m_sFontDir = fontDir;
		}

		public void convert() throws IOException {
			convert(null);
		}

		public void convert(String password) throws IOException {
			try (PDDocument doc = m_bHtml ? textPdf(htmlToText(m_sSource == null ? "" : m_sSource)) : Loader.loadPDF(new File(m_sSource))) {
				if (password != null) {
					StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
					policy.setEncryptionKeyLength(256);
					doc.protect(policy);
				}
				doc.save(m_sOutPath);
			}
		}

		/** A4 pages of 60 lines of at most 90 characters, 10pt. */
		private PDDocument textPdf(String text) throws IOException {
			PDDocument doc = new PDDocument();
			File[] fonts = m_sFontDir == null ? null : new File(m_sFontDir).listFiles((d, n) -> n.toLowerCase().endsWith(".ttf"));
			PDFont font;
			if (fonts != null && fonts.length > 0) {
				font = PDType0Font.load(doc, fonts[0]);
			} else {
				font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
				text = text.replaceAll("[^\\n\\x20-\\x7E\\xA0-\\xFF]", "?");
			}
			String[] lines = text.replaceAll("([^\\n]{90})(?=[^\\n])", "$1\n").split("\n");
			for (int i = 0; i < lines.length; i += 60) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, 10);
					cs.setLeading(12);
					cs.newLineAtOffset(50, 792);
					for (int j = i; j < Math.min(lines.length, i + 60); j++) {
						cs.showText(lines[j]);
						cs.newLine();
					}
					cs.endText();
				}
			}
			return doc;
		}
	}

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
}

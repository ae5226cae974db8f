// Stand-in for the maker's com.ralbefen.converter.pdf.PdfConverter (HTML-to-PDF and PDF converter), written from its callers.
package com.ralbefen.converter.pdf;

import java.io.IOException;

public interface PdfConverter {

	/** source: HTML text for the HTML converter, the path of a PDF file for the PDF converter. */
	void setInfo(String source, String outPath);

	void setFont(String fontDir);

	void convert() throws IOException;

	void convert(String password) throws IOException;
}

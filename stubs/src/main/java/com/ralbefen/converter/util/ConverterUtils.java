// Stand-in for the maker's com.ralbefen.converter.util.ConverterUtils (file helpers of the PDF converter), written from its callers.
package com.ralbefen.converter.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConverterUtils {

	public static byte[] toByteArray(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}

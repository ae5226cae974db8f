// Stand-in for the maker's com.ralbefen.common.util.FileUtil (whole-file read/write, move, clean), written from its callers.
package com.ralbefen.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/** The file's text in the platform charset. */
	public static String readFileToString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), Charset.defaultCharset());
	}

	/** Writes text in the platform charset, replacing the file and making missing parent folders. */
	public static void writeStringToFile(String path, String text) throws IOException {
		File f = new File(path);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("cannot make folder " + dir);
		}
		Files.write(f.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	/** Moves file into dir under the same name, replacing a file of that name there. */
	public static void moveFileToDirectory(File file, File dir, boolean createDir) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException("no such file: " + file);
		}
		if (!dir.isDirectory()) {
			if (!createDir) throw new FileNotFoundException("no such folder: " + dir);
			if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot make folder " + dir);
		}
		Files.move(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes everything inside dir, keeping dir itself; a missing dir is left as it is. */
	public static void cleanDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
				cleanDirectory(f);
			}
			if (!f.delete() && f.exists()) {
				throw new IOException("cannot delete " + f);
			}
		}
	}
}

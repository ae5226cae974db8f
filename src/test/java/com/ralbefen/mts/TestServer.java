package com.ralbefen.mts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Test helper: a copy of the sample server root under target/ and Config.init on its config. */
public class TestServer {

	public static final File HOME = new File("target/test-server").getAbsoluteFile();

	/** Copies server/conf to target/test-server and reads the sample config with the given "key=value" overrides. */
	public static void init(String... overrides) throws Exception {
		Path src = Paths.get("server/conf");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dst = HOME.toPath().resolve("conf").resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dst);
				else Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("wiseu.home", HOME.getPath());
		System.setProperty("sid", "MTS1");
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(src.resolve("mts/mts.conf")), "UTF-8").replace("\n", "\r\n"));
		for (String o : overrides) sb.append(o).append("\r\n");
		Config.init(sb.toString());
		new File(Config.getMTSSpool()).mkdirs();
	}
}

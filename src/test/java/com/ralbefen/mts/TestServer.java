package com.ralbefen.mts;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.mts.mail.SMTPAgentPool;
import com.ralbefen.mts.mail.loader.MimeInfoUploadManager;
import com.ralbefen.mts.mail.loader.UploadManager;
import com.ralbefen.mts.tm.TmAdapter;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.mail.loader.util.UploadLog;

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
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(src.resolve("mts/mts.conf")), "UTF-8"));
		for (String o : overrides) sb.append(o).append("\n");
		Path conf = HOME.toPath().resolve("conf/mts/mts.conf");
		Files.write(conf, sb.toString().getBytes("UTF-8"));
		Config.init(conf.toString());
		BaseDao.init("ralbefenModel.xml", Config.getServerRoot() + "/conf/tms/global.conf");
		new File(Config.getMTSSpool()).mkdirs();
	}

	private static boolean started;

	/** Starts once what MtsStart.main starts after the licence check, on the config of init. */
	public static synchronized void startBehindLicence() throws Exception {
		if (started) return;
		started = true;
		MtsStart.logger = LoggerFactory.getLogger(MtsStart.class);
		MtsStart.Adapter = new TmAdapter(System.getProperty("sid"));
		Method checkDirectory = MtsStart.class.getDeclaredMethod("checkDirectory");
		checkDirectory.setAccessible(true);
		checkDirectory.invoke(null);
		Log.init(Config.getLog());
		UploadLog.init(Config.getLog());
		MtsStart.Upload = new UploadManager(true);
		MtsStart.Upload.start();
		MtsStart.TestSendUpload = new UploadManager(false);
		MtsStart.TestSendUpload.start();
		MtsStart.mimeUpload = new MimeInfoUploadManager();
		MtsStart.mimeUpload.start();
		MtsStart.ScheduleAgentPool = new SMTPAgentPool(20, 100, true);
		MtsStart.RealtimeAgentPool = new SMTPAgentPool(2, 5, false);
		MtsStart.gopByteBufferPool = new org.apache.commons.pool2.impl.GenericObjectPool<java.nio.ByteBuffer>(
				new org.apache.commons.pool2.BasePooledObjectFactory<java.nio.ByteBuffer>() {
					public java.nio.ByteBuffer create() { return java.nio.ByteBuffer.allocateDirect(8192); }
					public org.apache.commons.pool2.PooledObject<java.nio.ByteBuffer> wrap(java.nio.ByteBuffer b) {
						return new org.apache.commons.pool2.impl.DefaultPooledObject<java.nio.ByteBuffer>(b);
					}
				});
		new JobManager().start();
		new LTSListener().start();
	}

	/** Sends the lines and returns the server's answers, greeting first (waiting up to 5 s for the listener to bind). */
	public static String talk(String... lines) throws Exception {
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", Config.getPort());
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		try (Socket s = socket) {
			s.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			StringBuilder sb = new StringBuilder(in.readLine());
			boolean data = false;
			for (String line : lines) {
				out.print(line + "\r\n");
				out.flush();
				if (line.startsWith("DATA ")) data = true;
				else if (data && !line.equals(".")) continue;
				else data = false;
				sb.append('\n').append(in.readLine());
			}
			return sb.toString();
		}
	}

	public static void waitFor(File f) throws InterruptedException {
		for (int i = 0; i < 300 && !f.exists(); i++) Thread.sleep(100);
		org.junit.Assert.assertTrue(f + " not made", f.exists());
	}
}

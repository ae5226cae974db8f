package com.ralbefen.mts.fax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;

/** J10 with fax.service.provider=incom: a fax job over the LTS socket, its files uploaded to a local FTP server. */
public class FaxIncomTest {

	static FtpFake ftp;

	@BeforeClass
	public static void start() throws Exception {
		File root = new File(TestServer.HOME, "ftp-incom");
		new File(root, "fax").mkdirs();
		for (File f : new File(root, "fax").listFiles()) f.delete();
		ftp = new FtpFake(root, "fax", "faxpw");
		TestServer.init("fax.service.provider=incom", "fax.server.id=fax", "fax.server.pw=faxpw", "fax.server.remote.path=/fax");
		TestServer.startBehindLicence();
		sql("DELETE FROM nvsendlog WHERE campaign_no BETWEEN 400 AND 449");
		sql("DELETE FROM nvsendresult WHERE campaign_no BETWEEN 400 AND 449");
	}

	static final String HANDLER = String.join("\n",
			"import com.ralbefen.ASE.agent.faxagent.*",
			"def record = new com.ralbefen.ASE.agent.util.TextReader(context)",
			"context.put('record', record)",
			"def fax = new FaxAgent(context)",
			"while (record.next()) {",
			"  def fd = new FaxData()",
			"  fd.setReceiverId(record.getString('ID')); fd.setReceiverNm(record.getString('NAME'))",
			"  fd.setReceiverFaxNum(record.getString('FAX')); fd.setSubject('bill'); fd.setSvcId('SVC9')",
			"  fd.setContent('<html>Dear ' + record.getString('NAME') + '</html>')",
			"  fax.send(fd)",
			"}",
			"%CLOSE%");

	/** A fax job (channel F) over the socket; the handler text has %CLOSE% replaced by close. */
	static String[] job(String tid, String close, String... list) {
		List<String> l = new ArrayList<>(Arrays.asList("_TID=" + tid, "_CAMPAIGN_NO=" + tid.substring(0, 15),
				"_RESULT_SEQ=" + tid.substring(15), "_CLIENT=em", "_TYPE=REALTIME", "_CHANNEL_TYPE=F", "_SEND_MODE=R",
				"_JOB_CLASS=N", "_MESSAGE_THREAD_NUM=1", "_TOTAL_COUNT=" + list.length, "_MERGE_MAKE_DONE=N",
				"_HANDLER_TYPE=G", "_PREVIEW_YN=N", "_KEY_FIELD_SEQ=1", "DATA HANDLER", HANDLER.replace("%CLOSE%", close), ".",
				"DATA LIST 0", "SEQ\tCODE\tID\tNAME\tFAX"));
		l.addAll(Arrays.asList(list));
		l.addAll(Arrays.asList(".", "COMMIT", "QUIT"));
		return l.toArray(new String[0]);
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mts", "mts", "mts");
	}

	static void sql(String q) throws Exception {
		try (Connection c = db()) {
			c.createStatement().executeUpdate(q);
		}
	}

	static List<String> rows(String q) throws Exception {
		List<String> r = new ArrayList<>();
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(q)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				r.add(sb.toString());
			}
		}
		return r;
	}

	/** Sends the job and returns its line in job.log, written when its manager ends. */
	static String run(String[] job) throws Exception {
		File f = new File(Config.getLog(), "job.log");
		int seen = f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
		String answers = TestServer.talk(job);
		assertTrue(answers, answers.contains("250 commit OK"));
		String key = "\tF\t" + Integer.parseInt(job[0].substring(5, 20)) + "\t";
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			List<String> lines = f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
			for (String l : lines.subList(Math.min(seen, lines.size()), lines.size()))
				if (l.contains(key)) return l;
		}
		throw new AssertionError("job " + job[0] + " did not end");
	}

	@Test
	public void faxJobUploadsItsFilesAndLogsEachFax() throws Exception {
		String tid = "00000000000040120240101000001";
		sql("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (401, 20240101000001, 'XX')");
		String log = run(job(tid, "fax.close()", "1\t701\tu1\tKim\t02-123-4567", "2\t701\tu2\tLee\t031-987-6543"));
		assertFalse(log, log.contains("ERROR"));

		File dir = new File(ftp.root, "fax");
		assertEquals("<html>Dear Kim</html>", new String(Files.readAllBytes(new File(dir, tid + "em_000001.html").toPath())));
		assertEquals("<html>Dear Lee</html>", new String(Files.readAllBytes(new File(dir, tid + "em_000002.html").toPath())));
		List<String> lst = Files.readAllLines(new File(dir, tid + "em.lst").toPath());
		assertEquals(2, lst.size());
		assertTrue(lst.get(0), lst.get(0).startsWith("0000000001\t" + tid + "em_000001.html\t02-123-4567\tu1\tKim\t"));
		assertEquals(tid + "em", new String(Files.readAllBytes(new File(dir, tid + "em.end").toPath())));
		assertEquals(0, new File(Config.getMTSSpool(), "fax").list((d, n) -> n.startsWith(tid)).length);

		assertEquals(Arrays.asList("u1|Kim|02-123-4567|0000000001|1", "u2|Lee|031-987-6543|0000000002|1"),
				rows("SELECT customer_key, customer_nm, customer_email, list_seq, error_cd FROM nvsendlog WHERE campaign_no=401 ORDER BY list_seq"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=401"));
		String upload = new String(Files.readAllBytes(new File(Config.getLog(), "MTS1/MTS1_upload.log").toPath()));
		int lw = upload.indexOf("401\t20240101000001\tupload start");
		assertTrue(upload, lw >= 0 && lw < upload.indexOf("401\t20240101000001\tupload end"));
	}

	@Test
	public void handlerWithoutCloseStillEndsTheJob() throws Exception {
		String tid = "00000000000040220240101000002";
		String log = run(job(tid, "", "1\t701\tu1\tKim\t02-123-4567"));
		assertFalse(log, log.contains("ERROR"));
		assertTrue(new File(ftp.root, "fax/" + tid + "em.lst").exists());
		assertTrue(new File(ftp.root, "fax/" + tid + "em.end").exists());
	}

	@Test
	public void refusedFtpLoginEndsTheJobInError() throws Exception {
		String tid = "00000000000040320240101000003";
		sql("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (403, 20240101000003, 'XX')");
		ftp.pass = "changed";
		try {
			String log = run(job(tid, "fax.close()", "1\t701\tu1\tKim\t02-123-4567"));
			assertTrue(log, log.contains("\tERROR\t") && log.contains("FTP login failed"));
		} finally {
			ftp.pass = "faxpw";
		}
		assertEquals(Arrays.asList(), rows("SELECT list_seq FROM nvsendlog WHERE campaign_no=403"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=403"));
	}
}

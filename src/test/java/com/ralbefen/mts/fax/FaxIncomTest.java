/*
 * Runs fax jobs with the incom provider. A Groovy handler turns each list row into a fax, and the
 * files are uploaded to FtpFake under its fax folder. Setup empties that folder, starts the fake
 * with user fax, and clears rows for campaigns 400 to 449. The tests check the files uploaded, the
 * send log and result status, and the order in the upload log. They also cover preview output, a
 * handler without close, and a refused FTP login. HANDLER and job are also used by FaxHansolTest.
 */
package com.ralbefen.mts.fax;

import static com.ralbefen.ASE.AseJob.run;
import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.Jobs.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;

/** Fax jobs with fax.service.provider=incom: a fax job over the LTS socket, its files uploaded to a local FTP server. */
public class FaxIncomTest {

	/**
	 * Shared by all tests; refusedFtpLoginEndsTheJobInError changes its password and restores it.
	 */
	static FtpFake ftp;

	@BeforeClass
	public static void start() throws Exception {
		File root = new File(TestServer.HOME, "ftp-incom");
		new File(root, "fax").mkdirs();
		for (File f : new File(root, "fax").listFiles()) f.delete();
		ftp = new FtpFake(root, "fax", "faxpw");
		// These settings match the fake's user and password, and the remote path names the folder
		// created under its root.
		TestServer.init("fax.service.provider=incom", "fax.server.id=fax", "fax.server.pw=faxpw", "fax.server.remote.path=/fax");
		TestServer.startBehindLicence();
		update("DELETE FROM nvsendlog WHERE campaign_no BETWEEN 400 AND 449");
		update("DELETE FROM nvsendresult WHERE campaign_no BETWEEN 400 AND 449");
	}

	/**
	 * Each row read from the list becomes one FaxData with fixed subject and service id and HTML
	 * naming the receiver. %CLOSE% is the slot where the closing statement goes, or nothing.
	 */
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
		// _TOTAL_COUNT equals the number of rows given, and the list header names the columns that
		// the handler reads by name.
		return AseJob.job(tid, "_CHANNEL_TYPE=F", "_TOTAL_COUNT=" + list.length, "DATA HANDLER", HANDLER.replace("%CLOSE%", close), ".",
				"DATA LIST 0", "SEQ\tCODE\tID\tNAME\tFAX", list, ".");
	}

	@Test
	public void faxJobUploadsItsFilesAndLogsEachFax() throws Exception {
		String tid = "00000000000040120240101000001";
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (401, 20240101000001, 'XX')");
		String log = run(tid, job(tid, "fax.close()", "1\t701\tu1\tKim\t02-123-4567", "2\t701\tu2\tLee\t031-987-6543"));
		assertFalse(log, log.contains("ERROR"));

		File dir = new File(ftp.root, "fax");
		assertEquals("<html>Dear Kim</html>", new String(Files.readAllBytes(new File(dir, tid + "em_000001.html").toPath())));
		assertEquals("<html>Dear Lee</html>", new String(Files.readAllBytes(new File(dir, tid + "em_000002.html").toPath())));
		List<String> lst = Files.readAllLines(new File(dir, tid + "em.lst").toPath());
		assertEquals(2, lst.size());
		// Each .lst line begins with the ten-digit SEQ, the file name, the fax number, the ID and
		// the name.
		assertTrue(lst.get(0), lst.get(0).startsWith("0000000001\t" + tid + "em_000001.html\t02-123-4567\tu1\tKim\t"));
		assertEquals(tid + "em", new String(Files.readAllBytes(new File(dir, tid + "em.end").toPath())));
		// After upload, no spool file with this tid may remain.
		assertEquals(0, new File(Config.getMTSSpool(), "fax").list((d, n) -> n.startsWith(tid)).length);

		assertEquals(Arrays.asList("u1|Kim|02-123-4567|0000000001|1", "u2|Lee|031-987-6543|0000000002|1"),
				rows("SELECT customer_key, customer_nm, customer_email, list_seq, error_cd FROM nvsendlog WHERE campaign_no=401 ORDER BY list_seq"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=401"));
		String upload = new String(Files.readAllBytes(new File(Config.getLog(), "MTS1/MTS1_upload.log").toPath()));
		// Start must be logged, and before end, for this campaign and time.
		int lw = upload.indexOf("401\t20240101000001\tupload start");
		assertTrue(upload, lw >= 0 && lw < upload.indexOf("401\t20240101000001\tupload end"));
	}

	@Test
	public void previewJobWritesTheTargetsFaxIntoThePreviewFolder() throws Exception {
		String tid = "00000000000040420240101000004";
		// A preview job has no DATA LIST; the handler reads the _TARGET row, which is split by the
		// _HEADER columns.
		String log = run(tid, AseJob.job(tid, "_CHANNEL_TYPE=F", "_PREVIEW_YN=Y", "_CUSTOMER_NIC=nic", "_HEADER=ID\tNAME\tFAX",
				"_TARGET=u0\tPark\t02-000-0000", "DATA HANDLER", HANDLER.replace("%CLOSE%", "fax.close()"), "."));
		assertFalse(log, log.contains("ERROR"));
		assertEquals("<html>Dear Park</html>", new String(Files.readAllBytes(new File(Config.getSpool(), "preview/fax/" + tid + "_nic.html").toPath())));
	}

	@Test
	public void handlerWithoutCloseStillEndsTheJob() throws Exception {
		String tid = "00000000000040220240101000002";
		// An empty close string removes the close call, yet the list and end files must still be
		// uploaded.
		String log = run(tid, job(tid, "", "1\t701\tu1\tKim\t02-123-4567"));
		assertFalse(log, log.contains("ERROR"));
		assertTrue(new File(ftp.root, "fax/" + tid + "em.lst").exists());
		assertTrue(new File(ftp.root, "fax/" + tid + "em.end").exists());
	}

	@Test
	public void refusedFtpLoginEndsTheJobInError() throws Exception {
		String tid = "00000000000040320240101000003";
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (403, 20240101000003, 'XX')");
		// The session thread reads this value at PASS, so the next login is refused; finally puts
		// it back for the other tests.
		ftp.pass = "changed";
		try {
			String log = run(tid, job(tid, "fax.close()", "1\t701\tu1\tKim\t02-123-4567"));
			assertTrue(log, log.contains("\tERROR\t") && log.contains("FTP login failed"));
		} finally {
			ftp.pass = "faxpw";
		}
		// After a failed login no fax is logged, yet the result row still moves from XX to LE.
		assertEquals(Arrays.asList(), rows("SELECT list_seq FROM nvsendlog WHERE campaign_no=403"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=403"));
	}
}

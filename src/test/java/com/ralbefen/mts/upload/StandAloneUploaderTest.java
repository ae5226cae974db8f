/*
 * Starts an SMTP sink and the stand-alone uploader once for the class, then checks what reaches
 * the database when .dg files are uploaded over the uploader's line protocol or when a mail job
 * sends in stand-alone mode. The talk helper connects to Config.getUploaderPort, retrying while
 * the uploader starts, and collects one reply line per command. Each test uses its own campaign
 * numbers (710 to 714) through tid, so its rows can be queried apart from the other tests' rows.
 */
package com.ralbefen.mts.upload;

import static com.ralbefen.mts.Jobs.GROOVY;
import static com.ralbefen.mts.Jobs.campaign;
import static com.ralbefen.mts.Jobs.prepare;
import static com.ralbefen.mts.Jobs.query;
import static com.ralbefen.mts.Jobs.tid;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.SmtpSink;
import com.ralbefen.mts.mail.loader.UploadStart;

/** The stand-alone uploader started by UploadStart.main, fed over its socket and by a mail job in stand-alone mode. */
public class StandAloneUploaderTest {

	/**
	 * Shared by all tests; mailJobHandsItsTestSendToTheUploader reads what it received from
	 * sink.mails.
	 */
	static SmtpSink sink;

	@BeforeClass
	public static void start() throws Exception {
		// Opened before init so that the address the next line routes up.mts.example to already
		// has a listener.
		sink = new SmtpSink(2526);
		// Turns stand-alone mode on and sends mail for up.mts.example to the sink's port 2526 on
		// 127.0.0.1.
		TestServer.init("use.uploader.standalone.mode=on", "fixed.ip.of.domain=up.mts.example/127.0.0.1:2526");
		UploadStart.main(new String[] { new File(TestServer.HOME, "conf/tms/global.conf").getPath(),
				new File(TestServer.HOME, "conf/mts/mts.conf").getPath() });
		TestServer.startBehindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only the sink is closed here; nothing in this class stops the uploader.
		sink.close();
	}

	/** Sends the lines to the uploader port and returns its answers, greeting first. */
	static String talk(String... lines) throws Exception {
		Socket s = null;
		// Gives up on the 52nd failed connect (i = 51), after 51 sleeps of 100 ms, about 5.1
		// seconds.
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", Config.getUploaderPort());
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		// Binding s to sock makes try-with-resources close the socket along with the reader and
		// writer.
		try (Socket sock = s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			// The greeting is read before any command; if the server closes without one, readLine
			// gives null and the StringBuilder constructor throws NullPointerException.
			StringBuilder sb = new StringBuilder(in.readLine());
			for (String line : lines) {
				// CRLF is written explicitly because println would use the platform's line
				// separator.
				out.print(line + "\r\n");
				out.flush();
				// Exactly one reply line is read per command, so the result holds the greeting and
				// then one line per command.
				sb.append('\n').append(in.readLine());
			}
			return sb.toString();
		}
	}

	/**
	 * Two tab-separated records, each ending in CRLF; the fields the assertions check include
	 * list_seq 0000000001 and 0000000002, the email, key and name, and codes 250 and 550.
	 */
	static final String DG = "003\t0000000001\t1\t20240101\t120000\tmts@mts.example\tkim@a.example\tkim\tKim\t250\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t\t\tseq\t<1@m>\t250 ok\r\n"
			+ "003\t0000000002\t2\t20240101\t120001\tmts@mts.example\tlee@b.example\tlee\tLee\t550\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t\t\tseq\t<2@m>\t550 user unknown\r\n";

	@Test
	public void uploaderPutsTheDgRowsInTheSendLogs() throws Exception {
		// Campaign 710 is uploaded as a real send, 711 as a test send.
		for (int no = 710; no <= 711; no++) {
			prepare(tid(no));
			Files.write(new File(Config.getMTSSpool(), tid(no) + "_0em.dg").toPath(), DG.getBytes());
		}
		String answers = talk("SID:MTS1", "INDEX:0", "TID:" + tid(710), "TYPE:RSCHEDULEemNM", "COMMIT", "QUIT");
		assertEquals("220 MTS Uploader 5.0 service ready\n250 Sid OK\n250 index OK\n250 " + tid(710)
				+ " OK\n250 Type OK\n250 commit OK\n221 Request Completed", answers);
		assertEquals("kim@a.example|kim|Kim|250|A.EXAMPLE|0000000001|MTS1\nlee@b.example|lee|Lee|550|B.EXAMPLE|0000000002|MTS1\n",
				waitForRows(2, "SELECT customer_email, customer_key, customer_nm, error_cd, send_domain, list_seq, sid"
						+ " FROM nvsendlog WHERE campaign_no=710 ORDER BY list_seq"));
		assertEquals("LE\n", waitForRows(1, "SELECT log_sts FROM nvsendresult WHERE campaign_no=710 AND log_sts='LE'"));
		// a test send of a schedule job goes to the test table
		talk("SID:MTS1", "INDEX:0", "TID:" + tid(711), "TYPE:TSCHEDULEemNM", "COMMIT", "QUIT");
		// HAVING COUNT(*)=2 yields no row until both test rows exist, so the one row waited for
		// shows up only once both are in.
		assertEquals("2\n", waitForRows(1, "SELECT COUNT(*) FROM nvtestsendlog WHERE campaign_no=711 HAVING COUNT(*)=2"));
		assertEquals("0\n", query("SELECT COUNT(*) FROM nvsendlog WHERE campaign_no=711"));
		// the README's sample job: the uploader line's TID is its campaign number and result seq
		String readme = new String(Files.readAllBytes(new File("README.md").toPath()), "UTF-8");
		// (?s) lets .* span lines, and the regex \\n matches a backslash followed by n in the
		// README text; if nothing matches, replaceAll returns the whole README unchanged and the
		// next assertion fails.
		String tid = readme.replaceAll("(?s).*\\\\nTID:(\\d+).*", "$1");
		// The first 15 digits of the TID must be the README's campaign number and the rest its
		// result seq; the extracted tid is the failure message.
		assertTrue(tid, readme.contains("_TID=" + tid + "\n    _CAMPAIGN_NO=" + tid.substring(0, 15) + "\n    _RESULT_SEQ=" + tid.substring(15) + "\n")
				&& readme.contains("(100, " + tid.substring(15) + ", 'W')"));
		// A TID command on its own, with no SID or COMMIT, still gets "250 <tid> OK".
		assertEquals("220 MTS Uploader 5.0 service ready\n250 " + tid + " OK\n221 Request Completed", talk("TID:" + tid, "QUIT"));
	}

	@Test
	public void mailJobHandsItsTestSendToTheUploader() throws Exception {
		prepare(tid(712));
		// The job's recipient is at up.mts.example, which the class settings route to the sink.
		String answers = TestServer.talk(campaign(tid(712), "T", "G", GROOVY, "choi,choi@up.mts.example,choi"));
		assertTrue(answers, answers.contains("250 commit OK"));
		assertEquals("choi@up.mts.example|250|MTS1\n",
				waitForRows(1, "SELECT customer_email, error_cd, sid FROM nvtestsendlog WHERE campaign_no=712"));
		assertEquals("0\n", query("SELECT COUNT(*) FROM nvsendlog WHERE campaign_no=712"));
		// sink.mails is keyed by recipient address; with no mail for it, get gives null and
		// contains throws.
		assertTrue(sink.mails.get("choi@up.mts.example").contains("Hello choi"));
	}

	@Test
	public void twoJobsCommittedInOneSessionAreBothUploaded() throws Exception {
		for (int no = 713; no <= 714; no++) {
			prepare(tid(no));
			Files.write(new File(Config.getMTSSpool(), tid(no) + "_0em.dg").toPath(), DG.getBytes());
		}
		// One SID and INDEX are followed by two TID, TYPE and COMMIT groups in the same session.
		String answers = talk("SID:MTS1", "INDEX:0", "TID:" + tid(713), "TYPE:RSCHEDULEemNM", "COMMIT",
				"TID:" + tid(714), "TYPE:RSCHEDULEemNM", "COMMIT", "QUIT");
		// Only the tail is checked: the second commit's reply and the QUIT reply.
		assertTrue(answers, answers.endsWith("250 commit OK\n221 Request Completed"));
		assertEquals("LE\n", waitForRows(1, "SELECT log_sts FROM nvsendresult WHERE campaign_no=713 AND log_sts='LE'"));
		assertEquals("LE\n", waitForRows(1, "SELECT log_sts FROM nvsendresult WHERE campaign_no=714 AND log_sts='LE'"));
	}
}

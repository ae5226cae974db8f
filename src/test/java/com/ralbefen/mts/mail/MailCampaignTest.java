/*
 * Runs mail campaigns end to end against a started server and checks both the receiving sinks and
 * the rows the server writes. start() brings up two SMTP sinks and the DNS answerer before the
 * server, so each delivery path has a listener. fix.mts.example is pinned to the sink on 2551, and
 * mx.mts.example is resolved through the answerer to the sink on port 25. Each test calls prepare
 * with its own campaign number and sends the lines from job with the same number, so both build
 * the same tid, then polls the database with waitForRows.
 */
package com.ralbefen.mts.mail;

import static com.ralbefen.mts.Jobs.GROOVY;
import static com.ralbefen.mts.Jobs.update;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.Jobs;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.TestServer;

/** Schedule mail jobs over the LTS socket, delivered to a local SMTP sink, results uploaded. */
public class MailCampaignTest {

	/**
	 * sink gets the fix.mts.example recipients through the fixed-IP switch; mxSink gets recipients
	 * whose domain resolves through the DnsAnswer MX reply.
	 */
	static SmtpSink sink, mxSink;
	static DnsAnswer dns;

	@BeforeClass
	public static void start() throws Exception {
		sink = new SmtpSink(2551);
		mxSink = new SmtpSink(25);
		dns = new DnsAnswer("mx.mts.example");
		// dns.server points lookups at the DnsAnswer. mime.save and mime.info.upload are on for
		// the spool-mode test, which reads nvmimeinfolog.
		TestServer.init("fixed.ip.of.domain=fix.mts.example/127.0.0.1:2551", "dns.server=127.0.0.1", "mime.save=on", "mime.info.upload=on");
		TestServer.startBehindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		sink.close();
		mxSink.close();
		dns.close();
	}

	/** The job lines of a schedule mail job for one list; each recipient is "id,email,name". */
	static String[] job(int no, String sendMode, String handlerType, String handler, String... rcpts) {
		// The tid is the number zero-padded to 15 digits, then a fixed suffix; for example, 150
		// gives 000000000000150 followed by that suffix. prepare builds the same tid, so both must
		// get the same number.
		return Jobs.campaign(String.format("%015d", no) + "20240101000001", sendMode, handlerType, handler, rcpts);
	}

	/** Makes the result row the TMS would make and clears the send logs of the campaign. */
	static void prepare(int no) throws Exception {
		Jobs.prepare(String.format("%015d", no) + "20240101000001");
	}

	@Test
	public void campaignIsDeliveredAndUploaded() throws Exception {
		prepare(150);
		String answers = TestServer.talk(job(150, "R", "G", GROOVY, "kim,kim@fix.mts.example,Kim", "lee,lee@fix.mts.example,Lee"));
		assertTrue(answers, answers.contains("250 commit OK"));
		// list_seq follows the order of the recipients in the job, and send_domain is the
		// upper-cased domain. 250 is the code the sink replies after DATA.
		String rows = waitForRows(2, "SELECT customer_email, customer_key, customer_nm, error_cd, send_domain, list_seq FROM nvsendlog WHERE campaign_no=150 ORDER BY customer_email");
		assertEquals("kim@fix.mts.example|kim|Kim|250|FIX.MTS.EXAMPLE|0000000001\nlee@fix.mts.example|lee|Lee|250|FIX.MTS.EXAMPLE|0000000002\n", rows);
		assertEquals("LE\n", waitForRows(1, "SELECT log_sts FROM nvsendresult WHERE campaign_no=150 AND log_sts='LE'"));
		assertTrue(sink.mails.get("kim@fix.mts.example"), sink.mails.get("kim@fix.mts.example").contains("Subject: "));
		assertTrue(sink.mails.containsKey("lee@fix.mts.example"));
		assertEquals("every queued domain group was taken off the global queue count", 0, JobManager.m_cGlobalDomainQCounter.getCount());
	}

	@Test
	public void routesByMxAndRecordsRefusals() throws Exception {
		prepare(151);
		// One recipient per path: the MX route to mxSink, and a refusal because the sink answers
		// RCPT to unknown@ with 550. The third is a domain the DnsAnswer reports as NXDOMAIN,
		// which the test expects to be logged as 610.
		TestServer.talk(job(151, "R", "G", GROOVY, "mx,ok@mx.mts.example,Mx", "nouser,unknown@fix.mts.example,Nobody",
				"lost,who@nowhere.mts.example,Lost"));
		String rows = waitForRows(3, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=151 ORDER BY customer_email");
		assertEquals("ok@mx.mts.example|250\nunknown@fix.mts.example|550\nwho@nowhere.mts.example|610\n", rows);
		assertTrue(mxSink.mails.containsKey("ok@mx.mts.example"));
	}

	/**
	 * A script handler (type S) in its own tag syntax instead of Groovy. It reads the ID, EMAIL
	 * and NAME list columns and builds each body before handing the recipient to the agent.
	 */
	static final String SCRIPT = String.join("\n",
			"<%",
			"record = new com.ralbefen.ASE.agent.util.TextReader(context)",
			"context.put(\"record\", record)",
			"agent = new com.ralbefen.ASE.agent.mailagent.MailAgent6(context)",
			"while (record.next())",
			"  email = record.getString(\"EMAIL\")",
			"  name = record.getString(\"NAME\")",
			"  body = new com.ralbefen.ASE.agent.mailagent.MailBody(context)",
			"  body.setFrom(\"MTS\", \"mts@mts.example\")",
			"  body.setTo(name, email)",
			"  body.setSubject(\"Test mail\")",
			"  body.setContent(\"text/plain\", \"Test body\")",
			"  body.makeHeader()",
			"  body.makeBody()",
			"  agent.setRcpt(email, record.getString(\"ID\"), name)",
			"  agent.send(body)",
			"end while",
			"agent.close()",
			"%>");

	@Test
	public void scriptHandlerTestSendGoesToTheTestLog() throws Exception {
		prepare(152);
		// Send mode T is the test send, so its row is expected in nvtestsendlog rather than
		// nvsendlog.
		TestServer.talk(job(152, "T", "S", SCRIPT, "park,park@fix.mts.example,Park"));
		assertEquals("park@fix.mts.example|250\n", waitForRows(1, "SELECT customer_email, error_cd FROM nvtestsendlog WHERE campaign_no=152"));
		assertTrue(sink.mails.get("park@fix.mts.example").contains("Test mail"));
	}

	/** Mail jobs in each spool mode: 1 LimitSpoolFile, 2 AppendFile, 3 MimeManager. */
	@Test
	public void mimeIsKeptAndItsInfoUploadedInEachSpoolMode() throws Exception {
		for (int mode = 1; mode <= 3; mode++) {
			// Campaigns 154, 155 and 156, one per mode, so rows from one pass can't satisfy the
			// waits of the next.
			int no = 153 + mode;
			prepare(no);
			// The spool mode is global config, so it is set before the job is sent and put back to
			// 1 after the loop.
			Config.setSpoolMode(mode);
			TestServer.talk(job(no, "R", "G", GROOVY, "m" + mode + ",m" + mode + "@fix.mts.example,Mode" + mode));
			assertEquals("m" + mode + "@fix.mts.example|250\n", waitForRows(1, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=?", no));
			// The row holds the MIME file path and this mail's start and end offsets in it. The
			// slice between them must contain this recipient's To header, showing the offsets
			// point at the right mail in every mode.
			String[] info = waitForRows(1, "SELECT mime_full_path, start_offset, end_offset, send_tm FROM nvmimeinfolog WHERE campaign_no=?", no).trim().split("\\|");
			String mime = new String(Files.readAllBytes(Paths.get(info[0])));
			assertTrue(mode + ": " + mime, mime.substring(Integer.parseInt(info[1]), Integer.parseInt(info[2])).contains("To: \"Mode" + mode + "\" <m" + mode + "@fix.mts.example>"));
			assertTrue(mode + ": " + info[3], info[3].matches("\\d{6}"));
		}
		Config.setSpoolMode(1);
	}

	/** A divide send sends each division in its turn: the next one waits ("V") until the TMS resumes the job. */
	@Test
	public void divideSendHoldsTheNextDivisionUntilResumed() throws Exception {
		prepare(162);
		// Same tid as job(162) builds, since the divide rows are looked up by it.
		String tid = "00000000000016220240101000001";
		update("DELETE FROM nv_svc_divide WHERE task_id=?", tid);
		// Two divisions of one recipient each. Division 0 starts long before now and division 1
		// far after it, so only the first is due.
		update("INSERT INTO nv_svc_divide (task_id, server_id, client, divide_seq, target_cnt, start_dt) VALUES (?, 'MTS1', 'EM', 0, 1, '20200101000000'), (?, 'MTS1', 'EM', 1, 1, '29990101000000')", tid, tid);
		List<String> lines = new ArrayList<String>(Arrays.asList(job(162, "R", "G", GROOVY, "d1,d1@fix.mts.example,D1", "d2,d2@fix.mts.example,D2")));
		// Put ahead of the job lines to mark the job as a divide send.
		lines.add(0, "_DIVIDE_YN=Y");
		TestServer.talk(lines.toArray(new String[0]));
		assertEquals("0|E\n1|V\n", waitForRows(2, "SELECT divide_seq, status FROM nv_svc_divide WHERE task_id=? AND status IN ('E','V') ORDER BY divide_seq", tid));
		// Polls up to 100 × 100 ms = 10 s for the first division's mail. After that, d2 must still
		// be absent because division 1 is held.
		for (int i = 0; i < 100 && !sink.mails.containsKey("d1@fix.mts.example"); i++)
			Thread.sleep(100);
		assertTrue(sink.mails.containsKey("d1@fix.mts.example"));
		assertFalse(sink.mails.containsKey("d2@fix.mts.example"));
		// Resuming the tid lets division 1 send, after which both recipients are logged with 250.
		MtsStart.Adapter.resumeService(tid);
		assertEquals("d1@fix.mts.example|250\nd2@fix.mts.example|250\n", waitForRows(2, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=162 ORDER BY customer_email"));
	}
}

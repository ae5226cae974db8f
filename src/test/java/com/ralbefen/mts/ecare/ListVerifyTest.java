/*
 * Checks list verification on scheduled mail jobs against segment 610, whose query returns three
 * rows in the order kim, lee, choi. The setup connects campaigns 610 and 611 to that segment, and
 * each test sends a job with two recipients. The test then polls the job's verify log until the
 * summary appears, and checks the send log or the mail sink. The matching list ends with rows in
 * nvsendlog. The list with park in place of lee ends with no mail to park.
 */
package com.ralbefen.mts.ecare;

import static com.ralbefen.mts.Jobs.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.Jobs;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.mail.SmtpSink;

/**
 * With list.verify=on a schedule mail job's list is compared with its segment query (nvcampaign, nvsegment,
 * nvdbinfo, run on MariaDB); a matching job is sent, a mismatching one stops; the verify log is complete.
 */
public class ListVerifyTest {

	static SmtpSink sink;

	@BeforeClass
	public static void start() throws Exception {
		// Runs the cleanup first so rows left by an earlier aborted run don't break the inserts;
		// sink is still null here, which is why clean checks it.
		clean();
		sink = new SmtpSink(2602);
		// The fixed-IP setting routes mail for lv.mts.example to the local sink on port 2602, so
		// nothing leaves the machine.
		TestServer.init("fixed.ip.of.domain=lv.mts.example/127.0.0.1:2602", "list.verify=on");
		TestServer.startBehindLicence();
		update("INSERT INTO nvdbinfo (dbinfo_seq, server_nm, driver_nm, driver_dsn, dbuser_id, dbpassword, dbkind)"
				+ " VALUES (610, 'recipients', 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://127.0.0.1:3306/mts', 'mts', 'mts', 'MYSQL')");
		// The three SQL parts are stored separately as head, body and tail. Together they form one
		// UNION ALL query yielding kim, lee, choi in that order.
		update("INSERT INTO nvsegment (segment_no, dbinfo_seq, sqlhead, sqlbody, sqltail) VALUES (610, 610, ?, ?, ?)",
				"SELECT 'kim' AS id, 'kim@lv.mts.example' AS email, 'Kim' AS name",
				"UNION ALL SELECT 'lee', 'lee@lv.mts.example', 'Lee'", "UNION ALL SELECT 'choi', 'choi@lv.mts.example', 'Choi'");
		update("INSERT INTO nvcampaign (campaign_no, segment_no) VALUES (610, 610), (611, 610)");
	}

	@AfterClass
	public static void clean() throws Exception {
		update("DELETE FROM nvdbinfo WHERE dbinfo_seq = 610");
		update("DELETE FROM nvsegment WHERE segment_no = 610");
		update("DELETE FROM nvcampaign WHERE campaign_no IN (610, 611)");
		if (sink != null) sink.close();
	}

	/** Sends the job with its verify range and returns its verify log once the log is closed. */
	static String verify(int no, String... rcpts) throws Exception {
		// Builds the transaction id from the campaign number padded to 15 digits plus a fixed
		// time, e.g. 610 gives "000000000000610" followed by "20240101000001".
		String tid = String.format("%015d", no) + "20240101000001";
		Jobs.prepare(tid);
		File log = new File(Config.getLog(), "verify/list/verify_" + tid + ".log");
		// Deletes the old log so the polling below cannot stop on a summary left by an earlier
		// run.
		log.delete();
		List<String> lines = new ArrayList<String>(Arrays.asList(Jobs.campaign(tid, "R", "G", Jobs.GROOVY, rcpts)));
		// Puts the list index and offset before the campaign lines; the offset equals the number
		// of recipients, so two recipients give _LIST_OFFSET=2.
		lines.addAll(0, Arrays.asList("_LIST_INDEX=0", "_LIST_OFFSET=" + rcpts.length));
		TestServer.talk(lines.toArray(new String[0]));
		String text = "";
		// Polls up to 300 times at 100 ms, about 30 seconds, and stops once the summary line is
		// present; on timeout it returns whatever text was read.
		for (int i = 0; i < 300 && !text.contains("DIFF TOTAL COUNT"); i++, Thread.sleep(100))
			text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		return text;
	}

	@Test
	public void matchingListIsSent() throws Exception {
		String log = verify(610, "kim,kim@lv.mts.example,Kim", "lee,lee@lv.mts.example,Lee");
		// Both list rows equal the first two query rows, so 2 of 2 compare as equal and both mails
		// get code 250.
		assertTrue(log, log.contains("DIFF SUCCESS COUNT  : 2\n - DIFF TOTAL COUNT    : 2"));
		assertEquals("kim@lv.mts.example|250\nlee@lv.mts.example|250\n",
				Jobs.waitForRows(2, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=610 ORDER BY customer_email"));
	}

	@Test
	public void mismatchingListStops() throws Exception {
		String log = verify(611, "kim,kim@lv.mts.example,Kim", "park,park@lv.mts.example,Park");
		// The second list row (park) is compared with the second query row (lee) and both are
		// logged, so only 1 of 2 matches.
		assertTrue(log, log.contains("2[compare] Filepark park@lv.mts.example Park \n2[compare] DB  lee lee@lv.mts.example Lee"));
		assertTrue(log, log.contains("DIFF SUCCESS COUNT  : 1\n - DIFF TOTAL COUNT    : 2"));
		// Waits three seconds to give a wrongly started send time to reach the sink before
		// checking that park got nothing.
		Thread.sleep(3000);
		assertFalse(sink.mails.containsKey("park@lv.mts.example"));
	}
}

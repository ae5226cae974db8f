/*
 * Runs SMS, LMS and MMS jobs through the Groovy HANDLER and checks the em_tran, em_tran_mms, send
 * log and result rows they leave. Each test clears its number with clean, then run sends the job
 * built by ChannelJobs, waits for its manager to end and returns the job log line. The server
 * starts with SMS byte division on at a limit of 20, which the long-SMS test relies on.
 */
package com.ralbefen.mts.message;

import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.message.ChannelJobs.job;
import static com.ralbefen.mts.message.ChannelJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.TestServer;

/** SMS, LMS and MMS jobs over the LTS socket, MessageManager with MessageSender writing em_tran. */
public class MessageJobTest {

	/**
	 * Builds one item per list row from ID, NAME and PHONE, putting the name in place of NAME in
	 * the template. Image fields are set only when _IMAGE_FILE_CNT is in the context.
	 */
	static final String HANDLER = String.join("\n",
			"import com.ralbefen.ASE.agent.util.TextReader",
			"import com.ralbefen.ASE.agent.messageagent.*",
			"def reader = new TextReader(context)",
			"context.put('record', reader)",
			"def agent = new MessageAgent(context)",
			"agent.removeImageTag(context)",
			"while (reader.next()) {",
			"  def item = new MessageBaseItem()",
			"  item.setUserId(reader.getString('ID'))",
			"  item.setUserName(reader.getString('NAME'))",
			"  item.setPhoneNo(reader.getString('PHONE'))",
			"  item.setSubject('Notice')",
			"  item.setMsg(context.get('_TEMPLATE').replace('NAME', reader.getString('NAME')))",
			"  if (context.get('_IMAGE_FILE_CNT')) {",
			"    item.setFileCnt(context.get('_IMAGE_FILE_CNT'))",
			"    item.setArrFileName(context.get('_IMAGE_FILE_PATHS'))",
			"  }",
			"  agent.send(item)",
			"}",
			"reader.close()");

	/**
	 * The SMS test expects this value back as tran_callback.
	 */
	static final String[] KEYS = { "_SMTP_MAIL_FROM=0215880000" };

	/** removes the number's rows and puts its result rows */
	static void clean(int no) throws Exception {
		// em_tran_mms is cleared first because its rows are found through em_tran.tran_etc4;
		// deleting em_tran first would leave them unreachable.
		ChannelJobs.clean(no, "em_tran_mms WHERE mms_seq IN (SELECT tran_etc4 FROM em_tran WHERE service_no=?)",
				"em_tran WHERE service_no=?");
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init("port=8271", "divide.sms.bytes=on", "divide.sms.limit.size=20");
		TestServer.startBehindLicence();
	}

	@Test
	public void smsJobWritesEmTranSendLogAndLogSts() throws Exception {
		clean(201);
		assertTrue(run(201, job(201, "S", "em", HANDLER, "Hi NAME", KEYS, new String[] { "u1\tKim\t01011112222" })).contains("\tEND"));
		assertEquals(Arrays.asList("u1|01011112222|0215880000|1|Hi Kim|S|sms|4|em|201|1"),
				rows("SELECT tran_id, tran_phone, tran_callback, tran_status, tran_msg, tran_etc2, tran_etc3, tran_type,"
						+ " service_type, service_no, result_seq FROM em_tran WHERE service_no='201'"));
		// list_seq counts from 1 but record_seq from 0; the split test expects parts 0 and 1.
		assertEquals(Arrays.asList("1|0000000001|0000000000|01011112222|u1|Kim|010|Hi Kim|MTS1"),
				rows("SELECT result_seq, list_seq, record_seq, customer_email, customer_key, customer_nm, error_cd,"
						+ " part_message, sid FROM nvsendlog WHERE campaign_no=201"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=201"));
	}

	@Test
	public void longSmsIsSplitIntoRecords() throws Exception {
		clean(202);
		// The 29-char message is cut at the limit of 20 into "Dear Kim, your parce" (20 chars) and
		// "l is here" (9 chars), each with its own em_tran and send log row.
		run(202, job(202, "S", "em", HANDLER, "Dear NAME, your parcel is here", KEYS, new String[] { "u1\tKim\t01011112222" }));
		assertEquals(Arrays.asList("Dear Kim, your parce", "l is here"),
				rows("SELECT tran_msg FROM em_tran WHERE service_no='202' ORDER BY tran_pr"));
		assertEquals(Arrays.asList("0000000000|Dear Kim, your parce|010", "0000000001|l is here|010"),
				rows("SELECT record_seq, part_message, error_cd FROM nvsendlog WHERE campaign_no=202 ORDER BY record_seq"));
	}

	@Test
	public void mmsJobWithImageWritesEmTranMmsAndEcareRows() throws Exception {
		clean(204);
		run(204, job(204, "T", "ec", HANDLER, "<img src=\"/img/a.jpg\"/>Hi NAME", KEYS, new String[] { "u1\tKim\t01011112222" }));
		// The tag's /img/a.jpg is expected under the server root's www directory. The tag itself
		// is gone from the body, which holds only "Hi Kim".
		String image = new File(Config.getServerRoot(), "www/img/a.jpg").getPath();
		assertEquals(Arrays.asList("u1|0215880000|null|mms|6|ec|2|Hi Kim|Notice|IMG|" + image + "|ALL|null"),
				rows("SELECT tran_id, tran_callback, tran_msg, tran_etc3, tran_type, service_type, file_cnt, mms_body,"
						+ " mms_subject, file_type1, file_name1, service_dep1, file_name2"
						+ " FROM em_tran JOIN em_tran_mms ON mms_seq=tran_etc4 WHERE service_no='204'"));
		assertEquals(Arrays.asList("u1|010|Hi Kim"), rows("SELECT customer_key, error_cd, part_message FROM nvecaresendlog WHERE ecare_no=204"));
		assertEquals(Arrays.asList("LE|XE|1"), rows("SELECT log_sts, result_sts, send_cnt FROM nvecaresendresult WHERE ecare_no=204"));
	}

	@Test
	public void failedInsertGivesCode020AndAnErrorJob() throws Exception {
		clean(203);
		// Without batching, only u2's insert fails: u1 stays in em_tran and u2 is logged with 020.
		// The result still closes as LE, and the job log line is ERROR naming the tran_phone
		// column.
		String line = run(203, job(203, "S", "em", HANDLER, "Hi NAME", KEYS, new String[] { "u1\tKim\t01011112222", "u2\tLee\t0101111222233334444555566" }));
		assertEquals(Arrays.asList("u1"), rows("SELECT tran_id FROM em_tran WHERE service_no='203'"));
		assertEquals(Arrays.asList("u1|010", "u2|020"), rows("SELECT customer_key, error_cd FROM nvsendlog WHERE campaign_no=203 ORDER BY customer_key"));
		assertEquals(Arrays.asList("LE"), rows("SELECT log_sts FROM nvsendresult WHERE campaign_no=203"));
		assertTrue(line, line.contains("\tERROR\t") && line.contains("tran_phone"));
	}

	@Test
	public void handlerThreadsFillOneQueueWithoutLoss() throws Exception {
		clean(205);
		String[][] lists = new String[4][500];
		// Four lists of 500 rows run on four handler threads. Ids u<i>_<j> are unique and so are
		// the phones; for example, i=3, j=499 gives 010 followed by 10003499.
		for (int i = 0; i < 4; i++) for (int j = 0; j < 500; j++) lists[i][j] = "u" + i + "_" + j + "\tKim\t010" + (10000000 + i * 1000 + j);
		run(205, job(205, "S", "em", HANDLER, "Hi", KEYS, lists));
		// Equal counts of 2000 show no item was lost or written twice.
		assertEquals(Arrays.asList("2000|2000"), rows("SELECT COUNT(*), COUNT(DISTINCT tran_id) FROM em_tran WHERE service_no='205'"));
	}

	@Test
	public void imageTagAfterALineBreakIsCutFromTheMmsBody() throws Exception {
		clean(206);
		// The img tag after <br/> is cut, and the markup around it stays.
		run(206, job(206, "T", "ec", HANDLER, "<b>Hi</b><br/><img src=\"/img/a.jpg\">NAME", KEYS, new String[] { "u1\tKim\t01011112222" }));
		assertEquals(Arrays.asList("<b>Hi</b><br/>Kim"),
				rows("SELECT mms_body FROM em_tran JOIN em_tran_mms ON mms_seq=tran_etc4 WHERE service_no='206'"));
	}
}

/*
 * Checks that when inserts are batched two rows at a time, one bad row rolls back its whole batch.
 * Only rows of committed batches count as success, for both the SMS and the friendtalk channel.
 */
package com.ralbefen.mts.message;

import static com.ralbefen.mts.Jobs.rows;
import static com.ralbefen.mts.message.ChannelJobs.job;
import static com.ralbefen.mts.message.ChannelJobs.run;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.kakao.TalkJobTest;

/** SMS and friendtalk jobs with their inserts sent in batches of two; a failed batch is rolled back whole. */
public class BatchedInsertTest {

	/** the second row's phone number is too long for its column, so the first batch fails */
	static final String[] LIST = { "u1\tKim\t01011112222\tT", "u2\tLee\t0101111222233334444555566\tT", "u3\tPark\t01033334444\tT",
			"u4\tChoi\t01055556666\tT" };

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init("port=8273", "sms.batch.cnt=2", "talk.batch.cnt=2", "talk.use=on");
		TestServer.startBehindLicence();
	}

	@Test
	public void smsRowsOfAFailedBatchAreNotCountedAsSuccess() throws Exception {
		ChannelJobs.clean(206, "em_tran WHERE service_no=?");
		// u1 and u2 form the first batch, which fails on u2's phone, so u1 is lost with it. u3 and
		// u4 form the second batch and land, giving send_cnt 4 and success_cnt 2.
		run(206, job(206, "S", "ec", MessageJobTest.HANDLER, "Hi NAME", MessageJobTest.KEYS, LIST));
		assertEquals(Arrays.asList("u3", "u4"), rows("SELECT tran_id FROM em_tran WHERE service_no='206' ORDER BY tran_id"));
		assertEquals(Arrays.asList("4|2"), rows("SELECT send_cnt, success_cnt FROM nvecaresendresult WHERE ecare_no=206"));
	}

	@Test
	public void friendtalkRowsOfAFailedBatchAreNotCountedAsSuccess() throws Exception {
		ChannelJobs.clean(216, "mzftsendtran WHERE service_no=?");
		// Same list through the talk handler with no extra keys; the surviving rows are checked by
		// phone number in mzftsendtran.
		run(216, job(216, "C", "ec", TalkJobTest.HANDLER, "Hi NAME", new String[0], LIST));
		assertEquals(Arrays.asList("01033334444", "01055556666"), rows("SELECT phone_num FROM mzftsendtran WHERE service_no='216' ORDER BY phone_num"));
		assertEquals(Arrays.asList("4|2"), rows("SELECT send_cnt, success_cnt FROM nvecaresendresult WHERE ecare_no=216"));
	}
}

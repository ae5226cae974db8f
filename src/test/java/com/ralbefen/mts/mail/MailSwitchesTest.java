/*
 * Runs schedule mail jobs on a server started with the gateway, sequence and test-log-upload
 * switches set, and checks where mail lands and what the job leaves behind. job and prepare come
 * from MailCampaignTest, so tids follow the same format.
 */
package com.ralbefen.mts.mail;

import static com.ralbefen.mts.Jobs.GROOVY;
import static com.ralbefen.mts.mail.MailCampaignTest.job;
import static com.ralbefen.mts.mail.MailCampaignTest.prepare;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.TestServer;
import com.ralbefen.mts.util.SpoolFileUtil;

/** Schedule mail jobs under other switches: delivery through the gateway, send logs without list and record seq, test logs not uploaded. */
public class MailSwitchesTest {

	static SmtpSink gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new SmtpSink(2552);
		// gateway.info points delivery at the sink on 2552. With seq.contain.list and
		// use.record.seq off, list_seq and record_seq are expected null.
		TestServer.init("use.gateway=on", "gateway.info=127.0.0.1:2552", "seq.contain.list=off", "use.record.seq=off",
				"upload.testlog=off");
		TestServer.startBehindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.close();
	}

	@Test
	public void gatewayDeliversAndRowsLandWithoutSeqColumns() throws Exception {
		prepare(160);
		TestServer.talk(job(160, "R", "G", GROOVY, "choi,choi@gw.mts.example,Choi"));
		assertEquals("choi@gw.mts.example|250|null|null\n",
				waitForRows(1, "SELECT customer_email, error_cd, list_seq, record_seq FROM nvsendlog WHERE campaign_no=160"));
		assertTrue(gateway.mails.get("choi@gw.mts.example").contains("To: \"Choi\" <choi@gw.mts.example>"));
		// The sink stores the gateway's comma line under its first field, which here is the
		// upper-cased recipient domain.
		assertEquals("GW.MTS.EXAMPLE,mts.example", gateway.gatewayLines.get("GW.MTS.EXAMPLE"));
	}

	@Test
	public void testSendWithoutLogUploadDeletesItsDgFile() throws Exception {
		String tid = "00000000000016120240101000001";
		TestServer.talk(job(161, "T", "G", GROOVY, "han,han@gw.mts.example,Han"));
		// Waits up to 300 × 100 ms = 30 s for both the delivery and the job leaving JobManager;
		// the dg file is checked only after that.
		for (int i = 0; i < 300 && (!gateway.mails.containsKey("han@gw.mts.example") || JobManager.getJob(tid) != null); i++)
			Thread.sleep(100);
		assertNull(JobManager.getJob(tid));
		assertFalse(new File(SpoolFileUtil.getDgFileName(tid, "em", 0)).exists());
	}
}

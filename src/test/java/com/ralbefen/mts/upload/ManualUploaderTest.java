/*
 * Runs ManualUploader.main on a .dg result file written into a spool set up for this test alone,
 * then checks the send log and send result rows the upload leaves in the database.
 */
package com.ralbefen.mts.upload;

import static com.ralbefen.mts.Jobs.prepare;
import static com.ralbefen.mts.Jobs.tid;
import static com.ralbefen.mts.Jobs.waitForRows;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.ManualUploader;
import com.ralbefen.mts.TestServer;

/** ManualUploader.main uploads a .dg file of a spool whose path has "_" and "ec" in it. */
public class ManualUploaderTest {

	@Test
	public void manualUploadPutsTheFileRowsInTheSendLog() throws Exception {
		// TestServer.init takes key=value settings; this one points the spool at a directory of
		// its own under TestServer.HOME.
		TestServer.init("spool=" + new File(TestServer.HOME, "spool_manual_check").getPath());
		new File(Config.getMTSSpool(), "logupload").mkdirs();
		// The name is the job's tid followed by "_0em.dg", the same form StandAloneUploaderTest
		// writes for its jobs.
		File dg = new File(Config.getMTSSpool(), tid(715) + "_0em.dg");
		// Reuses the two-record DG, so the expected rows are kim with code 250 and lee with code
		// 550.
		Files.write(dg.toPath(), StandAloneUploaderTest.DG.getBytes());
		prepare(tid(715));
		// Arguments are the global config, the mts config, then the .dg file.
		ManualUploader.main(new String[] { new File(TestServer.HOME, "conf/tms/global.conf").getPath(),
				new File(TestServer.HOME, "conf/mts/mts.conf").getPath(), dg.getPath() });
		assertEquals("kim@a.example|250|MTS1\nlee@b.example|550|MTS1\n", waitForRows(2,
				"SELECT customer_email, error_cd, sid FROM nvsendlog WHERE campaign_no=715 ORDER BY list_seq"));
		assertEquals("LE\n", waitForRows(1, "SELECT log_sts FROM nvsendresult WHERE campaign_no=715 AND log_sts='LE'"));
	}
}

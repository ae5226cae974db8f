/*
 * Checks that with verify-before-send on, a scheduled mail job first renders a preview for a
 * target recipient into the spool and then sends to the real list. The real recipient's send log
 * row with code 250, the preview file's To header and the sink's contents are all checked. The
 * sink on port 2601 receives the mail for vb.mts.example.
 */
package com.ralbefen.mts.ecare;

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

/** With use.verify.b4.schedule.send=on the handler first runs in preview and writes the preview message, then the real send goes on. */
public class VerifyBeforeSendTest {

	static SmtpSink sink;

	@BeforeClass
	public static void start() throws Exception {
		sink = new SmtpSink(2601);
		TestServer.init("fixed.ip.of.domain=vb.mts.example/127.0.0.1:2601", "use.verify.b4.schedule.send=on");
		TestServer.startBehindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		sink.close();
	}

	@Test
	public void previewIsWrittenThenTheRealSendGoesOn() throws Exception {
		// Campaign 601 padded to 15 digits, followed by the fixed time part; the send log query
		// below uses the same campaign number.
		String tid = "00000000000060120240101000001";
		Jobs.prepare(tid);
		File preview = new File(Config.getSpool(), "preview/" + tid + "_nic.mime");
		// Removes an old preview so the read below proves the file came from this run.
		preview.delete();
		List<String> lines = new ArrayList<String>(Arrays.asList(Jobs.campaign(tid, "R", "G", Jobs.GROOVY, "kim,kim@vb.mts.example,Kim")));
		// Header, target row and customer nic are placed before the job lines; the preview file
		// name ends with the nic, giving <tid>_nic.mime.
		lines.addAll(0, Arrays.asList("_HEADER=ID\tEMAIL\tNAME", "_TARGET=pre\tpre@vb.mts.example\tPre", "_CUSTOMER_NIC=nic"));
		TestServer.talk(lines.toArray(new String[0]));
		assertEquals("kim@vb.mts.example|250\n", Jobs.waitForRows(1, "SELECT customer_email, error_cd FROM nvsendlog WHERE campaign_no=601"));
		assertTrue(new String(Files.readAllBytes(preview.toPath())).contains("To: \"Pre\" <pre@vb.mts.example>"));
		// The target appears only in the preview file and never in the sink.
		assertFalse("the preview is not sent", sink.mails.containsKey("pre@vb.mts.example"));
	}
}

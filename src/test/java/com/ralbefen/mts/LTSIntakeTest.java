package com.ralbefen.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.mts.util.SpoolFileUtil;

/** Behind the licence, the LTS listener takes jobs over its socket and queues them. */
public class LTSIntakeTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		TestServer.startBehindLicence();
	}

	static String[] job(String tid, String handler, String... extra) {
		String[] head = { "_TID=" + tid, "_CAMPAIGN_NO=" + tid.substring(0, 15), "_RESULT_SEQ=" + tid.substring(15),
				"_CLIENT=em", "_TYPE=REALTIME", "_CHANNEL_TYPE=M", "_SEND_MODE=R", "_JOB_CLASS=N",
				"_MESSAGE_THREAD_NUM=1", "_TOTAL_COUNT=1", "_MERGE_MAKE_DONE=N", "_HANDLER_TYPE=G", "_PREVIEW_YN=N",
				"DATA HANDLER", handler, ".", "DATA LIST 0", "SEQ\tCODE\tEMAIL", "1\t701\ta@mts.example", "." };
		String[] all = new String[head.length + extra.length + 2];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(extra, 0, all, head.length, extra.length);
		all[all.length - 2] = "COMMIT";
		all[all.length - 1] = "QUIT";
		return all;
	}

	@Test
	public void jobReachesItsHandler() throws Exception {
		String tid = "00000000000010120240101000001";
		File marker = new File(TestServer.HOME, "ran_" + tid);
		String answers = TestServer.talk(job(tid, "new File('" + marker.getPath() + "').text = context.get('_TID')"));
		assertTrue(answers, answers.startsWith("220"));
		assertTrue(answers, answers.contains("250 commit OK"));
		assertTrue(answers, answers.endsWith("221 Request Completed"));
		TestServer.waitFor(marker);
		assertEquals(tid, new String(Files.readAllBytes(marker.toPath())));
	}

	@Test
	public void recoverRebuildsTheJobFromTheSpool() throws Exception {
		String tid = "00000000000010220240101000002";
		File marker = new File(TestServer.HOME, "recovered_" + tid);
		String handler = "new File('" + marker.getPath() + "').text = context.get('_RECOVER_SERVER_SID')";
		// the spool a failed server left behind: arguments, handler and list
		File spool = new File(Config.getMTSSpool());
		String[] lines = job(tid, handler);
		StringBuilder arg = new StringBuilder();
		for (String l : lines) if (l.startsWith("_")) arg.append(l).append("\r\n");
		Files.write(new File(SpoolFileUtil.getArgumentFileName(tid)).toPath(), arg.toString().getBytes());
		Files.write(new File(spool, "H" + tid + ".groovy").toPath(), handler.getBytes());
		Files.write(new File(SpoolFileUtil.getListFileName(tid, 0)).toPath(), "SEQ\tCODE\tEMAIL\n1\t701\ta@mts.example\n".getBytes());
		String answers = TestServer.talk("RECOVER" + tid, "COMMIT", "QUIT");
		assertTrue(answers, answers.contains("\n250 recover"));
		TestServer.waitFor(marker);
		assertEquals("MTS1", new String(Files.readAllBytes(marker.toPath())).toUpperCase());
	}

	@Test
	public void refusesBadInput() throws Exception {
		String answers = TestServer.talk("_TID=00000000000010320240101000003", "COMMIT", "HELLO", "QUIT");
		String[] a = answers.split("\n");
		assertTrue(answers, a[2].startsWith("550"));
		assertTrue(answers, a[3].startsWith("500"));
		assertTrue(TestServer.talk("RECOVER00000000000019920240101000099").contains("\n550"));
	}
}

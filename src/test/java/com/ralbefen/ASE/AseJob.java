package com.ralbefen.ASE;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.TestServer;

/** Test helper: lines of a job for the LTS socket (DESIGN.md "Job intake"), a handler's context, and waits for a job's results. */
public class AseJob {

	/**
	 * A job's lines: the keys of a realtime em mail job of one handler thread with a Groovy handler, then the given
	 * lines (keys override and add; DATA blocks may come as arrays), COMMIT and QUIT.
	 */
	public static String[] job(String tid, Object... lines) {
		List<String> l = new ArrayList<String>(Arrays.asList("_TID=" + tid, "_CAMPAIGN_NO=" + tid.substring(0, 15),
				"_RESULT_SEQ=" + tid.substring(15), "_CLIENT=em", "_TYPE=REALTIME", "_CHANNEL_TYPE=M", "_SEND_MODE=R",
				"_JOB_CLASS=N", "_MESSAGE_THREAD_NUM=1", "_TOTAL_COUNT=1", "_MERGE_MAKE_DONE=N", "_HANDLER_TYPE=G",
				"_PREVIEW_YN=N", "_KEY_FIELD_SEQ=1"));
		add(l, lines);
		l.add("COMMIT");
		l.add("QUIT");
		return l.toArray(new String[0]);
	}

	private static void add(List<String> l, Object[] lines) {
		for (Object o : lines) {
			if (o instanceof Object[]) add(l, (Object[]) o);
			else l.add((String) o);
		}
	}

	/**
	 * A realtime em mail job of one handler thread with one list; extra lines (keys, and DATA blocks
	 * given as arrays) override and add.
	 */
	public static String[] mail(String tid, String handlerType, String handler, String list, Object... extra) {
		return job(tid, "_HANDLER_TYPE=" + handlerType, "_EMAIL_FIELD_SEQ=1", extra, data("HANDLER", handler), data("LIST 0", list));
	}

	/** A DATA block: the name, the text's lines, the closing dot. */
	public static String[] data(String name, String text) {
		List<String> l = new ArrayList<String>();
		l.add("DATA " + name);
		l.addAll(Arrays.asList(text.split("\r?\n")));
		l.add(".");
		return l.toArray(new String[0]);
	}

	/** A handler's context holding the given keys and values. */
	public static ScrProperties context(Object... keyValues) {
		ScrProperties context = new ScrProperties();
		for (int i = 0; i < keyValues.length; i += 2) context.put(keyValues[i], keyValues[i + 1]);
		return context;
	}

	/** Sends the job, waits until its manager has ended and returns job.log from the job's line on. */
	public static String run(String tid, String[] job) throws Exception {
		File log = new File(Config.getLog(), "job.log");
		int from = log.exists() ? new String(Files.readAllBytes(log.toPath())).length() : 0;
		String answers = TestServer.talk(job);
		assertTrue(answers, answers.contains("250 commit OK"));
		String mark = "\t" + Integer.parseInt(tid.substring(0, 15)) + "\t" + Long.parseLong(tid.substring(15)) + "\t";
		for (int i = 0; i < 300; i++) {
			String text = log.exists() ? new String(Files.readAllBytes(log.toPath())).substring(from) : "";
			if (text.contains(mark) && JobManager.getJob(tid) == null)
				return text.substring(text.indexOf(mark));
			Thread.sleep(100);
		}
		throw new AssertionError("job " + tid + " did not end");
	}

	/** Waits up to 30 s until the file holds the expected text, then returns what it holds. */
	public static String waitForText(File f, String expected) throws Exception {
		String text = null;
		for (int i = 0; i < 300; i++) {
			text = f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
			if (expected.equals(text)) break;
			Thread.sleep(100);
		}
		return text;
	}
}

package com.ralbefen.ASE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: lines of a job for the LTS socket (DESIGN.md "Job intake") and a wait for a handler's file. */
public class AseJob {

	/**
	 * A realtime em mail job of one handler thread with one list; extra lines (keys, and DATA blocks
	 * given as arrays) override and add.
	 */
	public static String[] mail(String tid, String handlerType, String handler, String list, Object... extra) {
		List<String> l = new ArrayList<String>(Arrays.asList("_TID=" + tid, "_CAMPAIGN_NO=" + tid.substring(0, 15),
				"_RESULT_SEQ=" + tid.substring(15), "_CLIENT=em", "_TYPE=REALTIME", "_CHANNEL_TYPE=M", "_SEND_MODE=R",
				"_JOB_CLASS=N", "_MESSAGE_THREAD_NUM=1", "_TOTAL_COUNT=1", "_MERGE_MAKE_DONE=N",
				"_HANDLER_TYPE=" + handlerType, "_PREVIEW_YN=N", "_KEY_FIELD_SEQ=1", "_EMAIL_FIELD_SEQ=1"));
		for (Object o : extra) l.addAll(o instanceof String[] ? Arrays.asList((String[]) o) : Arrays.asList((String) o));
		l.addAll(Arrays.asList(data("HANDLER", handler)));
		l.addAll(Arrays.asList(data("LIST 0", list)));
		l.add("COMMIT");
		l.add("QUIT");
		return l.toArray(new String[0]);
	}

	/** A DATA block: the name, the text's lines, the closing dot. */
	public static String[] data(String name, String text) {
		List<String> l = new ArrayList<String>();
		l.add("DATA " + name);
		l.addAll(Arrays.asList(text.split("\r?\n")));
		l.add(".");
		return l.toArray(new String[0]);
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

package com.ralbefen.mts.message;

import static com.ralbefen.mts.Jobs.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralbefen.ASE.AseJob;

/** Test helper of the S/T and Kakao job tests: their jobs over the LTS socket and their rows cleaned. */
public class ChannelJobs {

	/**
	 * The job's lines: client em (schedule) or ec (realtime), tid = number + result seq 1, extra "_KEY=value" lines,
	 * one list per handler thread of "ID\tNAME\tPHONE[\tKIND]" lines.
	 */
	public static String[] job(int no, String channel, String client, String handler, String template, String[] keys,
			String[]... lists) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lists.length; i++) {
			l.addAll(Arrays.asList("DATA LIST " + i, "SEQ\tCODE\tID\tNAME\tPHONE\tKIND"));
			for (int j = 0; j < lists[i].length; j++) l.add((j + 1) + "\t701\t" + lists[i][j]);
			l.add(".");
		}
		return AseJob.job(tid(no), "_CAMPAIGN_NO=" + no, "_CLIENT=" + client, "_TYPE=" + ("em".equals(client) ? "SCHEDULE" : "REALTIME"),
				"_CHANNEL_TYPE=" + channel, "_MESSAGE_THREAD_NUM=" + lists.length, keys, "DATA HANDLER", handler, ".",
				"DATA TEMPLATE", template, ".", l.toArray());
	}

	public static String tid(int no) {
		return String.format("%015d1", no);
	}

	/** sends the job, waits until its manager has ended and returns its job log line */
	public static String run(int no, String[] job) throws Exception {
		return AseJob.run(tid(no), job);
	}

	/** removes the number's rows in the given channel tables and the send logs, and puts fresh result rows (log_sts XX) */
	public static void clean(int no, String... channelTables) throws Exception {
		for (String t : channelTables)
			update("DELETE FROM " + t, no);
		for (String t : new String[] { "nvsendlog WHERE campaign_no=?", "nvecaresendlog WHERE ecare_no=?",
				"nvsendresult WHERE campaign_no=?", "nvecaresendresult WHERE ecare_no=?" })
			update("DELETE FROM " + t, no);
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (?, 1, 'XX')", no);
		update("INSERT INTO nvecaresendresult (ecare_no, result_seq, log_sts) VALUES (?, 1, 'XX')", no);
	}
}

package com.ralbefen.mts.message;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.TestServer;
import com.ralbefen.sw.lib.data.BaseDao;

/** Test helper of the S/T and Kakao job tests: jobs over the LTS socket, rows read back from MariaDB. */
public class ChannelJobs {

	/** the test server behind the licence with the given overrides, BaseDao ready as MtsStart.main makes it */
	public static void start(String... overrides) throws Exception {
		TestServer.init(overrides);
		BaseDao.init("ralbefenModel.xml", Config.getServerRoot() + "/conf/tms/global.conf");
		TestServer.startBehindLicence();
	}

	/**
	 * The job's lines: client em (schedule) or ec (realtime), tid = number + result seq 1, extra "_KEY=value" lines,
	 * one list per handler thread of "ID\tNAME\tPHONE[\tKIND]" lines.
	 */
	public static String[] job(int no, String channel, String client, String handler, String template, String[] keys,
			String[]... lists) {
		List<String> l = new ArrayList<String>(Arrays.asList("_TID=" + tid(no), "_CAMPAIGN_NO=" + no, "_RESULT_SEQ=1",
				"_CLIENT=" + client, "_TYPE=" + ("em".equals(client) ? "SCHEDULE" : "REALTIME"), "_CHANNEL_TYPE=" + channel,
				"_SEND_MODE=R", "_JOB_CLASS=N", "_MESSAGE_THREAD_NUM=" + lists.length, "_TOTAL_COUNT=1",
				"_MERGE_MAKE_DONE=N", "_HANDLER_TYPE=G", "_PREVIEW_YN=N", "_KEY_FIELD_SEQ=1"));
		l.addAll(Arrays.asList(keys));
		l.addAll(Arrays.asList("DATA HANDLER", handler, ".", "DATA TEMPLATE", template, "."));
		for (int i = 0; i < lists.length; i++) {
			l.addAll(Arrays.asList("DATA LIST " + i, "SEQ\tCODE\tID\tNAME\tPHONE\tKIND"));
			for (int j = 0; j < lists[i].length; j++) l.add((j + 1) + "\t701\t" + lists[i][j]);
			l.add(".");
		}
		l.addAll(Arrays.asList("COMMIT", "QUIT"));
		return l.toArray(new String[0]);
	}

	public static String tid(int no) {
		return String.format("%015d1", no);
	}

	/** sends the job, waits until its manager has ended and returns its job log line */
	public static String run(int no, String[] job) throws Exception {
		File log = new File(Config.getLog(), "job.log");
		int from = log.exists() ? new String(Files.readAllBytes(log.toPath())).length() : 0;
		String answers = TestServer.talk(job);
		assertTrue(answers, answers.contains("250 commit OK"));
		String mark = "\t" + no + "\t1\t";
		for (int i = 0; i < 300; i++) {
			String text = log.exists() ? new String(Files.readAllBytes(log.toPath())).substring(from) : "";
			if (text.contains(mark) && JobManager.getJob(tid(no)) == null)
				return text.substring(text.indexOf(mark));
			Thread.sleep(100);
		}
		throw new AssertionError("job " + no + " did not end");
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(Config.getJdbcUrl(), Config.getJdbcUser(), Config.getJdbcPassword());
	}

	public static void update(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	/** rows of the query, each as its columns joined by "|" */
	public static List<String> rows(String sql, Object... params) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
					l.add(sb.toString());
				}
			}
		}
		return l;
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

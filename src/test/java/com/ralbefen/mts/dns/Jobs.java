package com.ralbefen.mts.dns;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: the LTS lines of a schedule mail job, and the database read and written plainly. */
public class Jobs {

	static final String HANDLER = String.join("\n",
			"import com.ralbefen.ASE.agent.util.TextReader",
			"import com.ralbefen.ASE.agent.mailagent.*",
			"def record = new TextReader(context)",
			"context.put('record', record)",
			"def agent = new MailAgent5(context)",
			"while (record.next()) {",
			"  def body = new MailBody2(context)",
			"  body.setFrom('MTS', 'mts@mts.example')",
			"  body.setTo(record.getString('ID'), record.getString('EMAIL'))",
			"  body.setSubject('Hello ' + record.getString('ID'))",
			"  body.addAlterContent('text/plain', 'Dear ' + record.getString('ID'))",
			"  body.makeHeader()",
			"  body.makeBody()",
			"  agent.setRcpt(record.getString('EMAIL'), record.getString('ID'), record.getString('ID'))",
			"  agent.send(body)",
			"}",
			"agent.close()");

	/** A tid as the uploader reads it: 15-digit number and 16-digit result seq. */
	public static String tid(int no) {
		return String.format("%015d", no) + "1700000000000001";
	}

	/** A schedule mail job (send mode R or T) to the given addresses; prepares the campaign first. */
	public static String[] mailJob(int no, String sendMode, String... emails) throws Exception {
		prepare(no);
		String tid = tid(no);
		List<String> l = new ArrayList<String>(Arrays.asList("_TID=" + tid, "_CAMPAIGN_NO=" + tid.substring(0, 15),
				"_RESULT_SEQ=" + tid.substring(15), "_CLIENT=em", "_TYPE=SCHEDULE", "_CHANNEL_TYPE=M",
				"_SEND_MODE=" + sendMode, "_JOB_CLASS=N", "_MESSAGE_THREAD_NUM=1", "_TOTAL_COUNT=" + emails.length,
				"_MERGE_MAKE_DONE=N", "_HANDLER_TYPE=G", "_PREVIEW_YN=N", "_RETRY_CNT=1", "_KEY_FIELD_SEQ=1",
				"_EMAIL_FIELD_SEQ=2", "DATA HANDLER", HANDLER, ".", "DATA LIST 0", "SEQ\tCODE\tID\tEMAIL"));
		for (int i = 0; i < emails.length; i++)
			l.add((i + 1) + "\t701\t" + emails[i].substring(0, emails[i].indexOf('@')) + "\t" + emails[i]);
		l.addAll(Arrays.asList(".", "COMMIT", "QUIT"));
		return l.toArray(new String[0]);
	}

	/** Clears the send logs of the campaign and makes its result row as the TMS makes it. */
	public static void prepare(int no) throws Exception {
		exec("DELETE FROM nvsendresult WHERE campaign_no=" + no, "DELETE FROM nvsendlog WHERE campaign_no=" + no,
				"DELETE FROM nvtestsendlog WHERE campaign_no=" + no,
				"INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (" + no + ", 1700000000000001, 'W')");
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mts", "mts", "mts");
	}

	public static void exec(String... sql) throws Exception {
		try (Connection c = db(); Statement st = c.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
		}
	}

	/** The rows as lines of "|"-joined values. */
	public static String query(String sql) throws Exception {
		try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= n; i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				sb.append("\n");
			}
			return sb.toString();
		}
	}

	/** The query's rows once there are that many, or what there is after 60 s. */
	public static String waitForRows(String sql, int rows) throws Exception {
		String r = "";
		for (int i = 0; i < 600; i++) {
			r = query(sql);
			if (!r.isEmpty() && r.split("\n").length == rows)
				return r;
			Thread.sleep(100);
		}
		return r;
	}
}

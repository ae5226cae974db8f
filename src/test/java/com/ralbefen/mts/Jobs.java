package com.ralbefen.mts;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralbefen.ASE.AseJob;

/** Test helper: the lines of a schedule mail job, and the database read and written plainly. */
public class Jobs {

	/** A mail handler: each record of the list mailed by MailAgent5 to its EMAIL, named by NAME. */
	public static final String GROOVY = String.join("\n",
			"import com.ralbefen.ASE.agent.util.TextReader",
			"import com.ralbefen.ASE.agent.mailagent.*",
			"def record = new TextReader(context)",
			"context.put('record', record)",
			"def agent = new MailAgent5(context)",
			"while (record.next()) {",
			"  def body = new MailBody2(context)",
			"  body.setFrom('MTS', 'mts@mts.example')",
			"  body.setTo(record.getString('NAME'), record.getString('EMAIL'))",
			"  body.setSubject('Hello ' + record.getString('NAME'))",
			"  body.addAlterContent('text/plain', 'Dear ' + record.getString('NAME'))",
			"  body.makeHeader()",
			"  body.makeBody()",
			"  agent.setRcpt(record.getString('EMAIL'), record.getString('ID'), record.getString('NAME'))",
			"  agent.send(body)",
			"}",
			"agent.close()");

	/** A tid as the uploader reads it: 15-digit number and 16-digit result seq. */
	public static String tid(int no) {
		return String.format("%015d", no) + "1700000000000001";
	}

	/** The lines of a schedule mail job (send mode R or T) for one list; each recipient is "id,email,name". */
	public static String[] campaign(String tid, String sendMode, String handlerType, String handler, String... rcpts) {
		List<String> list = new ArrayList<String>(Arrays.asList("DATA LIST 0", "SEQ\tCODE\tID\tEMAIL\tNAME"));
		for (int i = 0; i < rcpts.length; i++)
			list.add((i + 1) + "\t701\t" + rcpts[i].replace(',', '\t'));
		list.add(".");
		return AseJob.job(tid, "_TYPE=SCHEDULE", "_SEND_MODE=" + sendMode, "_TOTAL_COUNT=" + rcpts.length,
				"_HANDLER_TYPE=" + handlerType, "_RETRY_CNT=1", "_EMAIL_FIELD_SEQ=2", "DATA HANDLER", handler, ".", list.toArray());
	}

	/** Clears the send logs of the tid's campaign and makes its result row as the TMS makes it. */
	public static void prepare(String tid) throws Exception {
		int no = Integer.parseInt(tid.substring(0, 15));
		for (String t : new String[] { "nvsendresult", "nvsendlog", "nvtestsendlog", "nvmimeinfolog" })
			update("DELETE FROM " + t + " WHERE campaign_no=?", no);
		update("INSERT INTO nvsendresult (campaign_no, result_seq, log_sts) VALUES (?, ?, 'W')", no, Long.parseLong(tid.substring(15)));
	}

	private static PreparedStatement statement(Connection c, String sql, Object... values) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		return ps;
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mts", "mts", "mts");
	}

	/** Runs an update with the given values bound to its "?"s. */
	public static void update(String sql, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = statement(c, sql, values)) {
			ps.executeUpdate();
		}
	}

	/** The rows of the query, each as its columns joined by "|". */
	public static List<String> rows(String sql, Object... values) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Connection c = db(); PreparedStatement ps = statement(c, sql, values); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				l.add(sb.toString());
			}
		}
		return l;
	}

	/** The rows of the query as lines of "|"-joined columns. */
	public static String query(String sql, Object... values) throws Exception {
		return lines(rows(sql, values));
	}

	private static String lines(List<String> rows) {
		StringBuilder sb = new StringBuilder();
		for (String r : rows) sb.append(r).append("\n");
		return sb.toString();
	}

	/** The first column of the first row, or null. */
	public static String value(String sql, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = statement(c, sql, values); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The query's rows as lines once there are that many, or what there is after 60 s. */
	public static String waitForRows(int rows, String sql, Object... values) throws Exception {
		List<String> l = rows(sql, values);
		for (int i = 0; i < 600 && l.size() != rows; i++) {
			Thread.sleep(100);
			l = rows(sql, values);
		}
		return lines(l);
	}
}

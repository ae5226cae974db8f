/*
 * Runs a list of extra SQL queries, taken from the context under "_QUERY_LIST", against databases
 * chosen per entry. init must run first: for each entry it opens or reuses a connection, turns
 * ${name} and #{name} placeholders into bind markers, and stores the connection, prepared
 * statement and placeholder list back into that entry's map. The execute methods read those
 * entries. Non-RESULT queries publish their rows under result_id to both the message and the
 * context, and RESULT queries run as updates. ONCE entries bind only context values, while
 * BYTARGET entries may also bind fields of the current target; close then releases what init
 * stored.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.ASE.agent.util.AseUtil;
import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.Message;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.mts.Config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryExecutor {
	/**
	 * Matches $ or # followed by a brace-wrapped word, such as "${cust_id}" or "#{grp}"; the word
	 * part is used later as the lookup key.
	 */
	private final Pattern pattern = Pattern.compile("[$#][{]\\w+[}]");
	/**
	 * Caches connections by dbinfo sequence, so entries naming the same database share one
	 * connection.
	 */
	private final Map<Integer, Object> connectionMap = new HashMap<Integer, Object>();
	private ScrProperties context;
	private TextReader target;
	private Message message;
	private List<Map> queryList;

	public QueryExecutor(ScrProperties scrProperties, TextReader target, Message message) {
		this.context = scrProperties;
		this.target = target;
		this.message = message;
	}

	public void init() throws Exception {
		// If the context has no "_QUERY_LIST", the loop below fails with a NullPointerException.
		queryList = (List<Map>) context.get("_QUERY_LIST");

		for (Map map : queryList) {
			DBConnection con = getConnection((Integer) map.get("db_info_seq"));
			map.put("connection", con);

			// ${name} (target data) and #{name} (context value) become bind parameters, kept in order
			List<String> varList = new ArrayList<String>();
			String query = (String) map.get("query");
			Matcher matcher = pattern.matcher(query);

			// The matcher scans the original string, so a placeholder that appears twice is added
			// to varList twice even though the first replace already turned both into "?"; the
			// count of "?" and of list items therefore stays equal. For example, "id = ${id} AND g
			// = #{g}" becomes "id = ? AND g = ?" with ["${id}", "#{g}"].
			while (matcher.find()) {
				String group = matcher.group();
				query = query.replace(group, "?");
				varList.add(group);
			}

			DBPreparedStatement pstmt = con.prepareStatement(query);
			map.put("statement", pstmt);
			map.put("variable_list", varList);
		}
	}

	/**
	 * Opens a short-lived connection from the context's _jdbc.* values, reads the driver, DSN,
	 * user and password for the sequence from nvdbinfo, then opens and caches the real connection.
	 * The lookup connection is closed in finally, but the returned one is not.
	 */
	private DBConnection getConnection(int dbInfoSeq) throws Exception {
		if (connectionMap.get(dbInfoSeq) != null) {
			return (DBConnection) connectionMap.get(dbInfoSeq);
		}

		DBAgent dbAgent = new DBAgent((String) context.get("_jdbc.driver"));
		DBConnection conn = null;
		DBPreparedStatement pstmt = null;
		DBRecordSet rs = null;
		try {
			conn = dbAgent.getConnection((String) context.get("_jdbc.url"), (String) context.get("_jdbc.user"), (String) context.get("_jdbc.password"));

			pstmt = conn.prepareStatement("SELECT driver_nm, driver_dsn, dbuser_id, dbpassword FROM nvdbinfo WHERE dbinfo_seq = ?");
			pstmt.setInt(1, dbInfoSeq);
			rs = pstmt.execute();

			if (!rs.next()) {
				// An unknown sequence fails here with a NullPointerException that carries the seq.
				throw new NullPointerException("DB 정보가 없습니다. seq: " + dbInfoSeq);
			}

			DBAgent infoDbAgent = new DBAgent(rs.getString("driver_nm"));
			String dbPassword = rs.getString("dbpassword");
			// The stored password is decrypted only when ciphering is switched on in Config.
			if (Config.isCipher()) {
				dbPassword = Aria.wiseuDecrypt(dbPassword);
			}
			DBConnection con = infoDbAgent.getConnection(rs.getString("driver_dsn"), rs.getString("dbuser_id"), dbPassword);
			connectionMap.put(dbInfoSeq, con);

			return con;
		} finally {
			AseUtil.closeQuietly(rs);
			AseUtil.closeQuietly(conn);
			AseUtil.closeQuietly(pstmt);
		}
	}

	public void executeDataQueryByOnce() throws Exception {
		for (Map map : queryList) {
			// Only non-RESULT entries whose execute_type is ONCE run here.
			if ("RESULT".equals(map.get("query_type")) || !"ONCE".equals(map.get("execute_type"))) continue;
			DBPreparedStatement pstmt = (DBPreparedStatement) map.get("statement");
			List<String> list = (List<String>) map.get("variable_list");

			for (int i = 0; i < list.size(); i++) {
				String variable = list.get(i);

				// A ONCE run has no current target, so any ${...} placeholder is rejected.
				if (variable.startsWith("$")) {
					throw new Exception("부가데이터 쿼리를 한번만 실행할 때는 대상자 데이터를 사용할 수 없습니다.");
				}
				// "#{grp}" becomes "grp", the context key whose value is bound.
				variable = variable.replace("#{", "").replace("}", "");
				// Bind positions start at 1 and follow varList order, which matches the order of
				// "?" in the rewritten query.
				pstmt.setObject(i + 1, context.get(variable));
			}

			DBRecordSet rs = null;
			try {
				rs = pstmt.execute();
				// DATA keeps only the first row as one record, and any other type keeps every row
				// as a list; an empty result throws in both cases.
				if ("DATA".equals(map.get("query_type"))) {
					if (!rs.next()) {
						throw new NullPointerException("쿼리 조회 결과가 없습니다.");
					}
					DBRecord record = rs.getRecord();
					message.setBindingProperty((String) map.get("result_id"), record);
					context.put(map.get("result_id"), record);
				} else {
					List recordList = rs.toList();
					if (recordList.size() == 0) {
						throw new NullPointerException("쿼리 조회 결과가 없습니다.");
					}
					message.setBindingProperty((String) map.get("result_id"), recordList);
					context.put(map.get("result_id"), recordList);
				}
			} finally {
				// Only the record set is closed, and the statement stays open for the next call.
				AseUtil.closeQuietly(rs);
			}
		}
	}

	/**
	 * Meant to be called once per target: ${...} values come from the current target through
	 * getString, and #{...} values come from the context.
	 */
	public void executeDataQueryByTarget() throws Exception {
		for (Map map : queryList) {
			if ("RESULT".equals(map.get("query_type")) || !"BYTARGET".equals(map.get("execute_type"))) continue;
			DBPreparedStatement pstmt = (DBPreparedStatement) map.get("statement");
			List<String> list = (List<String>) map.get("variable_list");

			for (int i = 0; i < list.size(); i++) {
				String variable = list.get(i);

				if (variable.startsWith("$")) {
					variable = variable.replace("${", "").replace("}", "");
					pstmt.setObject(i + 1, target.getString(variable));
				} else {
					variable = variable.replace("#{", "").replace("}", "");
					pstmt.setObject(i + 1, context.get(variable));
				}
			}

			DBRecordSet rs = null;
			try {
				rs = pstmt.execute();
				if ("DATA".equals(map.get("query_type"))) {
					if (!rs.next()) {
						throw new NullPointerException("쿼리 조회 결과가 없습니다.");
					}
					DBRecord record = rs.getRecord();
					message.setBindingProperty((String) map.get("result_id"), record);
					context.put(map.get("result_id"), record);
				} else {
					List recordList = rs.toList();
					if (recordList.size() == 0) {
						throw new NullPointerException("쿼리 조회 결과가 없습니다.");
					}
					message.setBindingProperty((String) map.get("result_id"), recordList);
					context.put(map.get("result_id"), recordList);
				}
			} finally {
				AseUtil.closeQuietly(rs);
			}
		}
	}

	/**
	 * Runs BYTARGET RESULT entries as updates and ignores the update count.
	 */
	public void executeResultQueryByTarget() throws SQLException, ASEException {
		// result queries are skipped for preview, test sends and resends
		if ("Y".equals(context.get("_PREVIEW_YN")) || "T".equals(context.get("_SEND_MODE")) || "Y".equals(context.get("_RESEND_YN"))) return;
		for (Map map : queryList) {
			if (!"RESULT".equals(map.get("query_type")) || !"BYTARGET".equals(map.get("execute_type"))) continue;
			DBPreparedStatement pstmt = (DBPreparedStatement) map.get("statement");
			List<String> varList = (List<String>) map.get("variable_list");

			for (int i = 0; i < varList.size(); i++) {
				String variable = varList.get(i);
				if (variable.startsWith("$")) {
					variable = variable.replace("${", "").replace("}", "");
					pstmt.setObject(i + 1, target.getString(variable));
				} else {
					variable = variable.replace("#{", "").replace("}", "");
					pstmt.setObject(i + 1, context.get(variable));
				}
			}
			pstmt.executeUpdate();
		}
	}

	public void executeResultQueryByOnce() throws Exception {
		// Uses the same skip rule as executeResultQueryByTarget, and like the data ONCE path it
		// rejects ${...} placeholders.
		if ("Y".equals(context.get("_PREVIEW_YN")) || "T".equals(context.get("_SEND_MODE")) || "Y".equals(context.get("_RESEND_YN"))) return;
		for (Map map : queryList) {
			if (!"RESULT".equals(map.get("query_type")) || !"ONCE".equals(map.get("execute_type"))) continue;
			DBPreparedStatement pstmt = (DBPreparedStatement) map.get("statement");
			List<String> varList = (List<String>) map.get("variable_list");

			for (int i = 0; i < varList.size(); i++) {
				String variable = varList.get(i);

				if (variable.startsWith("$")) {
					throw new Exception("결과 처리 쿼리를 한번만 실행할 때는 대상자 데이터를 사용할 수 없습니다.");
				}
				variable = variable.replace("#{", "").replace("}", "");
				pstmt.setObject(i + 1, context.get(variable));
			}
			pstmt.executeUpdate();
		}
	}

	/**
	 * Needs init to have set queryList; otherwise this loop throws a NullPointerException.
	 */
	public void close() {
		for (Map map : queryList) {
			AseUtil.closeQuietly((DBPreparedStatement) map.get("statement"));
			AseUtil.closeQuietly((DBConnection) map.get("connection"));
		}
	}
}

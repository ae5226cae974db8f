package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.agent.dbagent.DBConnection;
import com.ralbefen.ASE.agent.dbagent.DBPreparedStatement;
import com.ralbefen.ASE.agent.dbagent.DBRecordSet;

/**
 * Quiet closers for the DB agent's objects: null is skipped and any exception is swallowed.
 */
public class AseUtil {

	public static void closeQuietly(DBRecordSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(DBConnection con) {
		try {
			if (con != null) con.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(DBPreparedStatement pstmt) {
		try {
			if (pstmt != null) pstmt.close();
		} catch (Exception e) {
		}
	}
}

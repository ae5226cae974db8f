// Stand-in for the maker's com.ralbefen.sw.tms.service.ServiceUtils (e-care lookups on the main database), written from its callers.
package com.ralbefen.sw.tms.service;

import com.ralbefen.sw.lib.data.BaseDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries on the main database through BaseDao's connection. Tables: nvecarequery,
 * nvecaremultipartfile, nvecaremsg, nvalimtalktmpl, nvecarecontents.
 */
public class ServiceUtils {

	/**
	 * Queries of an e-care in query_seq order, one mutable Map each: db_info_seq (Integer), query,
	 * query_type (RESULT/DATA), execute_type (ONCE/BYTARGET), result_id.
	 */
	public static List<Map<String, Object>> findQueryList(int _iEcareNo) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection con = BaseDao.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT dbinfo_seq, query, query_type, execute_type, result_id"
						+ " FROM nvecarequery WHERE ecare_no = ? ORDER BY query_seq")) {
			ps.setInt(1, _iEcareNo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> map = new HashMap<String, Object>();
					int iSeq = rs.getInt(1);
					map.put("db_info_seq", rs.wasNull() ? null : Integer.valueOf(iSeq));
					map.put("query", rs.getString(2));
					map.put("query_type", rs.getString(3));
					map.put("execute_type", rs.getString(4));
					map.put("result_id", rs.getString(5));
					list.add(map);
				}
			}
		}
		return list;
	}

	/**
	 * Attachment files of an e-care in file_seq order, one Map each: file_type (SMAIL, SMAILATT,
	 * HTMLPDF, ENCPDF, UPLOAD, PATH), file_path, secu_field, enc_yn.
	 */
	public static List<Map<String, Object>> findEcareMultipartFileList(int _iEcareNo) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection con = BaseDao.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT file_type, file_path, secu_field, enc_yn"
						+ " FROM nvecaremultipartfile WHERE ecare_no = ? ORDER BY file_seq")) {
			ps.setInt(1, _iEcareNo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("file_type", rs.getString(1));
					map.put("file_path", rs.getString(2));
					map.put("secu_field", rs.getString(3));
					map.put("enc_yn", rs.getString(4));
					list.add(map);
				}
			}
		}
		return list;
	}

	/** the e-care's trace term in weeks, as text (nvecaremsg.trace_term) */
	public static String findEcareTraceTerm(int _iEcareNo) throws SQLException {
		try (Connection con = BaseDao.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT trace_term FROM nvecaremsg WHERE ecare_no = ?")) {
			ps.setInt(1, _iEcareNo);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("no nvecaremsg row for ecare_no " + _iEcareNo);
				}
				return rs.getString(1);
			}
		}
	}

	/** additional settings of an e-care (open_type), empty without a row */
	public static Map<String, Object> findEcareAdditionalInfo(int _iEcareNo) throws SQLException {
		Map<String, Object> map = new HashMap<String, Object>();
		try (Connection con = BaseDao.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT open_type FROM nvecaremsg WHERE ecare_no = ?")) {
			ps.setInt(1, _iEcareNo);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					map.put("open_type", rs.getString(1));
				}
			}
		}
		return map;
	}

	/** the alimtalk template of a contents number (tmpl_cd, sender_key), empty without a row */
	public static Map<String, Object> findAlimtalkTemplateInfo(int _iContentsNo) throws SQLException {
		Map<String, Object> map = new HashMap<String, Object>();
		try (Connection con = BaseDao.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT tmpl_cd, sender_key FROM nvalimtalktmpl WHERE contents_no = ?")) {
			ps.setInt(1, _iContentsNo);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					map.put("tmpl_cd", rs.getString(1));
					map.put("sender_key", rs.getString(2));
				}
			}
		}
		return map;
	}

	/** contents number of the e-care's latest template version; the map holds ECARE_NO */
	public static int findEcareContentsNo(Map<String, Object> _map) throws SQLException {
		return queryContentsNo("SELECT contents_no FROM nvecarecontents WHERE ecare_no = ?"
				+ " AND tmpl_ver = (SELECT MAX(tmpl_ver) FROM nvecarecontents WHERE ecare_no = ?)",
				_map, _map.get("ECARE_NO"), _map.get("ECARE_NO"));
	}

	/** contents number of the given template version; the map holds ECARE_NO and TMPL_VER */
	public static int findPreviousContentsNo(Map<String, Object> _map) throws SQLException {
		return queryContentsNo("SELECT contents_no FROM nvecarecontents WHERE ecare_no = ? AND tmpl_ver = ?",
				_map, _map.get("ECARE_NO"), _map.get("TMPL_VER"));
	}

	private static int queryContentsNo(String _sSql, Map<String, Object> _map, Object... _params) throws SQLException {
		try (Connection con = BaseDao.getConnection(); PreparedStatement ps = con.prepareStatement(_sSql)) {
			for (int i = 0; i < _params.length; i++) {
				ps.setObject(i + 1, _params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("no nvecarecontents row for " + _map);
				}
				return rs.getInt(1);
			}
		}
	}
}

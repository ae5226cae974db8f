/*
 * Hands out unique message keys from a single shared counter. The counter is seeded from the
 * database: the first call to getInstance runs the given query once, reads its MAXKEY column and
 * stores that value. getKey and getUniqeKey then return the next value as a decimal string.
 * getInstance must succeed before either of them is used. Calling refreshKey again re-reads the
 * seed.
 */
package com.ralbefen.mts.message.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.DBManager;

/**
 * <code>KeyManager</code> 클래스는 메시지 고유 key 를 부여한다.
 */
public class KeyManager {
	private static KeyManager s_manager = null;
	private static boolean m_bInit = false;
	private static DBManager m_dbManager = new DBManager();

	private Object m_lock = new Object();
	private long m_lKey = 0;
	private String m_sKeySelectQuery = null;

	private KeyManager() {
	}

	private KeyManager(String query) throws Exception {
		m_sKeySelectQuery = query;
		refreshKey();
	}

	/**
	 * The first call fixes the query for the process. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static synchronized KeyManager getInstance(String query) throws Exception {
		if (m_bInit == false) {
			if (s_manager == null) {
				s_manager = new KeyManager(query);
			}
			m_bInit = true;
		}
		return s_manager;
	}

	/**
	 * 고유 key 를 반환한다.
	 * 
	 * @return 고유 key
	 */
	public String getKey() throws Exception {
		if (m_bInit == false) {
			throw new Exception("[KeyManager] 초기화되지 않았습니다.");
		}

		String rtn = null;
		// Incrementing under m_lock gives concurrent callers distinct values. The pre-increment
		// makes the first key one past the stored maximum.
		synchronized (m_lock) {
			rtn = Long.toString(++m_lKey);
		}

		return rtn;
	}

	public static String getUniqeKey() throws Exception {
		return s_manager.getKey();
	}

	/**
	 * 고유 key 를 다시 설정한다.
	 */
	public void refreshKey() throws Exception {
		iConnection conn = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;

		long delayTime = System.currentTimeMillis();

		try {

			System.out.println("[KeyManager][refreshKey] query:" + m_sKeySelectQuery);

			conn = m_dbManager.getConnection();
			pstmt = conn.prepareStatement(m_sKeySelectQuery);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				// Takes the same lock as getKey, so no key is handed out while the counter is
				// being reset.
				synchronized (m_lock) {
					refreshKey(rs.getString("MAXKEY"));
				}
			} else {
				throw new Exception("[KeyManager][refreshKey] Key Select의 결과가 없습니다.");
			}

			// Integer division reports elapsed time in whole seconds.
			System.out.println(
					"[KeyManager][refreshKey] end: " + (System.currentTimeMillis() - delayTime) / 1000 + "초");

		} catch (Exception e) {
			throw e;
		} finally {
			IOUtil.closeQuietly(rs);
			IOUtil.closeQuietly(pstmt);
			IOUtil.closeQuietly(conn);
		}
	}

	private void refreshKey(String keyValue) {
		// Long.parseLong throws NumberFormatException when MAXKEY is null or not numeric.
		m_lKey = Long.parseLong(keyValue);
		// 키가 없거나 10자리 미만이면 SID 번호 뒤에 0 아홉 자리를 붙인 값으로 시작한다
		if (m_lKey == 0) {
			// With SID number 3, the counter becomes 3000000000, so the next key is "3000000001".
			m_lKey = Long.parseLong(String.valueOf(Config.getSidNum()) + Util.format("", 9, '0'));
		} else if (keyValue.length() < 10) {
			m_lKey = Long.parseLong(String.valueOf(Config.getSidNum()) + Util.format("", 9, '0'));
		}
		System.out.println("[KeyManager][refreshKey] Key = " + m_lKey);
	}
}// end class

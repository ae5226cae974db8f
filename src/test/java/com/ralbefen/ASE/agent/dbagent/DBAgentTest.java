/*
 * Drives the database agents against a local MariaDB in three ways: QueryExecutor inside a Groovy
 * handler sent as a mail job, DBAgent inside a type-S script, and RecordSet called directly on a
 * JDBC result. Setup inserts one e-care message, 520, with four stored queries, plus two data
 * rows. Rows 520 to 529 in nvdbinfo, nvecaremsg and nvecarequery belong to this test. clean
 * deletes that range both before setup and after all tests, so rows left by an earlier run are
 * gone. Results are checked through the testquery column and through files the handlers write.
 */
package com.ralbefen.ASE.agent.dbagent;

import static com.ralbefen.mts.Jobs.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.ASE.AseJob;
import com.ralbefen.mts.Jobs;
import com.ralbefen.mts.TestServer;

/** Database agents: QueryExecutor in an e-care mail job and DBAgent in a script handler, on MariaDB. */
public class DBAgentTest {

	private static final String DRIVER = "org.mariadb.jdbc.Driver";
	private static final String DSN = "jdbc:mariadb://127.0.0.1:3306/mts";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.init();
		TestServer.startBehindLicence();
		// Runs clean first, so the inserts below start from an empty range.
		clean();
		// 520 is the recipient database (the project's own); 521 and 522 serve as its data rows
		update("INSERT INTO nvdbinfo (dbinfo_seq, server_nm, driver_nm, driver_dsn, dbuser_id, dbpassword) VALUES (?, ?, ?, ?, ?, ?)",
				520, "shop-520", DRIVER, DSN, "mts", "mts");
		update("INSERT INTO nvdbinfo (dbinfo_seq, server_nm, dbuser_id) VALUES (?, ?, ?)", 521, "Kim", "owner-kim");
		update("INSERT INTO nvdbinfo (dbinfo_seq, server_nm, dbuser_id) VALUES (?, ?, ?)", 522, "Lee", "owner-lee");
		update("INSERT INTO nvecaremsg (ecare_no, trace_term) VALUES (?, ?)", 520, 2);
		// Each row holds query text, query_type, execute_type and result_id. As the expected
		// results show, a DATA query's row is stored in the context under result_id (the handler
		// reads shop and owner), #{...} takes a context value and ${...} a field of the current
		// record, ONCE runs once per job and BYTARGET once per record.
		String[][] queries = {
				{ "SELECT server_nm AS shop FROM nvdbinfo WHERE dbinfo_seq = #{_CAMPAIGN_NO}", "DATA", "ONCE", "shop" },
				{ "SELECT dbuser_id AS owner FROM nvdbinfo WHERE server_nm = ${NAME} AND dbinfo_seq IN (521, 522)", "DATA", "BYTARGET", "owner" },
				{ "UPDATE nvdbinfo SET testquery = ${EMAIL} WHERE server_nm = ${NAME} AND dbinfo_seq IN (521, 522)", "RESULT", "BYTARGET", null },
				{ "UPDATE nvdbinfo SET testquery = #{_RESULT_SEQ} WHERE dbinfo_seq = 520", "RESULT", "ONCE", null } };
		for (int i = 0; i < queries.length; i++) {
			// query_seq takes the array index, so each of the four queries gets a distinct
			// sequence number.
			update("INSERT INTO nvecarequery (ecare_no, query_seq, dbinfo_seq, query, query_type, execute_type, result_id)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", 520, i, 520, queries[i][0], queries[i][1], queries[i][2], queries[i][3]);
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		update("DELETE FROM nvdbinfo WHERE dbinfo_seq BETWEEN 520 AND 529");
		update("DELETE FROM nvecaremsg WHERE ecare_no BETWEEN 520 AND 529");
		update("DELETE FROM nvecarequery WHERE ecare_no BETWEEN 520 AND 529");
	}

	/**
	 * Reads back one nvdbinfo row's testquery column, which the RESULT queries write.
	 */
	private static String testquery(int seq) throws Exception {
		return Jobs.value("SELECT testquery FROM nvdbinfo WHERE dbinfo_seq = ?", seq);
	}

	/**
	 * Tab-separated list with a header line and two records; the NAME column matches the server_nm
	 * of rows 521 and 522, and EMAIL is what the BYTARGET update stores.
	 */
	private static final String LIST = "SEQ\tCODE\tEMAIL\tNAME\n1\t701\tkim@mts.example\tKim\n2\t701\tlee@mts.example\tLee";

	@Test
	public void ecareJobRunsItsQueries() throws Exception {
		String tid = "00000000000052020240101000020";
		File out = new File(TestServer.HOME, "j20db_" + tid + ".txt");
		out.delete();
		// Call order in the handler: init first, the ONCE data query before the loop, both
		// BYTARGET queries after each next, the ONCE result query after the loop, then close.
		String handler = "import com.ralbefen.ASE.agent.dbagent.QueryExecutor\n"
				+ "import com.ralbefen.ASE.agent.util.TextReader\n"
				+ "import com.ralbefen.ASE.pscript.Message\n"
				+ "def record = new TextReader(context)\n"
				+ "context.put('record', record)\n"
				+ "def qe = new QueryExecutor(context, record, new Message(context))\n"
				+ "qe.init()\n"
				+ "qe.executeDataQueryByOnce()\n"
				+ "def sb = new StringBuilder(context.get('shop').getString('SHOP'))\n"
				+ "while (record.next()) {\n"
				+ "  qe.executeDataQueryByTarget()\n"
				+ "  qe.executeResultQueryByTarget()\n"
				+ "  sb << '|' << context.get('owner').getString('OWNER')\n"
				+ "}\n"
				+ "qe.executeResultQueryByOnce()\n"
				+ "qe.close()\n"
				+ "new File('" + out.getPath() + "').text = sb.toString()";
		// The handler runs after the job is committed, so its file is awaited with waitForText
		// rather than read at once.
		String answers = TestServer.talk(AseJob.mail(tid, "G", handler, LIST, "_CLIENT=ec"));
		assertTrue(answers, answers.contains("250 commit OK"));
		// The shop name from the ONCE query comes first, then one owner per record in list order.
		assertEquals("shop-520|owner-kim|owner-lee", AseJob.waitForText(out, "shop-520|owner-kim|owner-lee"));
		assertEquals("kim@mts.example", testquery(521));
		assertEquals("lee@mts.example", testquery(522));
		// The ONCE result query has written the job's _RESULT_SEQ into row 520.
		assertEquals("20240101000020", testquery(520));
	}

	@Test
	public void scriptHandlerQueriesThroughDBAgent() throws Exception {
		String tid = "00000000000052120240101000021";
		File out = new File(TestServer.HOME, "j20db_" + tid + ".txt");
		out.delete();
		// In this script, setString and setInt receive the index and value as strings, and columns
		// are found in either case, as SERVER_NM and dbuser_id both are.
		String handler = "<% agent = new com.ralbefen.ASE.agent.dbagent.DBAgent(\"" + DRIVER + "\")\n"
				+ "con = agent.getConnection(\"" + DSN + "\", \"mts\", \"mts\")\n"
				+ "ps = con.prepareStatement(\"SELECT server_nm, dbuser_id FROM nvdbinfo WHERE dbinfo_seq BETWEEN ? AND ? ORDER BY dbinfo_seq\")\n"
				+ "ps.setString(\"1\", \"521\")\n"
				+ "ps.setInt(\"2\", \"522\")\n"
				+ "rs = ps.execute()\n"
				+ "fa = new com.ralbefen.ASE.agent.fileagent.FileAgent3(\"" + out.getPath() + "\")\n"
				+ "more = rs.next()\n"
				+ "while(more)\n"
				+ "name = rs.getString(\"SERVER_NM\")\n"
				+ "owner = rs.getString(\"dbuser_id\")\n"
				+ "fa.writeContents(name)\n"
				+ "fa.writeContents(owner)\n"
				+ "more = rs.next()\n"
				+ "end while\n"
				+ "rs.close()\n"
				+ "ps.close()\n"
				+ "con.close()\n"
				+ "fa.close() %>";
		String answers = TestServer.talk(AseJob.mail(tid, "S", handler, LIST));
		assertTrue(answers, answers.contains("250 commit OK"));
		// FileAgent3 ends each writeContents with CRLF, so two rows give four lines, in the order
		// set by ORDER BY dbinfo_seq.
		String expected = "Kim\r\nowner-kim\r\nLee\r\nowner-lee\r\n";
		assertEquals(expected, AseJob.waitForText(out, expected));
	}

	@Test
	public void recordSetReadsARowWithNullDateAndDecimal() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection(DSN, "mts", "mts");
		try {
			java.sql.Statement st = c.createStatement();
			// All three columns are SQL NULL of DATE, DECIMAL and DATETIME types; the test passes
			// if RecordSet reads the row without throwing.
			RecordSet rs = new RecordSet(st.executeQuery("SELECT CAST(NULL AS DATE) AS d, CAST(NULL AS DECIMAL(5,2)) AS n, CAST(NULL AS DATETIME) AS t"), st);
			assertTrue(rs.next());
			rs.close();
		} finally {
			c.close();
		}
	}
}

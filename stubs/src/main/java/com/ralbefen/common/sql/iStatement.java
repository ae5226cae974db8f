// Stand-in for the maker's com.ralbefen.common.sql.iStatement (JDBC statement with a string codec), written from its callers.
package com.ralbefen.common.sql;

import java.sql.SQLException;
import java.sql.Statement;

public class iStatement implements AutoCloseable {
	private final iConnection con;
	private final Statement stmt;

	iStatement(iConnection con, Statement stmt) {
		this.con = con;
		this.stmt = stmt;
	}

	public iResultSet executeQuery(String sql) throws SQLException {
		return new iResultSet(con, stmt.executeQuery(con.toDB(sql)));
	}

	public int executeUpdate(String sql) throws SQLException {
		return stmt.executeUpdate(con.toDB(sql));
	}

	@Override
	public void close() throws SQLException {
		stmt.close();
	}
}

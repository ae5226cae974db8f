/*
 * Wraps an iConnection and an optional DBCodec. When a codec is set, SQL text goes through strToDB
 * before it reaches the driver, and the codec is passed on to the DBRecordSet and
 * DBPreparedStatement objects this class creates. Registering with a ScrProperties context through
 * setContext hands this object to the context as a resource, and free() closes it quietly. After
 * close() the wrapped connection is null, so any later statement call here throws
 * NullPointerException.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.ASE.pscript.ResourceFree;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnection implements ResourceFree {
    private final static Logger logger = LoggerFactory.getLogger(DBConnection.class);
    private iConnection conn;
    private ScrProperties context;
    private DBCodec dbCodec;
    /**
     * The context must be non-null; this connection passes itself to addResource.
     */
    public void setContext(ScrProperties _context) {
        this.context = _context;
        this.context.addResource(this);
    }

    /**
     * Swallows any exception from close, so releasing the resource never throws.
     */
    public void free() {
        try {
            close();
        } catch(Exception e) {
        }
    }

    public DBConnection() {
    }

    public DBConnection(iConnection conn) {
        this();
        this.conn = conn;
    }

    public DBConnection(iConnection conn,DBCodec dbCodec) {
        this();
        this.conn = conn;
        this.dbCodec = dbCodec;
    }

    /**
     * On success the statement stays open and is owned by the returned DBRecordSet, which closes
     * it in its own close(). If executeQuery fails, the statement is closed quietly here before
     * the exception is rethrown. A codec conversion failure is turned into an SQLException.
     */
    public DBRecordSet execute(String query) throws SQLException {
        DBRecordSet rtn;
        try {
            if(this.dbCodec != null)  {
                query = this.dbCodec.strToDB(query);
            }
            iStatement stmt = conn.createStatement();
            iResultSet rs;
            try {
                rs = stmt.executeQuery(query);
            } catch (SQLException qe) {
                IOUtil.closeQuietly(stmt);
                throw qe;
            }
            if(dbCodec == null) {
                rtn = new DBRecordSet(rs,stmt);
            }
            else {
                rtn = new DBRecordSet(rs,stmt,dbCodec);
            }
            return rtn;
        } catch (SQLException se) {
            logger.info("DBConnection.execute" +se  );
            throw se;
        }
        catch (UnsupportedEncodingException ex) {
            throw new SQLException("Char convert exception : "+ex.getMessage());
        }
    }

    /**
     * The statement is closed in finally whether the update succeeds or fails. The update count is
     * discarded.
     */
    public void executeUpdate(String query) throws SQLException {
        try {
            if(this.dbCodec != null)  {
                query = this.dbCodec.strToDB(query);
            }
            iStatement stmt = conn.createStatement();
            try {
                stmt.executeUpdate(query);
            } finally {
                stmt.close();
            }
        } catch (SQLException se) {
            logger.info("DBConnection.execute" +se  );
            throw se;
        }
        catch (UnsupportedEncodingException ex) {
            throw new SQLException("Char convert exception : "+ex.getMessage());
        }
    }

    /**
     * The codec-converted SQL text is what gets stored in the DBPreparedStatement, so its toString
     * shows the converted form.
     */
    public DBPreparedStatement prepareStatement(String query) throws SQLException {
        try {
            if(this.dbCodec != null)  {
                query = this.dbCodec.strToDB(query);
            }
            iPreparedStatement prestmt = conn.prepareStatement(query);
            if(dbCodec == null) {
                return new DBPreparedStatement(prestmt,query);
            }
            else {
                return new DBPreparedStatement(prestmt,dbCodec,query);
            }
        } catch (SQLException se) {
            throw se;
        }
        catch (UnsupportedEncodingException ex) {
            throw new SQLException("Char convert exception : "+ex.getMessage());
        }
    }

    /**
     * Commits only when auto-commit is off; with auto-commit on, each statement has already been
     * committed.
     */
    public void commit() throws SQLException {
        if(conn != null && (conn.getAutoCommit() == false)) {
            conn.commit();
        }
    }

    /**
     * When auto-commit is off, pending work is committed, not rolled back, before closing; call
     * rollback() first to discard it. Setting conn to null makes a second close do nothing.
     */
    public void close() throws SQLException {
        try {
            if(conn!= null) {
                if(conn.getAutoCommit() == false) {
                    conn.commit();
                }
                conn.close();
                conn=null;
            }
        } catch (SQLException  se) {
            throw se;
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case as true. So null, "Y" or "1" all
     * turn auto-commit off.
     */
    public void setAutoCommit(String isCommit) throws SQLException  {
        setAutoCommit(Boolean.parseBoolean(isCommit));
    }

    public void setAutoCommit(boolean isCommit) throws SQLException {
        try {
            conn.setAutoCommit(isCommit);
        } catch (SQLException sql) {
            throw sql;
        }
    }

    public void rollback() throws SQLException  {
        try {
            conn.rollback();
        } catch (SQLException sql) {
            throw sql;
        }
    }

    /**
     * Returns the raw CallableStatement. Its SQL text does not go through the codec, and the
     * statement is not wrapped.
     */
    public CallableStatement prepareCall(String sql) throws Exception {
        try {
            return conn.prepareCall(sql);
        } catch (Exception e) {
            throw e;
        }
    }
}

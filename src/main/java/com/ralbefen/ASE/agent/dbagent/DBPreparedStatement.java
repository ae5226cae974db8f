/*
 * Wraps an iPreparedStatement, applies the optional DBCodec to String parameters, and records
 * bound values in parameters so toString can render the SQL with values in place for debugging.
 * Setters come in overloads that take the index either as an int or as a decimal String parsed
 * with Integer.parseInt, so a non-numeric index throws NumberFormatException. sqlStatement is set
 * only by the constructors that take SQL text, and toString needs it.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DBPreparedStatement {
    iPreparedStatement prestmt;
    private String sqlStatement = null;
    /**
     * Keys are Integers for setString, setInt(int,int), setLong(int,long) and setObject, but
     * Strings for the setInt and setLong overloads that take a String index. toString looks up
     * Integer keys only, so values keyed by String are not shown there.
     */
    private Map parameters = new HashMap();
    private DBCodec dbCodec=null;

    public DBPreparedStatement() {
    }

    public DBPreparedStatement(iPreparedStatement prestmt,String sql) {
        this();
        this.prestmt = prestmt;
        sqlStatement = sql;
    }

    public DBPreparedStatement(iPreparedStatement prestmt,DBCodec dbCodec,String sql) {
        this();
        this.prestmt = prestmt;
        this.dbCodec = dbCodec;
        sqlStatement = sql;
    }

    public DBPreparedStatement(iPreparedStatement prestmt) {
        this();
        this.prestmt = prestmt;
    }

    public DBPreparedStatement(iPreparedStatement prestmt,DBCodec dbCodec) {
        this();
        this.prestmt = prestmt;
        this.dbCodec = dbCodec;
    }

    public int executeUpdate() throws SQLException  {
        try {
            return prestmt.executeUpdate();
        } catch(SQLException e) {
            throw e;
        }
    }

    /**
     * Runs the update only when the context's "_PREVIEW_YN" is not "Y" and "_SEND_MODE" is "R",
     * both compared case-insensitively. For example, "N" with "r" runs the update, while "y" with
     * "R" skips it. Both entries must be present Strings, or a NullPointerException or
     * ClassCastException is thrown before the try. SQL errors are printed, not thrown.
     */
    public void executeUpdate(ScrProperties context) {
        boolean bPreviewYN= ((String)context.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
        boolean bRealSend= ((String)context.get("_SEND_MODE")).equalsIgnoreCase("R");
        try {
            if(bPreviewYN || !bRealSend) {
                // do nothing
            }
            else
            { prestmt.executeUpdate(); }
        } catch(SQLException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Prints any SQLException to standard output instead of throwing it.
     */
    public void executeUpdateIgnoreException() {
        try {
            prestmt.executeUpdate();
        } catch(SQLException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Passes null as the statement, so the returned DBRecordSet holds no statement of its own and
     * this prepared statement stays with its owner for reuse.
     */
    public DBRecordSet execute() throws SQLException {
        try {
            iResultSet rs =  prestmt.executeQuery();
            if(dbCodec == null) {
                return new DBRecordSet(rs,null);
            }
            else {
                return new DBRecordSet(rs,null,dbCodec);
            }
        } catch(SQLException e) {
            throw e;
        }
    }

    public void setString(String col,String str) throws SQLException {
        try {

            // A null value skips the codec and is bound as null. Both the driver and parameters
            // receive the converted value.
            if(dbCodec  != null && str != null)  {
                str = dbCodec.strToDB(str);
            }
            prestmt.setString(Integer.parseInt(col),str);
            parameters.put(new Integer(col), str);

        } catch(SQLException e) {
            throw e;
        }
        catch(UnsupportedEncodingException ex) {
            throw new SQLException("Char convert exception : "+ex.getMessage());
        }
    }

    public void setString(int col,String str) throws SQLException {
        try {

            if(dbCodec  != null && str != null)  {
                str = dbCodec.strToDB(str);
            }
            prestmt.setString(col,str);
            parameters.put(new Integer(col), str);

        } catch(SQLException e) {
            throw e;
        }
        catch(UnsupportedEncodingException ex) {
            throw new SQLException("Char convert exception : "+ex.getMessage());
        }
    }

    /**
     * Records under the String key, e.g. "2", not the Integer 2.
     */
    public void setInt(String col, int value) throws SQLException {
        try {
            prestmt.setInt(Integer.parseInt(col),value);
            parameters.put(col, new Integer(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    /**
     * value is unboxed, so a null Integer throws NullPointerException.
     */
    public void setInt(String col, Integer value) throws SQLException {
        try {
            prestmt.setInt(Integer.parseInt(col),value);
            parameters.put(col, new Integer(value.intValue()));
        } catch(SQLException e) {
            throw e;
        }
    }

    /**
     * Both arguments are parsed as ints, e.g. ("3", "42") binds 42 to parameter 3.
     */
    public void setInt(String col, String value) throws SQLException {
        try {
            prestmt.setInt(Integer.parseInt(col), Integer.parseInt(value));
            parameters.put(col, new Integer(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    public void setInt(int col,int value) throws SQLException {
        try {
            prestmt.setInt(col,value);
            parameters.put(new Integer(col), new Integer(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    /**
     * The value is parsed with Long.parseLong for binding, but it is recorded as the original
     * text.
     */
    public void setLong(String col, String value) throws SQLException {
        try {
            prestmt.setLong(Integer.parseInt(col),Long.parseLong(value));
            parameters.put(new String(col), new String(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    public void setLong(String col, long value) throws SQLException {
        try {
            prestmt.setLong(Integer.parseInt(col), value);
            parameters.put(new String(col),new Long(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    public void setLong(int col, long value) throws SQLException {
        try {
            prestmt.setLong(col, value);
            parameters.put(new Integer(col), new Long(value));
        } catch(SQLException e) {
            throw e;
        }
    }

    /**
     * Binds the value unchanged: the codec is not applied even when the value is a String.
     */
    public void setObject(int col, Object value) throws SQLException {
        prestmt.setObject(col,value);
        parameters.put(col,value);
    }

    /**************************************************************************
     * Long Query Data Setting (setAsciiStream , setCharacterStream)
     **************************************************************************/
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // The stream setters pass straight through and record nothing in parameters, so toString
        // shows no value for those indexes.
        prestmt.setAsciiStream( parameterIndex,  x,  length);
    }

    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        prestmt.setCharacterStream(parameterIndex,x,length);
    }

    /**
     * method picks the binding, compared case-insensitively: "AsciiStream" binds the encoded
     * bytes, "String" binds the text directly, and anything else binds a character stream of
     * data.length() chars. None of these paths applies the codec. Null data binds a null through
     * the matching setter with length 0, and method must be non-null.
     */
    public void setLongString(int index, String data, String method, String charset) throws SQLException {
        if(data == null) {
            if(method.equalsIgnoreCase("AsciiStream"))
                setAsciiStream(index,null,0);
            else if(method.equalsIgnoreCase("String"))
                setString(index,null);
            else
                setCharacterStream(index,null,0);
            return;
        }

        try {
            if(method.equalsIgnoreCase("AsciiStream")) {
                // A null or blank charset falls back to the platform default. The length passed is
                // the byte count, not the char count: "é" encoded in UTF-8 gives 2.
                if(charset != null &&  charset.trim().length() >= 1)
                    setAsciiStream(index,new ByteArrayInputStream(data.getBytes(charset)),data.getBytes(charset).length);
                else
                    setAsciiStream(index,new ByteArrayInputStream(data.getBytes()),data.getBytes().length);
            } else if(method.equalsIgnoreCase("String")) {
                prestmt.setString(index,data);
            } else {
                Reader r=null;
                r = new StringReader(data);
                setCharacterStream(index,r,data.length());
            }
        } catch(UnsupportedEncodingException ue) {
            throw new SQLException("Char convert exception : "+ue.getMessage());
        }
    }


    public void clearParameters() throws SQLException {
        if(prestmt != null)
            prestmt.clearParameters();
    }


    /**
     * parameters becomes null here, so toString must be called before close.
     */
    public void close() throws SQLException {
        try {
            prestmt.close();
            parameters = null;
        } catch(SQLException e) {
            throw e;
        }
    }

    // for display debug message.
    public String toString() {
        StringBuffer bindingSql = new StringBuffer();
        StringBuffer originalSql = new StringBuffer();
        // StringTokenizer splits on '?' and drops empty tokens, so the n-th non-empty piece is
        // followed by the quoted value bound at index n, if any. Example: "a=? and b=?" with only
        // 1 bound to "x" gives "a='x' and b=". Text after the last '?' counts as a piece too, and
        // it receives the next index's value if that index is bound. The index/value list is
        // appended after the closing banner.
        StringTokenizer tokenizer = new StringTokenizer(sqlStatement, "?");
        parameters.keySet().iterator();
        int iIndex = 0;

        bindingSql.append("\n------------------------------- 바인드 쿼리 시작 -------------------------------\n");
        while (tokenizer.hasMoreTokens()) {
            iIndex++;
            String partOfStatement = tokenizer.nextToken();

            Integer iKey = new Integer(iIndex);
            Object oKey = parameters.get(iKey);

            if(oKey != null) {
                bindingSql.append(partOfStatement);
                bindingSql.append("'" + parameters.get(iKey).toString() + "'");
                originalSql.append("[인덱스:"+iKey +",\t값:"+parameters.get(iKey).toString()+"]\n");
            } else {
                bindingSql.append(partOfStatement);
            }
        }
        bindingSql.append("\n------------------------------- 바인드 쿼리 끝 -------------------------------\n");
        bindingSql.append(originalSql.toString());
        return bindingSql.toString();
    }
}

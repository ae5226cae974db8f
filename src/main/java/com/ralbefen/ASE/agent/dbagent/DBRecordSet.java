/*
 * Reads an iResultSet row by row: next or first copies every column of the current row into the
 * row Hashtable under its upper-cased label. The string getters then read from that cache, while
 * getInt and getFetchSize go to the result set itself. CLOB columns are cached as strings,
 * LONGVARBINARY columns as byte arrays and all other columns as getString text, with SQL NULL
 * stored as "" or an empty array. close releases the result set and statement, and toList drains
 * the remaining rows into DBRecord copies.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.mts.Config;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DBRecordSet {
    iResultSet rs=null;
    iStatement stmt=null;
    /**
     * Reused across rows, not cleared: each getRow overwrites every key. Labels that differ only
     * in letter case collapse to one key, and the later column wins.
     */
    Hashtable row= new Hashtable();
    private DBCodec dbCodec=null;

    public DBRecordSet(iResultSet rs,iStatement stmt) {
        this.rs = rs;
        this.stmt = stmt;
    }

    public DBRecordSet(iResultSet rs,iStatement stmt,DBCodec dbCodec) {
        this.rs = rs;
        this.stmt = stmt;
        this.dbCodec = dbCodec;
    }

    /**
     * The cache is refreshed only when next returns true, so after the last row it still holds
     * that row's values.
     */
    public boolean next() throws Exception {
        boolean bool = rs.next();
        if(bool) {
            getRow();
        }

        return bool;
    }

    public boolean first()  throws Exception {
        boolean bool= true;
        bool = rs.first();
        if(bool)
        { getRow(); }
        return bool;
    }

    /**
     * stmt is null for record sets built by DBPreparedStatement.execute.
     */
    public void close() {
        IOUtil.closeQuietly(rs);
        IOUtil.closeQuietly(stmt);
        CollectionUtil.clear(row);
    }

    /**
     * Copies the cache, so the returned record keeps its values after the next call to next
     * overwrites row.
     */
    public DBRecord getRecord() throws Exception {
        try {
            return new DBRecord(new Hashtable(row));
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * Applies the same prefixed encodings as DBRecord.getEncryptedString to the cached value of
     * the column.
     */
    public String getEncryptedString(String name)  {
        BASE64Encoder enc = new BASE64Encoder();
        if(Config.getEncryptedAlgorithm().equals("aria"))
            return "mnwisesa"+Aria.wiseuEncrypt(getString(name)).trim();
        else
            return "ralbefen64"+enc.encodeBuffer(getString(name).getBytes()).trim();
    }

    /**upper 관련 소스**/
    public String getString(String fieldname) {
        // The cast means a LONGVARBINARY column, cached as byte[], throws ClassCastException here;
        // read it with getBytes instead.
        String str = fieldname.toUpperCase();
        String rtn= (String)row.get(str);
        if(rtn == null)
        { rtn= ""; }
        return rtn;
    }

    /**
     * Both getInt overloads read the live result set, not the cache, so the cursor must be on a
     * row and the set still open.
     */
    public int getInt(String columnName) throws SQLException {
        return rs.getInt(columnName);
    }

    public int getInt(int columnIndex) throws SQLException {
        return rs.getInt(columnIndex);
    }

    public String getURLEncodedString(String fieldname) {
        return URLEncoder.encode( getString(fieldname) );
    }

    /**
     * Return maximum number of rows to be fetched in one resultset round trip.
     *
     * @return int
     */
    public int getFetchSize(){
    	int cntOfFetch = 0;
    	try {
            // Any exception, including one from a closed result set, yields 0.
            cntOfFetch = rs.getFetchSize();
        } catch(Exception e) {}
    	return cntOfFetch;
    }

    /**
     * Reads the column with the getter matching the JDBC type code and renders it as text. For
     * example, SMALLINT 7 gives "7" and BIT true gives "true". CHAR, VARCHAR and LONGVARCHAR go
     * through strFromDB when a codec is set, and binary types are decoded with the default
     * charset. Unlisted types give "", and so does any exception, which is printed first: for
     * instance, a SQL NULL date or decimal throws NullPointerException when converted to text.
     */
    private String getElement(ResultSet rs, int dataType,int col) throws SQLException {
        try
        {
            switch (dataType)
            {
                case Types.BIT:
                {
                    boolean bit = rs.getBoolean(col);
                    return new Boolean(bit).toString();
                }
                case Types.TINYINT:
                {
                    byte tinyint = rs.getByte(col);
                    return new Integer(tinyint).toString();
                }
                case Types.BIGINT:
                {
                    long bigint = rs.getLong(col);
                    return new Long(bigint).toString();
                }
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                {
                    byte[] binary = rs.getBytes(col);
                    return new String(binary).toString();
                }
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                {
                    String temp = rs.getString(col);
                    if(dbCodec == null) {
                        return temp;
                    }
                    return dbCodec.strFromDB(temp);
                }
                case Types.NUMERIC:
                case Types.DECIMAL:
                {
                    BigDecimal numeric = rs.getBigDecimal(col);
                    return numeric.toString();
                }
                case Types.INTEGER:
                {
                    int integer = rs.getInt(col);
                    return new Integer(integer).toString();
                }
                case Types.SMALLINT:
                {
                    short smallint = rs.getShort(col);
                    return new Integer(smallint).toString();
                }
                case Types.FLOAT:
                case Types.DOUBLE:
                {
                    double longreal = rs.getDouble(col);
                    return new Double(longreal).toString();
                }
                case Types.REAL:
                {
                    float real = rs.getFloat(col);
                    return new Float(real).toString();
                }
                case Types.DATE:
                {
                    Date date = rs.getDate(col);
                    return date.toString();
                }
                case Types.TIME:
                {
                    Time time = rs.getTime(col);
                    return time.toString();
                }
                case Types.TIMESTAMP:
                {
                    Timestamp timestamp = rs.getTimestamp(col);
                    return timestamp.toString();
                }
                default:
                {
                    return"";
                }
            }//switch
        }//try-end
        catch (SQLException se)
        {
        	System.out.println(se);
        	return "";
        }
        catch (Exception  e)
        {
        	System.out.println(e);
        	return "";
        }
    }//getElement method

    /**upper 관련 소스***/
    public byte[] getBytes(String fieldname) {
        // Cached strings are encoded with the default charset, while cached byte arrays are
        // returned as the same array held in the cache. A missing column gives null, not an empty
        // array.
        String str = fieldname.toUpperCase();
        Object obj = row.get(str);
        byte[] bytes = null;
        if (obj instanceof String) {
            bytes = ((String)obj).getBytes();
        } else {
            bytes = (byte[])obj;
        }
        return  bytes;
    }

    /**
     * Column labels, not names, become the keys, so a column selected "AS x" is read with
     * getString("x"). JDBC column numbering starts at 1.
     */
    private void getRow() throws Exception {
        try {
            ResultSetMetaData _rsmd = rs.getMetaData();
            int _columnCount = _rsmd.getColumnCount();
            int column;
            String columnName;
            for(column = 1 ; column <= _columnCount ; column++)
            {
                columnName = _rsmd.getColumnLabel(column).toUpperCase();
                // long data item

                if (_rsmd.getColumnType(column) == Types.CLOB) {
                    // Reads the CLOB as a single String.
                    String value =  rs.getClobString(column);
                    if(value == null) value ="";
                    row.put(columnName,value);
                } else if ( _rsmd.getColumnType(column) == Types.LONGVARBINARY ) {
                    byte[] bytes = rs.getBytes(column);

                    if (bytes == null) bytes = new byte[0];
                    row.put(columnName,bytes);
                } else {
                    String value =  rs.getString(column);
                    if(value == null) value ="";
                    row.put(columnName,value);
                }
            } //for
        } catch(Exception e) {
            throw e;
        }
    }

/**
 * DBRecordSet로부터 DBRecord들을 List로 만든다.
 * @return List
 */
    public List<DBRecord> toList()throws Exception{
    	// Starts from the current cursor position, so rows already consumed by next are not
    	// included. The record set is not closed afterward.
    	List<DBRecord> list=new ArrayList<DBRecord>();
        while(this.next()){
            DBRecord record=this.getRecord();
            list.add(record);
        }
    return list;
}
}

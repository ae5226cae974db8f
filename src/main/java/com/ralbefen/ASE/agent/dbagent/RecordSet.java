/*
 * Wraps a JDBC ResultSet and its Statement. Each successful next copies the current row into a
 * Hashtable keyed by upper-cased column label, with every value turned into a String by
 * getElement. The same table is reused from row to row and overwritten column by column, and close
 * shuts the result set and then the statement.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.mts.MtsStart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

public class RecordSet{
	
	ResultSet rs;
	Statement stmt;
	/**
	 * Hashtable refuses null values, which is why getRow stores "" in place of null.
	 */
	Hashtable row = new Hashtable();
	
	public RecordSet(ResultSet rs, Statement stmt){
		this.rs = rs;
		this.stmt = stmt;
	}
	
	/**
	 * 다음 데이타 로우를 가져온다.
	 */	
	public boolean next() throws Exception{
		// getRow runs only when a row exists, so after the last row the table still holds the
		// previous row's values.
		boolean bool;
		try{
			bool = rs.next();
			if(bool)
				getRow();
			return bool;
		}catch(Exception e){
			throw e;
		}
	}


	/**
	 * 레코드셋을 닫는다.
	 */	
	public void close() throws Exception {
		try{
			rs.close();
			stmt.close();
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 현재 row를 row object에 담는다. (Hashtable형태)
	 */	
	private void getRow() throws Exception{
		try{
			ResultSetMetaData rsmd = rs.getMetaData();
			int numCols = rsmd.getColumnCount();
			
			for (int i=1; i<=numCols; i++) {
				// Upper-casing the label lets getString find "CUST_NM" when asked for "cust_nm".
				String name=rsmd.getColumnLabel(i).toUpperCase();
				String value=getElement(rs, rsmd.getColumnType(i), i);
				if(value==null) value="";
				row.put(name,value);
System.out.println("+++"+value);
			}

		}catch(Exception e){
			MtsStart.logger.error("",e);
			throw e;
		}
	}
	
	/**
	 * 칼럼명으로 값을 가져온다.
	 */
	private String getString(String fieldname){
		// Reads from the cached row, not the live result set, and returns null for an unknown
		// column.
		String str = fieldname.toUpperCase();
		return (String) row.get(str);
	}


	/**
	 * 칼럼인덱스로 값을 가져온다.
	 */
	private String get_string(int col){
		// Reads straight from the result set at the given 1-based index; any error is printed and
		// null is returned.
		try{		
			ResultSetMetaData rsmd = rs.getMetaData();
			String rtn = getElement(rs, rsmd.getColumnType(col), col);

			return rtn;
		}catch(Exception e){
			System.out.println(e);
		}
		return null;
	}

	
	/**
	 * 칼럼명으로 값을 가져온다.
	 */
	private String get_string(String fieldname) throws Exception{
		try{
			ResultSetMetaData rsmd = rs.getMetaData();
			// Unlike getString, this matches getColumnName exactly and with case, not the
			// upper-cased label.
			for(int i=1;i<=rsmd.getColumnCount();i++)
			{
				if(rsmd.getColumnName(i).equals(fieldname))
				{
					String rtn = get_string(i);
					String temp = rtn;
					return temp;
				}
			}
		}catch(Exception e){
			throw e;
		}
		return null;
	}	
		
		
	/**
	 * Turns one column into text according to its java.sql.Types code, and any type not listed
	 * yields "".
	 */
	private static String getElement(ResultSet rs, int dataType, int col) throws SQLException{
	
		try{
			switch (dataType) {
	
				//-------------------------------------------
				// CHAR, VARCHAR : String
				//-------------------------------------------
				case java.sql.Types.CHAR :
				case java.sql.Types.VARCHAR :
				{
					final String temp = rs.getString(col);
					try{
					// The text is encoded to ISO-8859-1 bytes and then decoded with the platform
					// default charset. A null value makes getBytes throw; the catch then breaks
					// out to the final return "".
					return new String(temp.getBytes("8859_1"));
					}catch(Exception e){
						break;
					}
				}
			
		//---------------------------------
		// Binary columns -- treated as String
		//---------------------------------
		case java.sql.Types.LONGVARBINARY :
		case java.sql.Types.VARBINARY :
		case java.sql.Types.BINARY :
		{
			final byte[] binary = rs.getBytes(col);
			if (binary == null) return null;
			// Bytes are decoded with the platform default charset.
			return new String(binary).toString();
		}
		
		//LONGVARCHAR: read as ASCII stream
		case -1 : {
			final java.io.InputStream ascii = rs.getAsciiStream(col);
			if (ascii == null) return null;
			BufferedReader in = new BufferedReader(new InputStreamReader(ascii));
			int length;
			StringWriter out = new StringWriter();
			char[] buf = new char[256];
	
			try {
				// A read error is logged and the text read so far is still returned.
				while ((length = in.read(buf, 0, 256)) != -1)
					out.write(buf, 0, length);
			} catch (IOException e) {
				MtsStart.logger.error("",e);
			}
	
			return CodeEnDec.Uni12toUni20(out.toString());
		}
	
	
	
		//----------------
		// SMALLINT: Short
		//----------------
		case java.sql.Types.SMALLINT : {
			final short smallint = rs.getShort(col);
			// Primitive getters return 0 for SQL NULL, so a null SMALLINT, TINYINT, BIGINT,
			// INTEGER, REAL, FLOAT or DOUBLE comes back as "0" or "0.0", not null.
			return new Integer(smallint).toString();
		}
	
		//--------------------
		// TINYINT : integer
		//--------------------
		case java.sql.Types.TINYINT : {
			final byte tinyint = rs.getByte(col);
			return new Integer(tinyint).toString();
		}
	
		//-------------------------------------------------------
		// NUMERIC, DECIMAL : BigDecimal for 
		// maximum precision and scale
		//-------------------------------------------------------
		case java.sql.Types.NUMERIC :
		case java.sql.Types.DECIMAL : {
			// Object getters such as getBigDecimal, getDate, getTime and getTimestamp return null
			// for SQL NULL, hence the null checks in these cases.
			final BigDecimal numeric = rs.getBigDecimal(col);
			return numeric == null ? null : numeric.toString();
		}
	
		case java.sql.Types.BIGINT : {
			final long bigint = rs.getLong(col);
			return new Long(bigint).toString();
		}
	
		//----------------
		// INTEGER: integer
		//----------------
		case java.sql.Types.INTEGER : {
			final int integer = rs.getInt(col);
			return new Integer(integer).toString();
		}
	
		//----------------
		// REAL: Float
		//----------------
		case java.sql.Types.REAL : {
			final float real = rs.getFloat(col);
			return new Float(real).toString();
		}
	
		//-------------------------
		// FLOAT, DOUBLE : Double
		//-------------------------
		case java.sql.Types.FLOAT :
		case java.sql.Types.DOUBLE :
		{
			final double longreal = rs.getDouble(col);
			return new Double(longreal).toString();
		}
	
		//---------------
		// DATE: Date
		//---------------
		case java.sql.Types.DATE : {
			final Date date = rs.getDate(col);
			return date == null ? null : date.toString();
		}
	
		//----------------
		// TIME: TIME
		//----------------
		case java.sql.Types.TIME : {
			final Time time = rs.getTime(col);
			return time == null ? null : time.toString();
		}
	
		//--------------------
		// TIMESTAMP: TIMESTAMP
		//--------------------
		case java.sql.Types.TIMESTAMP : {
			final Timestamp timestamp = rs.getTimestamp(col);
			return timestamp == null ? null : timestamp.toString();
		}
	
		case java.sql.Types.BIT : {
			// A null BIT reads as false, so it gives "false".
			final boolean bit = rs.getBoolean(col);
			return new Boolean(bit).toString();
		}
	
		//all the rest
		default : {
			return "";
		}
		
		}
		}catch(SQLException se){
			throw se;
		}
		// Reached only through the break in the CHAR/VARCHAR case.
		return "";
	}
}

/*
 * Converts strings between the database's character form and Java's: strToDB before sending to the
 * database, strFromDB after reading.
 */
package com.ralbefen.ASE.agent.dbagent;

import java.io.UnsupportedEncodingException;

abstract public interface DBCodec {
	public String strFromDB(String src) throws UnsupportedEncodingException;
	public String strToDB(String src) throws UnsupportedEncodingException;
}

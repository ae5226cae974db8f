/*
 * Re-reads strings across ISO-8859-1 and the platform default charset: strFromDB encodes as 8859_1
 * and decodes with the default, and strToDB does the reverse.
 */
package com.ralbefen.ASE.agent.dbagent;

import java.io.UnsupportedEncodingException;

public class DBCodec_8859  implements DBCodec {
	public String strFromDB(String src) throws UnsupportedEncodingException {
		return new String(src.getBytes("8859_1"));
	}

	public String strToDB(String src) throws UnsupportedEncodingException {
		return new String(src.getBytes(),"8859_1");
	}

}

/*
 * Delegates both directions to CodeEnDec: strFromDB through Uni12toUni20 and strToDB through
 * Uni20toUni12.
 */
package com.ralbefen.ASE.agent.dbagent;

public class DBCodec_UNI12 implements DBCodec {

	public String strFromDB(String src) {
		String dest= CodeEnDec.Uni12toUni20(src);
		return dest;
	}

	public String strToDB(String src) {
		String dest= CodeEnDec.Uni20toUni12(src);
		return dest;
	}

}

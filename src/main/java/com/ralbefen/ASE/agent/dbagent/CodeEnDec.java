package com.ralbefen.ASE.agent.dbagent;

/**
 * Hangul text between the old (Unicode 1.2) and the current (Unicode 2.0) code blocks. Its only
 * callers, DBCodec_UNI12 and RecordSet, are never made, so both directions hand the text back
 * unchanged.
 */
public class CodeEnDec {

	public static String Uni12toUni20(String src) {
		return src;
	}

	public static String Uni20toUni12(String src) {
		return src;
	}
}

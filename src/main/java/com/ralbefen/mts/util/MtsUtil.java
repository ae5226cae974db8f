/*
 * Static helpers: wrappers around xCryption that put the input string into error messages, a
 * percent-decoder, an e-mail domain extractor, SMTP dot-stuffing and an int parse with a fallback.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.security.des.xCryption;

import java.io.UnsupportedEncodingException;

public class MtsUtil {
	public static String DEV_MODE = "DEV";
	public static String OP_MODE = "OP";
	
	public static String decrypt(String _str) {
		try{
			return xCryption.decrypt(_str);	
		}catch(RuntimeException re){
			throw new RuntimeException("error occurred while decrypting following string.. '"+_str+"' original error : " + re.toString());
		}
		
	}
	public static String encrypt(String _str) {
		try{
			// Only the encrypted result is trimmed; decrypt returns xCryption's output unchanged.
			return xCryption.encrypt(_str).trim();	
		}catch(RuntimeException re){
			throw new RuntimeException("error occurred while encrypting following string.. '"+_str+"' original error : " + re.toString());
		}
	}
	/**
	 * Turns '+' into a space and each %XX into the character with that hex value, e.g. "a%41+b"
	 * becomes "aA b"; a non-hex XX throws IllegalArgumentException.
	 */
	public static String urlDecode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
		  case '+':
		      sb.append(' ');
		      break;
		  case '%':
		  try {
		      sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
		      i += 2;
		  } catch (NumberFormatException e) {
		       throw new IllegalArgumentException();
		  }
		  break;
		  default:
		      sb.append(c);
		      break;
		  }
		}
		String result = sb.toString();
		try {
		// Each decoded char is turned back into one ISO-8859-1 byte and the bytes are decoded with
		// the platform default charset, so a percent-encoded multi-byte sequence becomes one
		// character under that charset.
		byte[] inputBytes = result.getBytes("8859_1");
		result = new String(inputBytes);
		} catch (UnsupportedEncodingException e) {}
		return result;
	}
	public static String getDomain(String _sUserEmail){
		String domain = "INVALID";
		if ((_sUserEmail.length() == _sUserEmail.getBytes().length)
				&& (_sUserEmail.indexOf("@") > 0)
				&& (_sUserEmail.indexOf(",") == -1)
				&& (_sUserEmail.indexOf("\"") == -1)
				&& (_sUserEmail.indexOf("'") == -1)
				&& (_sUserEmail.indexOf("<") == -1)
				&& (_sUserEmail.indexOf(">") == -1)
				&& (_sUserEmail.indexOf("\\") == -1)
				&& (_sUserEmail.indexOf("/") == -1)
				&& (_sUserEmail.indexOf(" ") == -1)
				&& (_sUserEmail.indexOf(":") == -1)
				&& ((_sUserEmail.length() - _sUserEmail.indexOf("@")) > 3))
		{
			domain = _sUserEmail.substring((_sUserEmail.indexOf("@")+1)).trim().toUpperCase();
		}
		return domain;
	}
	/**
	 * Doubles the dot that starts a line of a mail's DATA, so a line of "." cannot end the data.
	 */
	public static String dotStuff(String _sMessage) {
		// The first line has no preceding newline, so it is handled separately: ".a\n.b" becomes
		// "..a\n..b".
		return (_sMessage.startsWith(".") ? "." : "") + _sMessage.replace("\n.", "\n..");
	}
	/**
	 * Returns iDefault for null or non-numeric text, e.g. toParseInt("x", 5) gives 5.
	 */
	public final static int toParseInt(String strObj,int iDefault){
		try{
			return Integer.parseInt(strObj);
		}catch(NumberFormatException e){
		    
		    return iDefault;
		}
	}
}

/*
 * Converts one code string into another through a single method.
 */
package com.ralbefen.mts.message;

public interface SmsCodeConverter {
	public String convert(String code);
}

/*
 * Fixed-width field lengths for spool header and data records, plus helpers that left-align a
 * string in a space-padded field of a given width.
 */
package com.ralbefen.ASE.agent.mailagent;

public class MailAgent3Format {
	final static String SPACE =
							 "                                                                                                    ";

	public final static int CRLF_LEN = 2;

	/**
	 * 12 + 30 + 1 + 3 + 3 = 49, the sum of the header field widths below.
	 */
	public static final int HDR_LEN = 49;			// 헤더 국번 길이(OFFSET + DOMAIN + STATUS + TOTAL + SEND)
	public static final int HDR_OFFSET_LEN = 12;	// 헤더 국번에서 다음의 위치
	public static final int HDR_DOMAIN_LEN = 30;	// 도메인 길이
	public static final int HDR_STATUS_LEN = 1;		// 상태길이
	public static final int HDR_TOTAL_LEN = 3;		// TOTAL 길이
	public static final int HDR_SEND_LEN = 3;		// SEND 길이

	/**
	 * 3 + 20 + 20 + 12 + 6 = 61, the sum of the data field widths below.
	 */
	public static final int DAT_LEN = 61;			// 데이터 국번 길이(RESULT + ID + KEY + OFFSET + SIZE)
	public static final int DAT_RESULT_LEN = 3;		// RESULT 길이
	public static final int DAT_ID_LEN = 20;		// ID 길이
	public static final int DAT_KEY_LEN = 20;		// KEY 길이

	public static final int DAT_OFFSET_LEN = 12;	// 오프셋(=데이터국번-오프셋(12))
	public static final int DAT_SIZE_LEN = 6;		// SIZE


	/**
	 * Here null becomes the text NULL before padding, so null with size 6 gives "NULL  ". Padding
	 * longer than SPACE makes substring throw.
	 */
	String setSize(String str, int size) {
		if(str == null) {
			str = "NULL";
		}

		if(str.length() > size) {
			System.err.println(new StringBuilder("[CHECK] ").append(str).append(" => ")
						.append(str.length()).toString());
			return str.substring(0, size);
		} else {
			return new StringBuilder(str)
					.append(MailAgent3Format.SPACE.substring(0, (size - str.length()))).toString();
		}
	}

	/**
	 * Left-aligns like setSize but reports problems on stderr. null returns null and a size below
	 * 1 returns str unchanged, so callers may get a value that is not size characters wide.
	 */
	public static String setRSize(String str, int size) {
		if(str == null) {
			System.err.println(new StringBuilder("[WARNING] str이 null임\r\n\tsetRSize(\"")
				.append(str).append("\", ").append(size).append(")").toString());
			return null;
		}

		if(size < 1) {
			System.err.println(new StringBuilder("[ERROR] size가 1보다 작음\r\n\tsetRSize(\"")
				.append(str).append("\", ").append(size).append(")").toString());
			return str;
		}

		if(str.length() > size) {
			System.err.println(new StringBuilder("[WARNING] str이 size보다 커서 우측의 문자열을 자름\r\n\tsetRSize(\"")
				.append(str).append("\", ").append(size).append(")").toString());
			return str.substring(0, size);
		} else {
			return new StringBuilder(str)
					.append(MailAgent3Format.SPACE.substring(0, (size - str.length()))).toString();
		}
	}
}

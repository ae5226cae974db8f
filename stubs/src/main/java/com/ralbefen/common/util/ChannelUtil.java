// Stand-in for the maker's com.ralbefen.common.util.ChannelUtil (channel code tests), written from its callers.
package com.ralbefen.common.util;

public class ChannelUtil {

	/** A, B and C are the Kakao talk channels (JobManager sends them to TalkManager). */
	public static boolean isKakao(String ch) {
		return "A".equals(ch) || "B".equals(ch) || "C".equals(ch);
	}

	/**
	 * Channels whose receiver is a telephone number rather than an e-mail address:
	 * S/T message, F fax, A/B/C talk, P push. Only M (mail) addresses e-mail.
	 */
	public static boolean isUsePhoneNumber(String ch) {
		return "S".equals(ch) || "T".equals(ch) || "F".equals(ch) || "P".equals(ch) || isKakao(ch);
	}
}

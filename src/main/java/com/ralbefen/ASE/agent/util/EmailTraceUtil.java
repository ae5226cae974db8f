/*
 * Adds a zero-size image tag to an email body. The tag's URL is built from a template taken from
 * the script context, with its placeholder text replaced by context values.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.pscript.ScrProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailTraceUtil {

	private static final Pattern PATTERN = Pattern.compile("(?s).+(?i)</body>.+");

	private static final String TAG = "<img width='0' height='0' src='url'/>";

	public static String insertReceiveConfirmTag(String message, ScrProperties context) {
		String imageTag = makeReceiveConfirmTag(replaceUrlParameters(context, (String)context.get("_RECEIVE_CONFIRM_URL")));
		Matcher matcher = PATTERN.matcher(message);
		// PATTERN requires text both before and after a case-insensitive </body>. So
		// "<body>x</body></html>" gets the tag inserted before every </body>, while "x</body>"
		// gets it appended at the end.
		if (matcher.matches()) {
			return message.replaceAll("(?i)</body>", imageTag + "</body>");
		} else {
			return message + imageTag;
		}
	}

	public static String replaceUrlParameters(ScrProperties context, String url) {
		// Each placeholder is replaced as literal text, and _RECORD_SEQ always becomes "0". A
		// missing value among the cast keys throws NullPointerException, whereas the two keys
		// wrapped in String.valueOf become "null".
		return url.replace("context.get(\"_SEND_MODE\")", (String)context.get("_SEND_MODE"))
					.replace("context.get(\"_CAMPAIGN_NO\")", String.valueOf(context.get("_CAMPAIGN_NO")))
					.replace("context.get(\"_RESULT_SEQ\")", String.valueOf(context.get("_RESULT_SEQ")))
					.replace("context.get(\"_START_DATE\")", (String)context.get("_START_DATE"))
					.replace("context.get(\"_END_DATE\")", (String)context.get("_END_DATE"))
					.replace("context.get(\"_LIST_SEQ\")", (String)context.get("_LIST_SEQ"))
					.replace("context.get(\"_RECORD_SEQ\")", "0")
					.replace("context.getEncryptedString(\"_CUSTOMER_ID\")", context.getEncryptedString("_CUSTOMER_ID"))
					.replace("context.getEncryptedString(\"_CUSTOMER_EMAIL\")", context.getEncryptedString("_CUSTOMER_EMAIL"));
	}

	private static String makeReceiveConfirmTag(String url) {
		return TAG.replace("url", url);
	}

}

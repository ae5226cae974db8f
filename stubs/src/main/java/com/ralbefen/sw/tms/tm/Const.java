// Stand-in for the maker's com.ralbefen.sw.tms.tm.Const (client codes, template line feed, channel names), written from its callers.
package com.ralbefen.sw.tms.tm;

public class Const {

	/** client code of mass mail (e-marketing); lower case as the callers compare it (GAPS.md) */
	public static final String _EM = "em";
	/** client code of e-care */
	public static final String _EC = "ec";

	/** line break written by compiled message templates (ASE/pscript/Message.java) */
	public static String LINE_FEED = "\n";

	public static class Channel {

		/**
		 * Folder name of a channel code, as SpoolFileUtil names them: M mail, S SMS, T MMS,
		 * F fax, P push; any other code gives MAIL.
		 */
		public static String getChannelName(String _sChannel) {
			if ("S".equals(_sChannel)) return "SMS";
			if ("T".equals(_sChannel)) return "MMS";
			if ("F".equals(_sChannel)) return "FAX";
			if ("P".equals(_sChannel)) return "PUSH";
			return "MAIL";
		}
	}
}

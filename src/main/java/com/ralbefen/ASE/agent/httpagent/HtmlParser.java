package com.ralbefen.ASE.agent.httpagent;

import com.ralbefen.ASE.pscript.Tokenizer;
import com.ralbefen.common.util.Token;

import java.util.StringTokenizer;
import java.util.Vector;

/************************************************************
 * Class Name     : HtmlParser
************************************************************/
public class HtmlParser {

	/**
	 * method for toAbsPath
	 **/
	public static String toAbsPath(String origin, String source) {
		// Only segments flagged by isToken are rewritten and wrapped back in angle brackets. Text
		// between tags is copied unchanged.
		Tokenizer t = new Tokenizer(source, "<", ">");
		StringBuffer dest = new StringBuffer();

		while (t.hasMoreTokens()) {
			Token tt = t.nextToken();
			String temp = tt.toString();
			if (tt.isToken())
				dest.append("<" + toAbsString(temp, origin) + ">");
			else
				dest.append(temp);
		}

		return dest.toString();
	}

	/**
	 * method for getOrigin
	 **/
	public static String getOrigin(String url) {
		int index, index2;
		if ((index = url.indexOf("://")) != -1) {
			if ((index2 = url.indexOf("/", index + 3)) != -1)
				return url.substring(0, index2);
			else
				return null; // we need more
		} else
			return null; // we need more
	}

	/**
	 * method for toAbsString : Tag에서 href나 src 태그 안의 값들을 변수로 뽑아냄
	 * from a href="XXX" <tag> --> <a> <href> <=> <XXX> </XXX> </href> </a>
	 * </tag>
	 **/
	private static String toAbsString(String source, String origin) {
		String notAbsol; // Relative Link
		String notFullstate = ""; // State of href
		String fullState = "";

		// 없는 속성에 대해서 source에 = 이 없다면 바로 리턴한다
		if (source.indexOf('=') == -1)
			return source; // No attribute, No value

		Vector equality = new Vector();
		// StringTokenizer drops empty pieces, so "a==b" splits into two pieces and is rejoined at
		// the end as "a=b".
		StringTokenizer st = new StringTokenizer(source, "=");

		String tokenTemp = "";
		while (st.hasMoreTokens()) {
			equality.addElement((String) st.nextToken());
		}

		/* parsing Tag string */
		boolean isColsOrRows = false; // rows , cols의 나열이면 이 값이 true가 된다
		for (int i = 0; i < equality.size(); i++) {
			boolean notAbove = true; // flag for if /XXX.gif style

			String temp = (String) equality.elementAt(i);
			// 34 is the double-quote character. A quoted piece that follows a rows or cols piece
			// keeps its quotes and clears the flag.
			if (temp.indexOf(34) != -1) { // Attribute Value is String
				if (!isColsOrRows) {
					temp = temp.replace('"', ' ');
					temp = temp.trim();
				} else {
					isColsOrRows = false; // next loop must be reset
				}
			} else if (temp.toLowerCase().indexOf("rows") > -1 || temp.toLowerCase().indexOf("cols") > -1) {
				isColsOrRows = true;
			} else {
				temp = temp.trim(); // whatever just parse it
			}

			String fullPath = origin; // Link of File ( != href)

			/* origin + fullPath = 절대 경로로 완성 */
			int index;
			if ((index = temp.indexOf("./")) != -1) { // if( "./XXX"
														// style )
				notAbove = false;

				notAbsol = temp.substring(index + 1, temp.length());
				fullPath = fullPath + notAbsol;

				equality.setElementAt(fullPath, i);
			} else if (temp.startsWith("/")) { // "/XXX" style
				notAbove = false;

				fullPath = fullPath + temp;
				equality.setElementAt(fullPath, i);
			} else if (temp.startsWith("http")) { // "http://XXX" style
				notAbove = false;
				fullPath = temp;
				equality.setElementAt(fullPath, i);
			} else if (temp.indexOf("html") != -1 || temp.indexOf("shtml") != -1 || temp.indexOf("jpg") != -1
					|| temp.indexOf("gif") != -1 || temp.indexOf("cgi") != -1 || temp.indexOf("asp") != -1
					|| (temp.indexOf("gif") != -1 && notAbove)) { // "[.a-z]"
																	// style
				// NOT START With an "/"
				fullPath = fullPath + '/' + temp;
				equality.setElementAt(fullPath, i);
			} else {
				equality.setElementAt(temp, i);
			}
		}

		fullState = (String) equality.elementAt(0); // put Tag Name
		for (int j = 1; j < equality.size(); j++) {
			fullState = fullState + "=" + (String) equality.elementAt(j);
		}

		return fullState;
	}

}

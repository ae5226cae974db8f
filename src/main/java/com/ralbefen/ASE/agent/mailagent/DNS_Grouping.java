/*
 * Groups email addresses by domain and writes them as fixed-width records to a grouping file,
 * sending malformed addresses to a separate invalid-address file. Callers construct it, call put
 * once per address, then call close once. put splits each address into id and domain, keeps the
 * ids in a per-domain list in hmDnsGroup, and writes a domain's list as a record as soon as it
 * reaches the per-id line limit. close writes whatever remains for every domain and closes both
 * streams. The m_str fields are scratch state for the address being handled, shared by put,
 * checkMailFormat and writeInvalidAddress.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.CollectionUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class DNS_Grouping {
	public final int DOMAIN_LEN = 30;
	public final int ID_LEN = 20;
	public static final byte[] CRLF = new byte[] {(byte)'\r', (byte)'\n'};
	public static final String SPACE =
							 "                                                                                                    ";
	public final int KEY_LEN = 13;

	/**
	 * Ids per record before a domain is written out; the constructor always replaces this default
	 * with its argument.
	 */
	private int iLinePerId = 200;
	private String m_strKey = null;
	private String m_strEmail = null;
	private String m_strId = null;
	private String m_strDomain = null;
	private HashMap hmDnsGroup = null;
	private FileOutputStream fosDG = null;
	private FileOutputStream fosIA = null;

	/**
	 * Constructor
	 *
	 * @param lpi Id 당 최대 Line 수
	 */
	public DNS_Grouping(int lpi) {
		// If a stream cannot be opened, the error is printed and construction fails.
		hmDnsGroup = new HashMap(10000);
		// Both output files are opened in overwrite mode, so a new instance replaces earlier
		// output.
		iLinePerId = lpi;
		try {
			fosDG = new FileOutputStream("C:\\iMAS30_Test\\MAS\\spool\\TID.dg");
			fosIA = new FileOutputStream("C:\\iMAS30_Test\\MAS\\spool\\TID.ia");
		} catch(FileNotFoundException e) {
			System.err.println(new StringBuilder("[ERROR] DNS_Grouping => ")
					.append(e.toString()).toString());
			IOUtil.closeQuietly(fosDG);
			throw new IllegalStateException(e.toString(), e);
		} catch(IOException e) {
			System.err.println(new StringBuilder("[ERROR] DNS_Grouping => ")
					.append(e.toString()).toString());
			IOUtil.closeQuietly(fosDG);
			throw new IllegalStateException(e.toString(), e);
		}
	}

	/**
	 * 새로운 이메일주소를 DnsGrouping에 추가한다.
	 * iLinePerId에 도달한 domain은 즉시 파일로 기록하고
	 * 메모리상에서 삭제한다.
	 */
	public synchronized void put(String key, String email)
										  throws IOException {
		LinkedList lnklId = null;

		// key and email must be non-null; both are trimmed before the format check.
		m_strKey = key.trim();
		m_strEmail = email.trim();

		// Mail Format을 조사한다
		if(!checkMailFormat()) {
			writeInvalidAddress();
			return;
		}


		// 주어진 domain에 대해 id를 추가한다.
		lnklId = (LinkedList)hmDnsGroup.get(m_strDomain);
		if(lnklId == null) {
			lnklId = new LinkedList();
		}
		lnklId.addLast(m_strId);

		// iLineCount에 도달하면 파일로 기록하고
		// 메모리에서 삭제한다.
		if(lnklId.size() >= iLinePerId) {
			writeRecord(m_strDomain, lnklId);
		}
		hmDnsGroup.put(m_strDomain, lnklId);
	}

	boolean checkMailFormat() {
		int iAtPos = -1;

		// @가 존재하는지 조사
		if(-1 == (iAtPos = m_strEmail.indexOf("@"))) {
			return false;
		}

		// 공백(탭포함), ',' 존재
		if(-1 != m_strEmail.indexOf(" ")  ||
			-1 != m_strEmail.indexOf("\t") ||
			-1 != m_strEmail.indexOf("\r") ||
			-1 != m_strEmail.indexOf("\n")) {
			return false;
		}
		if(-1 != m_strEmail.indexOf(",")) {
			return false;
		}

		// @가 너무 앞이나 뒤에 존재
		if(iAtPos < 1) {
			return false;
		}

		// DNS 길이
		if(m_strEmail.substring(iAtPos + 1).length() < 3) {
			return false;
		}

		m_strId = m_strEmail.substring(0, iAtPos);
		m_strDomain = m_strEmail.substring(iAtPos + 1);
		return true;
	}

	public void close() throws IOException {
		Iterator itrEnry = hmDnsGroup.entrySet().iterator();
		Map.Entry me = null;
		LinkedList lnklId = null;
		Iterator itrId = null;
		int i = 0, j = 0;
		String strDomain = null;

		System.out.println( new StringBuilder("도메인 갯수: ").append(hmDnsGroup.size()).toString());
		try {
			for(i = 1; itrEnry.hasNext(); ) {
				me = (Map.Entry)itrEnry.next();
				strDomain = (String)me.getKey();
				lnklId = (LinkedList)me.getValue();
				writeRecord(strDomain, lnklId);
				i++;
			}
		} finally {
			IOUtil.closeQuietly(fosDG);
			IOUtil.closeQuietly(fosIA);
		}
		// The map is set to null here, so put must not be called after close.
		CollectionUtil.clear(hmDnsGroup);
		hmDnsGroup = null;
	}

	void writeInvalidAddress() {
		String str = null;
		str = new StringBuilder(m_strKey).append(",").append(m_strEmail).toString();
		System.err.println(new StringBuilder(">>> Invalid Address(").append(str).append(")").toString());
		try {
			// Only the address goes to the invalid file, one CRLF-terminated line each; the key
			// appears only in the stderr message. Write errors are printed and swallowed, so put
			// carries on.
			fosIA.write(m_strEmail.getBytes());
			fosIA.write(CRLF);
			fosIA.flush();
		} catch(IOException e) {
			System.err.println(new StringBuilder("[ERROR] DNS_Grouping.writeInvalidAddress() ").append(e.toString()).toString());
		}
	}

	void writeRecord(String domain, LinkedList ll) throws IOException {
		Iterator itr = ll.iterator();
		String strId = null;

		// Empty lists, such as a domain written out exactly at the limit, produce no record at
		// close.
		if(ll.size() < 1) {
			return;
		}

		try {
			// Record layout: domain padded to 30, "R", "1 ", id count padded to 3, "0  ", each id
			// padded to 20, then CRLF. For domain "a.com" with ids "x" and "y" that is
			// 30+1+2+3+3+40+2 = 81 bytes. A count above 999 or an id over 20 characters is cut by
			// setSize.
			fosDG.write(setSize(domain, DOMAIN_LEN).getBytes());
			fosDG.write("R".getBytes());
			fosDG.write("1 ".getBytes());
			fosDG.write(setSize(String.valueOf(ll.size()), 3).getBytes());
			fosDG.write("0  ".getBytes());
			while(itr.hasNext()) {
				strId = (String)itr.next();
				fosDG.write(setSize(strId, DNS_Grouping.this.ID_LEN).getBytes());
			}
			fosDG.write(CRLF);
			fosDG.flush();
		} catch(IOException e) {
			throw e;
		}
		ll.clear();
	}

	/**
	 * Pads with spaces from SPACE, or truncates, to exactly size characters, printing a [CHECK]
	 * line when it truncates; null becomes an empty string. The padding needed must not exceed the
	 * length of SPACE, or substring throws.
	 */
	String setSize(String str, int size) {
		if(str == null) {
			str = "";
		}

		if(str.length() > size) {
			System.err.println(new StringBuilder("[CHECK] ").append(str).append(" => ")
						.append(str.length()).toString());
			return str.substring(0, size);
		} else {
			return new StringBuilder(str)
					.append(DNS_Grouping.SPACE.substring(0, (size - str.length()))).toString();
		}
	}

}

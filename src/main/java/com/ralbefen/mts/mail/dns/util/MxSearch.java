/*
 * Looks up the mail exchangers for a domain by sending one MX query through DnsMessage and
 * returning the answer hosts sorted by preference. A caller runs getMxServer first, then may read
 * getStatus and getCode, which report on that last call. Digit-and-dot inputs are returned as-is
 * without a query.
 */
package com.ralbefen.mts.mail.dns.util;

import com.ralbefen.mts.mail.util.EMAILConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS(Domain Name System) 질의를 수행하기 위한 Dns Client 유틸리티
 */
public class MxSearch {
	private final static Logger logger = LoggerFactory.getLogger(MxSearch.class);
	
    /**
     * Holds the last step reached, so getStatus can log where a failed lookup stopped.
     */
    private String status = null;
    private boolean m_bStatus = false;
    /**
     * Stays -1 whenever a call never got as far as reading the server's return code.
     */
    private int m_iCode = -1;

    public MxSearch() {
        status = "start up";
    }

    /**
     * 수행 후 성공하였는지 여부를 반환하다.
     */
    public boolean getStatus() {
        if (!m_bStatus) {
            logger.info("	getStatus():"+status);
        }
        return m_bStatus;
    }

    /**
     * 네임서버에서 해당 도메인의 MX 레코드를 요청한 후 
     * 그 결과를 토대로 하여 Mail 전송을 위한 MailExchanger Server정보를 배열로 받는다
     * 
     * @return mx server 리스트
     */
    public String[] getMxServer(String sDNSServer, String sDomain) {
    	DnsMessage dn = null;
        int iSize = sDomain.length();
        int i;
        boolean isIP = true;
        int c = 0, iRet = 0;
        String[] addr = {}, naddr = null;
        int[] iaPreference = {}, iaTmp = null;
        // Resets both results, so they always describe the current call only.
        m_iCode = -1;
        m_bStatus = false;

        try {
            // 1. domain name 이 IP address 인지 체크한다.
            for (i = 0; i < iSize; i++) {
                c = sDomain.charAt(i);
                // Any character other than a digit or dot marks the input as a name; an empty
                // domain skips the loop and is returned unchanged.
                if (-1 == "0123456789.".indexOf(c)) {
                    isIP = false;
                    break;
                }
            }

            // 2. IP Address 라면 MX query 를 할 필요가 없다.
            if (isIP)
                return new String[] { sDomain };

            status = "DatagramSocket 생성";
            try {
	            dn = new DnsMessage(false, 30000);
            } catch (Exception ex1) {
            	DnsMessage.closeQuietly(dn);
            	dn = null;
            	throw ex1;
            }

            // 3. 질의할 도메인과 타입을 설정
            status = "헤더 설정";
            dn.setMessage(sDomain, EMAILConst.QT_MX);

            // 4. DNS서버에 전송
            status = "메시지 전송";
            c  = dn.sendMessage(sDNSServer);
            // A result other than 0 from sending or receiving falls through to return null.
            if (c == 0) {
                status = "응답을 기다림";
                iRet = dn.receiveMessage();
                status = "데이터 수신 끝=" + iRet;
                if (iRet == 0) {
                    status = "getReturnCode()";
                    m_iCode = dn.getReturnCode();
                    if (m_iCode == 0) {
                        for (i = 0; i < dn.getNumberOfAnswers(); i++) {
                            if (dn.getType(i) == EMAILConst.QT_MX) {
                                String temp = dn.getAnswer(i);
                                // One empty or one-character answer makes the whole lookup return
                                // null, discarding the hosts already collected.
                                if (temp == null || !(temp.length() > 1))
                                	return null;
                                // Both arrays grow by one together, so a preference and its host
                                // always share an index.
                                iaTmp = new int[iaPreference.length + 1];
                                System.arraycopy(iaPreference, 0, iaTmp, 0, iaPreference.length);
                                iaTmp[iaPreference.length] = dn.getMXPreference(i);
                                iaPreference = iaTmp;
                                iaTmp = null;
                                naddr = new String[addr.length + 1];
                                System.arraycopy(addr, 0, naddr, 0, addr.length);
                                // Drops the final character of the answer, so "a.b." becomes
                                // "a.b".
                                naddr[addr.length] = temp.substring(0, temp.length() - 1);
                                addr = naddr;
                                naddr = null;
                            }
                        }
                        // Success needs only a zero return code, so a reply with no MX answers
                        // gives an empty array with status true.
                        m_bStatus = true;
                    }
                    status = "getReturnCode():" + dn.getReturnCode();

					int iTmp = 0;
					String sTmp = null;
					// Exchange sort in ascending preference, swapping hosts alongside; preferences
					// [20, 10] with hosts [x, y] become [10, 20] with [y, x].
					for (int z = 0; z < iaPreference.length; z++) {
						for (int y = z + 1; y < iaPreference.length; y++) {
							if (iaPreference[z] > iaPreference[y]) {
								iTmp = iaPreference[z];
								iaPreference[z] = iaPreference[y];
								iaPreference[y] = iTmp;
								sTmp = new String(addr[z]);
								addr[z] = addr[y];
								addr[y] = sTmp;
							}
						}
					}
					// A nonzero return code also reaches here, giving an empty array while
					// getStatus is false.
					return addr;
                } 
            }
        } catch (Exception e) {
            logger.info("[WARNING] MxSearch.getMxServer("+sDNSServer+","+sDomain+"): "+e.toString());
        } finally{
        	// Runs on every exit, including the early returns, so the DNS message is always
        	// closed.
        	DnsMessage.closeQuietly(dn);
        }
        return null;
    }

    /**
	 * MX query 에서의 결과 코드값 반환
     */
    public int getCode() {
        return m_iCode;
    }

}

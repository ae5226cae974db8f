/*
 * Builds one mail message as text. Callers set the charset, the transfer encoding, the content and
 * the From/To/Subject values; makeHeader then collects these into an InternetHeaders list,
 * makeBody encodes the body, and toString joins header lines and body with CRLF. The address and
 * subject setters MIME-encode names in B or Q mode, chosen from the current transfer encoding, so
 * setEncodingType and setCharset should come before them. makeHeader reads the field values and
 * the shared ScrProperties context at the moment it is called, so it must follow the setters and
 * setBill.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.InetUtil.EnDec;
import com.ralbefen.common.mail.InternetHeaders;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.mail.internet.MimeUtility;

/**
 *  MAIL 의 Body를 변환한다.
 *  Encoding type 설정: base64, 7bit, 8bit, binary, quoted-printable
 *  Charset 설정 : KSC5601, UTF-8, EUC-JP 등.
 */
public class MailBody {
    /**
     * Header list filled by makeHeader and setExtension, and read back by toString and
     * getHederLines.
     */
    InternetHeaders ih;
    /**
     * setEncodingType limits this to five names, but the constructor stores Config.getEnCoding()
     * unchecked; makeHeader writes 8bit for any unknown value.
     */
    String  m_EncodingType  = "8bit";
    String  m_sContentType  = null;
    String  m_sMessageBody  = null;
    /**
     * Charset used both for encoded words in headers and for the body bytes in makeBody;
     * setCharset uppercases it, the three-argument setContent stores it as given.
     */
    String  m_sCharset      = null;
    public String  m_sFrom         = null;
    public String  m_sSubject      = null;
    public String  m_sOriSubject   = null;
    public String  m_sTo           = null;
    /**
     * Bare recipient address that getRcptDomain parses; the one-argument setTo variants blank it.
     */
    public String  m_sRcpt         = null;
    ScrProperties m_spContext = null;
    boolean isBill                 = false;
    /**
     * MIME encoded-word mode, recomputed by every address and subject setter: "Q" only when the
     * transfer encoding is quoted-printable, otherwise "B".
     */
    String Endec                     = "B";

    /**
     *  MailBody 객체를 생성한다.
     */
    public MailBody(ScrProperties spContext)
    {
    		// The context is kept for makeHeader's billing and tracking headers and for
    		// getSenderEmail.
    		m_spContext = spContext;
        ih = new InternetHeaders();
        m_sCharset = Config.getMailCharset();
        m_EncodingType = Config.getEnCoding();
        return;
    }
    /**
     *  Charset을 설정한다.
     */
    public void setCharset(String sCharset)
    {
        // A null argument throws NullPointerException here.
        m_sCharset = sCharset.toUpperCase();
    }
    /**
     *  EncodingType을 설정한다.
     */
    public void setEncodingType(String sType)
    {
        // Trimming and lowercasing make " Base64" valid; any other name, such as "gzip", falls
        // back to "8bit".
        sType = sType.trim().toLowerCase();
        if (sType.equals("7bit"))
            m_EncodingType = sType;
        else if (sType.equals("8bit"))
            m_EncodingType = sType;
        else if (sType.equals("binary"))
            m_EncodingType = sType;
        else if (sType.equals("quoted-printable"))
            m_EncodingType = sType;
        else if (sType.equals("base64"))
            m_EncodingType = sType;
        else
            m_EncodingType = "8bit";
    }
    /**
     *  content type과 본문을 설정한다.
     */
    public void setContent(String sContentType, String sContent)
    {
        m_sContentType = sContentType;
        m_sMessageBody = sContent;
    }
    /**
     *  content type, 본문과 charset을 설정한다.
     */
    public void setContent(String sContentType, String sContent, String sCharset)
    {
        setContent(sContentType, sContent);
        // Unlike setCharset, the charset is not uppercased here.
        m_sCharset = sCharset;
    }
    /**
     *  MailBody 객체에 Header를 추가한다.
     */
    public void makeHeader()
    {
        try
        {
            // A failure to build the id is swallowed, so the message simply has no Message-ID
            // header.
            ih.addHeader("Message-ID", Util.getMessageId());
        }
        catch(Exception ex)
        {
        }
        // These values come from the earlier setFrom, setTo and setSubject calls, so those must
        // run before makeHeader.
        ih.addHeader("From", m_sFrom);
        ih.addHeader("To",m_sTo);
        ih.addHeader("Subject",m_sSubject);
        ih.addHeader("Date", DateUtil.getNowMimeDateTime());
        ih.addHeader("MIME-Version","1.0");
        ih.addHeader("Precedence", "bulk");

        // Bill Mail OR AD Mail
        if (isBill) {
            String email    = (String) m_spContext.get("_CUSTOMER_EMAIL");
            email = email.toUpperCase();
            int idx = email.indexOf("@");
            String domain = email.substring(idx+1);
            if (domain.equalsIgnoreCase("yahoo.co.kr") || domain.equalsIgnoreCase("kr.yahoo-inc.com")) {
                // BILLING ADD MAIL YAHOO
                if (Config.getBillYahoo().length() != 0)
                    ih.addHeader(Config.getBillYahooMimeKey(), Config.getBillYahooMimeVal());
            } else {
                // The lookup key is the uppercased domain, so the configured map only matches keys
                // written in uppercase.
                String sKeyword  = (String) Config.getBillDomains().get(domain);
                if ((sKeyword != null) && (sKeyword.length() != 0)) {
                    // The configured value has the form "header:value"; only the first two ':'
                    // tokens are used, and a value with no ':' makes nextToken throw
                    // NoSuchElementException out of makeHeader.
                    StringTokenizer st  = new StringTokenizer(sKeyword, ":");
                    String sMime        = st.nextToken();
                    String sValue       = st.nextToken();
                    ih.addHeader(sMime, sValue);
                }
            }
        }
        // Any exception from a missing context value, such as a null _LIST_SEQ failing on trim,
        // ends this block silently; headers added before the failure stay and the rest are
        // skipped.
        try {
            if (m_spContext.get("_CUSTOMER_ID") != null) {
                BASE64Encoder enc = new BASE64Encoder();
                ih.addHeader("X-RALBEFEN-CAMPAIGN_NO", (String) m_spContext.get("_CAMPAIGN_NO"));
                ih.addHeader("X-RALBEFEN-RESULT_SEQ", (String) m_spContext.get("_RESULT_SEQ"));
                // Any configured algorithm other than "aria" takes the base64 branch.
                if (Config.getEncryptedAlgorithm().equals("aria"))
                {
                	// The prefix shows how the customer id was encoded: "mnwisesa" for aria and
                	// "ralbefen64" for base64. For base64, "abc" gives "ralbefen64YWJj". trim removes
                	// the line break that encodeBuffer appends.
                	ih.addHeader("X-RALBEFEN-USER_ID", "mnwisesa" + Aria.wiseuEncrypt((String) m_spContext.get("_CUSTOMER_ID")).trim());
                	ih.addHeader("X-RALBEFEN-LIST_SEQ", ((String) m_spContext.get("_LIST_SEQ")).trim());
                	ih.addHeader("X-RALBEFEN-RECORD_SEQ", ((String) m_spContext.get("_RECORD_SEQ")).trim());
                }
                else
                {
                	ih.addHeader("X-RALBEFEN-USER_ID", "ralbefen64" + enc.encodeBuffer(((String) m_spContext.get("_CUSTOMER_ID")).getBytes()).trim());
                	ih.addHeader("X-RALBEFEN-LIST_SEQ", ((String) m_spContext.get("_LIST_SEQ")).trim());
                	ih.addHeader("X-RALBEFEN-RECORD_SEQ", ((String) m_spContext.get("_RECORD_SEQ")).trim());
                }
                // ralbeFen Client 정보 삽입
                ih.addHeader("X-RALBEFEN-CLIENT_TYPE", (String) m_spContext.get("_CLIENT"));
            }
        } catch (Exception ex) {

        }

        // The charset is appended to the content type, e.g. "text/html" and "UTF-8" give
        // "text/html; charset=UTF-8".
        ih.addHeader("Content-Type", m_sContentType + "; " + "charset=" + m_sCharset);
        // Only base64 changes the body in makeBody; the other modes only label it, so the body
        // must already fit the declared encoding.
        if (m_EncodingType.equals("base64"))
            ih.addHeader("Content-Transfer-Encoding","base64");
        else if (m_EncodingType.equals("7bit"))
            ih.addHeader("Content-Transfer-Encoding", "7bit");
        else if (m_EncodingType.equals("binary"))
            ih.addHeader("Content-Transfer-Encoding", "binary");
        else if (m_EncodingType.equals("quoted-printable"))
            ih.addHeader("Content-Transfer-Encoding", "quoted-printable");
        else
            ih.addHeader("Content-Transfer-Encoding", "8bit");
        return;
    }

    /**
     *  메시지 본문을 EncodingType에 따라 Encoding한다.
     */
    public void makeBody()
    {
        // Each call re-encodes the current body, so calling makeBody twice encodes it twice; if
        // the charset is unsupported or the body is null, the body is left unchanged.
        if (m_EncodingType.equals("base64"))
        {
            BASE64Encoder enc = new BASE64Encoder();
            try
            {
                m_sMessageBody = enc.encodeBuffer(
                    m_sMessageBody.getBytes(m_sCharset));
            }
            catch(Exception ex)
            {
            }
        }
        return;
    }
    /**
     *  From Header를 설정한다.
     */
    public void setFrom(String sName)
    {

        // B mode is used for every transfer encoding except quoted-printable.
        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                // encodeText returns pure ASCII unchanged and otherwise produces RFC 2047 encoded
                // words; fold(9, …) allows for the text already on the header line before the
                // value. The result is wrapped in double quotes, and an encoding failure leaves an
                // empty value.
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sFrom = "";
            }
        } else {
            // A null name leaves m_sFrom null.
            m_sFrom = sName;
        }
        return;
    }

    /**
     *  From Header를 설정한다.
     */
    public void setFrom_Base64(String sName)
    {

        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sFrom = "";
            }
        }
        return;
    }

    /**
     *  From Header를 설정한다.
     */
    public void setFrom(String sName, String sEmail)
    {


        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName != null)
        {
            try
            {
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
          	  m_sFrom = "";
            }
        }
        if (sEmail != null && sEmail.trim().length() > 0)
        {
        	m_sFrom += " <" + sEmail.trim() +">";
        }
        return;
    }

    /**
     *  From Header를 설정한다.
     */
    public void setFrom_Base64(String sName, String sEmail)
    {


        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName != null)
        {
            try
            {
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sFrom = "";
            }
        }
        // Unlike setFrom, sEmail must not be null because trim is called on it directly.
        if (sEmail.trim().length() > 0)
        {
        	m_sFrom += " <" + sEmail.trim() +">";
        }
        return;
    }

    /**
     *  To Header를 설정한다.
     */
    public void setTo(String sName)
    {


        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                m_sTo = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sTo = "";
            }
        }

        // With no address given, getRcptDomain returns "".
        m_sRcpt = "";
        return;
    }
    /**
     *  To Header를 설정한다.
     */
    public void setTo_Base64(String sName)
    {

        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                m_sTo = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sTo = "";
            }
        }

        m_sRcpt = "";
        return;
    }
    /**
     *  To Header를 설정한다.
     */
    public void setTo(String sName, String sEmail)
    {

        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                m_sTo = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
          	  m_sTo = "";
            }
        }
        // sEmail must not be null here.
        if (sEmail.trim().length() > 0)
        {
        	m_sTo += " <" + sEmail.trim() +">";
        }
        // The recipient is stored untrimmed, so getRcptDomain sees any surrounding whitespace.
        m_sRcpt = sEmail;
        return;
    }

    /**
     *  To Header를 설정한다.
     */
    public void setTo_Base64(String sName, String sEmail)
    {


        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        if (sName!=null)
        {
            try
            {
                m_sTo = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
          	  m_sTo = "";
            }
        }
        if (sEmail.trim().length() > 0)
        {
        	m_sTo += " <" + sEmail.trim() +">";
        }
        m_sRcpt = sEmail;
        return;
    }
    /**
     *  Subject Header를 설정한다.
     */
    public void setSubject(String sSubject)
    {

        if (!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";

        try
        {
            // On an encoding failure the subject header becomes empty, while the trimmed original
            // is still kept for getOriSubject.
            m_sSubject = MimeUtility.fold(9, MimeUtility.encodeText(sSubject.trim(), m_sCharset, Endec));
        }
        catch(Exception ex)
        {
            m_sSubject = "";
        }
        m_sOriSubject = sSubject.trim();
        return;
    }

    /**
     *  인코딩 전의 Subject를 반환한다.
     */
    public String getOriSubject()
    {
        return m_sOriSubject;
    }


    /**
     *  Subject Header를 설정한다.
     */
    public void setSubject_Base64(String sSubject)
    {
        // Encoding is delegated to EnDec; m_sOriSubject is not updated, so getOriSubject keeps any
        // earlier value.
        m_sSubject = EnDec.encodeSubject(sSubject.trim());

        return;
    }

    /**
     * Only sets the flag that makeHeader reads, so it must be called before makeHeader to add
     * billing headers.
     */
    public void setBill() throws Exception
    {
        isBill = true;

        return;
    }
    /**
     *  수신자 주소를 반환한다.
     */
    public String getRcpt()
    {
         return m_sRcpt;
    }
    /**
     *  Header와 본문을 문자열로 반환한다.
     */
    @Override
    public String toString()
    {
        // Each header line ends with CRLF, and one more CRLF separates the headers from the body.
        Enumeration list = ih.getAllHeaderLines();
        StringBuffer sbOut = new StringBuffer();
        String line = null;
        while(list.hasMoreElements())
        {
            line = (String)list.nextElement();
            sbOut.append(line); sbOut.append("\r\n");
        }
        sbOut.append("\r\n");
        // The body appears as makeBody left it; a null body is written as the text "null".
        sbOut.append(m_sMessageBody);
        return sbOut.toString();
    }
    /**
     *  확장 Header를 추가한다.
     */
    public void setExtension(String sKey, String sValue)
    {
        // Extension headers join the same list at call time, so their position relative to
        // makeHeader's headers depends on call order.
        ih.addHeader(sKey, sValue);
    }

    public String getEncodedBody()
    {
        return m_sMessageBody;
    }
    /**
     *  헤더 목록을 Enumeration 객체로 반환한다.
     */
    public Enumeration getHederLines()
    {
        return ih.getAllHeaderLines();
    }
    /**
     *  RcptDomain을 반환한다.
     */
    public String getRcptDomain()
    {
        String domain = null;
        int pos = -1;
        pos = m_sRcpt.indexOf("@");
        if (pos!=-1)
        {
            domain = m_sRcpt.substring(pos+1);
            domain = domain.toLowerCase();
        }
        else domain = "";
        return domain;
    }
    
    public String getSenderEmail() {
        // Read straight from the context given to the constructor; it returns null if the key is
        // absent.
        return (String) m_spContext.get("_SENDER_EMAIL");
    }
}

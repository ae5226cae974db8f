package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.InetUtil.EnDec;
import com.ralbefen.common.mail.MimeBodypart;
import com.ralbefen.common.mail.MimeMessage;
import com.ralbefen.common.mail.MimeMultipart;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.mail.internet.MimeUtility;

/**
 * e-mail을 만들기 위한 클래스이다.
 * 즉, 수신인, 제목 등의 헤더정보와 본문 데이터를 받아 전송하고자 하는 형태로 만들어 준다. 
 * public class MailBody2 {
 *       MimeMessage msg;  실제 만들어진 MimeMessage를 가지고 있다.
 *       MimeMultipart alter_part;  본문이 text/html인 경우 생성되는 alter part
 *       MimeMultipart mixed_part;  첨부파일 등을 포함하는 mixed part
 *       public String m_sFrom;      송신인
 *       public String m_sSubject;   제목
 *       public String m_sTo;          수신인
 *       public String m_sRcpt = null;  수신메일주소
 *       boolean isAlter = false;      본문이 text/html등의 형태일때 true
 *       boolean isMixed = false;    첨부파일 등이 포함될때 true
 *       private String m_sCharset = null; 캐릭터셋
 *       private String m_sType = null; 본문의 타입 (text, html)
 *       private String m_EncodingType = null; 본문의 encoding type
 *       private String m_sMessageBody = null; msg의 toString()값을 넣어둔다.
 *       private String m_sName; 수신자 이름
 *       ScrProperties m_spContext = null;
 *       boolean isBill = false;
 *       String Endec = "B"; 인코딩방식
 * 
 */ 
public class MailBody2 {
    MimeMessage msg;
    MimeMultipart alter_part;
    MimeMultipart mixed_part;   
    public String m_sFrom;
    public String m_sSubject;
    public String m_sOriSubject; // 인코딩 전 원본 제목
    public String m_sTo;
    public String m_sRcpt = null;
    boolean isAlter = false;
    boolean isMixed = false;
    private String m_sName; // 이름
    private String m_sCharset = null;
    private String m_sType = null;
    private String m_EncodingType = null;
    private String m_sMessageBody = null;
    ScrProperties m_spContext = null;
    boolean isBill = false;
    String Endec = "B";
    
    /**
     * 생성자
     * <br>본문 내용을 만들기위해 text/html 등의 alter형태의 MimeMultipart와 첨부파일용 MimeMultipart를 생성한다.
     */
    public MailBody2(ScrProperties spContext) {
        m_spContext = spContext;
        
        msg = new MimeMessage();
        alter_part = new MimeMultipart("multipart/alternative");
        mixed_part = new MimeMultipart("multipart/mixed");
        
        m_sCharset = Config.getMailCharset();
        m_EncodingType = "base64";
    }
    
    /**
     * 캐릭터셋을 설정한다.(UTF-8 euc-kr 등)
     * @param sCharset 캐릭터셋
     */
    public void setCharset(String sCharset) {
        m_sCharset = sCharset.toUpperCase();
    }
    
    /**
     * Content-Transfer-Encoding Type을 설정한다.
     * @param sType
     *             <li>7bit : 1Byte 단위로 Header 구성
     *             <li>8bit : 1Byte 단위지만 text 타입이 아닌 형태 (이미지 등)이 존재
     *             <li>binary : 1Byte 단위로 완전하게 Binary
     *             <li>quoted-printable : 중간에 1Byte의 = 문자 존재
     *             <li>base64 :64Byte 문자로 이루어짐
     */
    public void setEncodingType(String sType) {        
        // A null type throws here. Any value outside the five listed names, after trimming and
        // lowercasing, falls back to "8bit".
        sType = sType.trim().toLowerCase();
        
        if(sType.equals("7bit"))
            m_EncodingType = sType;
        else if(sType.equals("8bit"))
            m_EncodingType = sType;
        else if(sType.equals("binary"))
            m_EncodingType = sType;
        else if(sType.equals("quoted-printable"))
            m_EncodingType = sType;
        else if(sType.equals("base64"))
            m_EncodingType = sType;
        else
            m_EncodingType = "8bit";
    }
    
    /**
     * alter part(text/html)에 지정된 content를 alt part 안에 넣는다.
     * @param content_type
     * @param content
     */
    public void addAlterContent(String content_type, String content)
    {
        MimeBodypart part = new MimeBodypart();
        part.setContent(content_type, m_sCharset, "base64", content);
    
        alter_part.addPart(part);
        
        if(!isAlter) {
            // The alternative part is nested into mixed_part only on the first call, so the mixed
            // part holds it once, ahead of any attachments added later.
            mixed_part.addPart(alter_part);
            isAlter = true;
        }
        
        m_sType = content_type;
        // This replaces any earlier setEncodingType choice. Later setFrom, setTo and setSubject
        // calls therefore pick "B", and makeHeader writes base64.
        m_EncodingType = "base64";
    }   
    
    /**
     * alter part(text/html)에 지정된 content를 alt part 안에 넣는다.
     * <br>인자로 넘어온 ByteString을 문자열로 변환하여 넣는다.
     * @param content_type
     * @param content
     * @throws UnsupportedEncodingException
     */
    public void addAlterContent2(String content_type, String content) throws UnsupportedEncodingException
    {
        // getBytes() uses the JVM default charset, and the bytes are then decoded as m_sCharset.
        // The result depends on both charsets, not on m_sCharset alone.
        String s = new String(content.getBytes(), m_sCharset);

        addAlterContent(content_type, s);
    }   
    
    /**
     * alter part(text/html)에 지정된 content를 alt part 안에 넣는다.
     * <br>캐릭터셋을 명기해 주어야 한다.
     * @param content_type
     * @param content
     * @param sCharset 캐릭터셋
     */
    public void addAlterContent(String content_type, String content, String sCharset)
    {
        // This replaces the instance charset for every later part, attachment and header, and it
        // is stored as given, without the uppercasing setCharset applies.
        m_sCharset = sCharset;
        addAlterContent(content_type, content);
    }   
    
    /**
     * alter part(text/html)에 지정된 content를 alt part 안에 넣는다.
     * <br>인자로 넘어온 ByteString을 문자열로 변환하여 넣는다.
     * <br>캐릭터셋을 명기해 주어야 한다.
     * @param content_type
     * @param content
     * @param sCharset 캐릭터셋
     * @throws UnsupportedEncodingException
     */
    public void addAlterContent2(String content_type, String content, String sCharset) throws UnsupportedEncodingException
    {
        String s = new String(content.getBytes(), sCharset);
        addAlterContent(content_type, s, sCharset);
    }   

    /**
     * 첨부 파일을 추가한다.
     * @param filename
     * @param content 첨부파일 내용
     */
    public void addAttachment(String filename, byte[] content) {       
        // Only the exact lowercase "euc-kr" takes the charset-less overload. A value set through
        // setCharset is uppercased, so it goes to the charset-aware overload.
        if(m_sCharset.equals("euc-kr")) {
            mixed_part.addAttachment(filename, content);
        }
        else {
            mixed_part.addAttachment(m_sCharset, filename, content);
        }
        
        isMixed = true;
    }   
    
    /**
     * 첨부 파일을 추가한다.
     * @param filename
     * @param content 첨부파일 내용
     * @param contentType 파일의 타입
     */
    public void addAttachment(String filename, byte[] content, String contentType) {
        mixed_part.addAttachment(filename, content, contentType);
        
        isMixed = true;
    }   

    /**
     * alter part를 사용하지 않고 mail content를 지정한다.
     * @param content_type
     * @param content 매일 내용
     */
    public void setContent(String content_type, String content)
    {
        MimeBodypart part = new MimeBodypart();     
        part.setContent(content_type, m_sCharset, "base64", content);

        msg.setContent(part);
        
        m_sType = content_type;
        m_EncodingType = "base64";
    }   
    
    /**
     * alter part를 사용하지 않고 mail content를 지정한다.
     * <br>인자로 넘어온 ByteString 형태의 content를 문자열 형태로 변환한다.
     * @param content_type
     * @param content 매일 내용
     * @throws UnsupportedEncodingException
     */
    public void setContent2(String content_type, String content) throws UnsupportedEncodingException
    {
        String s = new String(content.getBytes(), m_sCharset);
        setContent(content_type, s);
    }
    
    /**
     * mime header를 주입한다. from,to,subject, date,주요 header 
     * <br>x-ralbefen-result_seq
     * <br>x-ralbefen-user_id
     * <br>x-ralbefen-campaign_no
     */
    public void makeHeader() {
        
        //systag header
        String sTag = "X-Verify"; 
        
        msg.addHeader(sTag, Sprintf.format(m_spContext.getUniqueIndex(), 10, '0'));

        // add message id
        try
        {
            // If no Message-ID can be produced, the message is sent without one and the header
            // build continues.
            msg.addHeader("Message-ID",Util.getMessageId());
        }
        catch(java.lang.Exception e)
        {
            // Message-ID 추가 실패는 무시한다.
        }

        // add sender address
        msg.addHeader("From", m_sFrom);

        // add reciever recipient
        msg.addHeader("To", m_sTo);

        // add sending subject
        msg.addHeader("Subject", m_sSubject);

        // add current time header
        msg.addHeader("Date", DateUtil.getNowMimeDateTime());

        // add version
        msg.addHeader("MIME-Version", "1.0");
        
        msg.addHeader("Precedence", "bulk");
        
        String sKeyword = "";
        
        if(isBill)
        {
            String email = (String)m_spContext.get("_CUSTOMER_EMAIL");
            // The domain below is uppercase. The getBillDomains lookup therefore only matches keys
            // stored in uppercase. Without "@", idx is -1 and the whole address is used as the
            // domain. A null _CUSTOMER_EMAIL throws out of makeHeader, since this block is outside
            // any try.
            email = email.toUpperCase();
            
            int idx = email.indexOf("@");
            
            String domain = email.substring(idx + 1);
            
            if(domain.equalsIgnoreCase("yahoo.co.kr")
                    || domain.equalsIgnoreCase("kr.yahoo-inc.com"))
            {
                if(Config.getBillYahoo().length() != 0)
                {
                    // The configured value must contain ":", otherwise substring(0, -1) throws.
                    // After both lines, sKeyword holds the text after the first colon.
                    sKeyword = Config.getBillYahoo().substring(0, Config.getBillYahoo().indexOf(":")).trim();
                    sKeyword = Config.getBillYahoo().substring(Config.getBillYahoo().indexOf(":") +1).trim();
                    
                    msg.addHeader(Config.getBillYahooMimeKey(), Config.getBillYahooMimeVal());
                }
            }
            else
            {                               
                sKeyword = (String)Config.getBillDomains().get(domain);
                
                if(sKeyword != null && sKeyword.length() != 0)
                {
                    // The value must have at least two ":"-separated tokens. Otherwise nextToken
                    // throws and the exception leaves makeHeader.
                    StringTokenizer st = new StringTokenizer(sKeyword, ":");
                    
                    String sMime = st.nextToken(); // MIME key
                    String sValue = st.nextToken(); // MIME value
                    msg.addHeader(sMime, sValue);

                }
            }// if(domain.equalsIgnoreCase("yahoo.co.kr") .........
            
        }// if(isBill)
        
        // Any exception here, such as a missing _LIST_SEQ or _RECORD_SEQ reaching trim(), skips
        // the rest of the X-RALBEFEN headers. Headers already added stay on the message.
        try
        {
            if(m_spContext.get("_CUSTOMER_ID") != null)
            {//if(_CUSTOMER_ID != null)
                BASE64Encoder enc = new BASE64Encoder();
                String userId;

                msg.addHeader("X-RALBEFEN-CAMPAIGN_NO", (String)m_spContext.get("_CAMPAIGN_NO"));
                msg.addHeader("X-RALBEFEN-RESULT_SEQ", (String)m_spContext.get("_RESULT_SEQ"));
                
                // Only the exact string "aria" selects this branch. Any other value uses the
                // base64 form.
                if(Config.getEncryptedAlgorithm().equals("aria")) {
                    userId = "mnwisesa" + Aria.wiseuEncrypt((String)m_spContext.get("_CUSTOMER_ID")).trim();

                    msg.addHeader("X-RALBEFEN-USER_ID", userId);
                    msg.addHeader("X-RALBEFEN-LIST_SEQ", ((String)m_spContext.get("_LIST_SEQ")).trim());
                    msg.addHeader("X-RALBEFEN-RECORD_SEQ", ((String)m_spContext.get("_RECORD_SEQ")).trim());
                    
                }else {
                    // trim() drops whitespace the encoder leaves around its output, so the header
                    // value stays on one line.
                    userId = "ralbefen64"
                        + enc.encodeBuffer(((String)m_spContext.get("_CUSTOMER_ID")).getBytes()).trim();

                    msg.addHeader("X-RALBEFEN-USER_ID", userId);
                    msg.addHeader("X-RALBEFEN-LIST_SEQ", ((String)m_spContext.get("_LIST_SEQ")).trim());
                    msg.addHeader("X-RALBEFEN-RECORD_SEQ", ((String)m_spContext.get("_RECORD_SEQ")).trim());
                }

                // ASP, ASE 여부 구분
                msg.addHeader("X-RALBEFEN-CLIENT_TYPE", (String)m_spContext.get("_CLIENT"));
            }
        }
        catch(Exception ex) {
            // not use header
        }

        // add content-type
        if(isMixed) msg.addHeader("Content-Type", mixed_part.getContent_Type());
        else if(isAlter) msg.addHeader("Content-Type", alter_part.getContent_Type());
        else {
            msg.addHeader("Content-Type", m_sType + "; " + "charset="+m_sCharset);

            // content-transfer-encoding 7bit 지원
            if(m_EncodingType.equals("base64")) {
                msg.addHeader("Content-Transfer-Encoding", "base64");        
            } else if(m_EncodingType.equals("7bit")) {
                msg.addHeader("Content-Transfer-Encoding", "7bit");
            } else if(m_EncodingType.equals("binary")) {
                msg.addHeader("Content-Transfer-Encoding", "binary");
            } else if(m_EncodingType.equals("quoted-printable")) {
                msg.addHeader("Content-Transfer-Encoding", "quoted-printable");
            } else{
                msg.addHeader("Content-Transfer-Encoding", "8bit");
            }           
        }
    }   
    
    /**
     * mixed_part 또는 alter_part에 생성된 본문 내용을 msg에 넣는다
     */
    public void makeBody()
    {
        if(isMixed) msg.setContent(mixed_part);
        else if(isAlter) msg.setContent(alter_part);
        
        // The body text is taken as a snapshot. toString and getEncodedBody return it, so makeBody
        // must run after all content is set, and it must run again after any later change.
        m_sMessageBody = msg.toString();
    }   
    
    public void setBill() throws Exception
    {
        isBill = true;
    }
    
    /**
     * mime header//기본적으로 Header를 실어 보낸다.
     * @return
     */
    public String getHeader()
    {
        StringBuffer sbHeader = new StringBuffer();
        
        try
        {   
            // This header is built apart from msg. Each call gets a fresh Message-ID, the transfer
            // encoding is always 8bit whatever m_EncodingType says, and an exception returns
            // whatever was appended so far.
            sbHeader.append("Message-ID: ");
            sbHeader.append(Util.getMessageId());
            sbHeader.append("\r\n");
            sbHeader.append("From: ");
            sbHeader.append(m_sFrom);
            sbHeader.append("\r\n");
            sbHeader.append("To: ");
            sbHeader.append(m_sTo);
            sbHeader.append("\r\n");
            sbHeader.append("Subject: ");
            sbHeader.append(m_sSubject);
            sbHeader.append("\r\n");
            sbHeader.append("Date: ");
            sbHeader.append(DateUtil.getNowMimeDateTime());
            sbHeader.append("\r\n");
            sbHeader.append("MIME-Version: 1.0");
            sbHeader.append("\r\n");
            sbHeader.append("Content-Type: ");
            sbHeader.append(m_sType);
            sbHeader.append("; charset=");
            sbHeader.append(m_sCharset);
            sbHeader.append("\r\n");
            sbHeader.append("Content-Transfer-Encoding: 8bit");
            sbHeader.append("\r\n");
            sbHeader.append("Precedence: bulk");
            sbHeader.append("\r\n\r\n");
        }
        catch(Exception e)
        {}
        return sbHeader.toString();
    }   
    
    /**
     * From를 설정한다. this method must invoked not only setcharset().<br>
     * sName에 한글이 포함되어 있는 경우 MS 메일칼에서 문제가 발생한다. 
     * 그래서 euc-kr로 charset을 직접 지정해 준다. 
     * euc-kr을 8859_1charset으로 읽어서 sName을 euc-kr로 다시 만든다.
     * 따라서 sName에는 한글뿐만 아니라 모든 문자열이 들어갈 수 있다.(하지만 지금은 한글만!!)
     * @param sName 이름
     */
    public void setFrom(String sName)
    {
        // "Q" encoding is used only when the body encoding is quoted-printable. Otherwise encoded
        // words use "B".
        if(!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";
        
        if (sName == null) {
            // A null name leaves From null. An encoding failure gives an empty quoted name instead
            // of the raw text.
            m_sFrom = sName;
        } else {
            try {
                // fold treats the first 9 columns as already used, which is the width of "Subject:
                // ".
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec)) + "\"";
            } catch (Exception ex) {
                m_sFrom = "";
            }
        }
    }
    
    /**
     * From를 설정한다.
     * <br>파라미터로 넘어온 ByteString 형태의 값을 문자열 형태로 바꾸고 캐릭터 셋을 지정한다.
     * @param sName
     * @throws UnsupportedEncodingException
     */
    public void setFrom2(String sName) throws UnsupportedEncodingException
    {
        String s = new String(sName.getBytes(), m_sCharset);        
        setFrom(s);
    }
    
    /**
     * From Email로 이름을 지정한다.
     * @param sName
     */
    public void setFromShin(String sName)
    {
        m_sFrom = sName.trim();
    }
    
    /**
     * 이메일을 직접지정한다.
     * @param sName (이름)
     * @param sEmail (이메일)
     */
    public void setFrom(String sName, String sEmail)
    {
        if(!this.m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";
        
        // With a null name the previous m_sFrom is kept and the address is appended to it. If no
        // From was set before, the result is "null <addr>".
        if(sName != null)
            try
            {
                m_sFrom = "\"" + MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), this.m_sCharset, Endec)) + "\"";
            }
            catch(Exception ex)
            {
                m_sFrom = "";
            }
        
        if(sEmail != null && sEmail.trim().length() > 0)
            m_sFrom = m_sFrom + " <" + sEmail.trim() + ">";
    }
    
    /**
     * 이메일을 직접지정한다.
     * <br>파라미터로 넘어온 두개의 ByteString 형태의 인자들을 캐릭터셋에 따라 문자열로 변환하여 지정한다.
     * @param sName
     * @param sEmail
     * @throws UnsupportedEncodingException
     */
    public void setFrom2(String sName, String sEmail) throws UnsupportedEncodingException
    {
        String s1 = new String(sName.getBytes(), m_sCharset);
        String s2 = new String(sEmail.getBytes(), m_sCharset);
        
        setFrom(s1, s2);
    }
    
    /**
     * To를 설정한다.
     * <br>sName에 한글이 포함되어 있는 경우 MS 메일칼에서 문제가 발생한다. 그래서 euc-kr로
     * <br>charset을 직접 지정해 준다. euc-kr을 8859_1charset으로 읽어서 sName을 euc-kr로
     * <br>다시 만든다. 따라서 sName에는 한글뿐만 아니라 모든 문자열이 들어갈 수 있다.(하지만
     * <br>지금은 한글만!!)
     * @param sName (이름)
     */
    public void setTo(String sName)
    {    
        // This form clears the recipient address, so getRcptDomain then returns "". A null name
        // throws.
        m_sTo = "\"" + EnDec.encodeSubject(sName.trim(), m_sCharset) + "\"";
        m_sRcpt ="";
        m_sName = sName;
    }

    /**
     * To를 설정한다.
     * <br>파라미터로 넘어오는 ByteString 형태의 이름을 문자열 형태로 바꾸고, 캐릭터셋을 지정해준다.
     * @param sName
     * @throws UnsupportedEncodingException
     */
    public void setTo2(String sName) throws UnsupportedEncodingException
    {
        String s = new String(sName.getBytes(), m_sCharset);
        m_sRcpt ="";
        setTo(s);
    }
    
    /**
     * To를 설정한다.
     * @param sName (이름)
     * @param sEmail (이멜)
     */
    public void setTo(String sName, String sEmail)
    {
        if(!m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";
        
        if(sName != null)
            try
            {
                // With a null name the previous m_sTo is kept. An encoding failure leaves only the
                // address part.
                m_sTo = (new StringBuilder("\"")).append(MimeUtility.fold(9, MimeUtility.encodeText(sName.trim(), m_sCharset, Endec))).append("\"").toString();
            }
            catch(Exception ex)
            {
                m_sTo = "";
            }
        // sEmail must not be null here, unlike in setFrom.
        if(sEmail.trim().length() > 0)
        {
            m_sTo = m_sTo + " <" + sEmail.trim() + ">";
        }
        
        // The untrimmed address is stored. getRcptDomain reads it and lowercases the domain.
        m_sRcpt = sEmail;
        m_sName = sName;
    }

    /**
     * To를 설정한다.
     * <br>인자로 넘어온 ByteString 형태의 이름과 이메일을 문자열로 변환하고, 캐릭터셋을 지정해 준다.
     * @param sName
     * @param sEmail
     * @throws UnsupportedEncodingException
     */
    public void setTo2(String sName, String sEmail) throws UnsupportedEncodingException
    {
        String s1 = new String(sName.getBytes(), m_sCharset);
        String s2 = new String(sEmail.getBytes(), m_sCharset);
        
        // This value is replaced inside setTo by the converted address s2.
        m_sRcpt = sEmail;
        
        setTo(s1, s2);
    }
    
    /**
     * Subject를 설정한다. 단, sSubject는 charset문자열이 포함되어서는 안된다.<br>
     * sName에 한글이 포함되어 있는 경우 MS 메일칼에서 문제가 발생한다. 그래서 euc-kr로<br>
     * charset을 직접 지정해 준다. euc-kr을 8859_1로 읽어서 sName을 euc-kr로
     * <br>다시 만든다. 따라서 sName에는 한글뿐만 아니라 모든 문자열이 들어갈 수 있다.(하지만
     * <br>지금은 한글만!!)
     * @param str 
     */
    public void setSubject(String str)
    {
        if(!this.m_EncodingType.equals("quoted-printable"))
            Endec = "B";
        else
            Endec = "Q";
        
        try
        {
            // A null subject is caught here and gives "", but line 613 then throws.
            m_sSubject = MimeUtility.fold(9, MimeUtility.encodeText(str.trim(), m_sCharset, Endec));
        }
        catch(Exception ex)
        {
            m_sSubject = "";
        }
        
        m_sOriSubject = str.trim();
    }
    
    /**
     * @return 원본 Subject를 리턴한다.
     */
    public String getOriSubject()
    {
        return m_sOriSubject;
    }

    /**
     * Subject를 설정한다.
     * <br>파라미터로 넘어온 ByteString 형태의 값을 문자열로 바꾸고, 캐릭터셋을 지정해 준다.
     * @param str
     * @throws UnsupportedEncodingException
     */
    public void setSubject2(String str) throws UnsupportedEncodingException
    {
        String s = new String(str.getBytes(), m_sCharset);
        setSubject(s);
    }
    
    public String getRcpt()
    {
        return m_sRcpt;
    }
    
    @Override
    public String toString()
    {
        // Headers are read live from msg, while the body comes from the makeBody snapshot. Before
        // makeBody the output ends with "null".
        Enumeration<String> list = msg.getAllHeaderLines();
        StringBuffer sbOut = new StringBuffer();
        String line = null;

        while(list.hasMoreElements())
        {
            line = (String) list.nextElement();
            sbOut.append(line);
            sbOut.append("\r\n");
        }        
        sbOut.append("\r\n");
        sbOut.append(m_sMessageBody);
         
        return sbOut.toString();
    }
    
    public void setExtension(String sKey, String sValue)
    {
        msg.addHeader(sKey, sValue);
    }

    public MimeMessage getMimeMessage()
    {
        return msg;
    }
    
    public String getEncodedBody()
    {
        return m_sMessageBody;
    }
    
    public Enumeration getHederLines()
    {
        return msg.getAllHeaderLines();
    }
    
    public String getRcptDomain()
    {
        String domain = null;
        int pos = -1;

        // Throws if no setTo call has set m_sRcpt. An address without "@" gives "".
        pos = m_sRcpt.indexOf("@");

        if(pos != -1)
        {
            domain = m_sRcpt.substring(pos + 1);
            domain = domain.toLowerCase();
        }
        else
        {
            domain = "";
        }
        
        return domain;
    }
    
    public String getSenderEmail()
    {
        return (String)m_spContext.get("_SENDER_EMAIL");
    }
    
    public String getName()
    {
        return m_sName;
    }
}

package com.ralbefen.mts.util.dto;

import com.ralbefen.mts.Config;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class MimeInfoDTO {
    /** 핸들러에서의 고유 번호 */
    private int m_iHandlerIndex;

    /** 핸들러별 Mime file Index Number */
    private int m_iFileIndex;

    /** message id */
    private String m_strMsgId;

    /** list seq */
    private String m_strListSeq;

    /** Record seq */
    private String m_strRecordSeq;

    /** Send Date */
    private String m_strSendDate;

    /** Send Time */
    private String m_strSendTime;

    /** User Email */
    private String m_strUserEmail;

    /** User ID */
    private String m_strUserId;

    /** User Name */
    private String m_strUserName;

    /** 전체 mime info file에서 시작 위치 */
    private long m_lStartOffset = 0;

    /** 전체 mime info file에서 끝나는 위치 */
    private long m_lEndOffset = 0;

    public int getHandlerIndex() {
        return m_iHandlerIndex;
    }

    public void setHandlerIndex(int handlerIndex) {
        this.m_iHandlerIndex = handlerIndex;
    }

    public int getFileIndex() {
        return m_iFileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.m_iFileIndex = fileIndex;
    }

    public String getMsgId() {
        return m_strMsgId;
    }

    public void setMsgId(String msgId) {
        this.m_strMsgId = msgId;
    }


    public String getListSeq() {
        return m_strListSeq;
    }

    public void setListSeq(String listSeq) {
        this.m_strListSeq = listSeq;
    }

    public String getRecordSeq() {
        return m_strRecordSeq;
    }

    public void setRecordSeq(String _strRecordSeq) {
        this.m_strRecordSeq = _strRecordSeq;
    }

    public String getSendDate() {
        return m_strSendDate;
    }

    public void setSendDate(String sendDate) {
        this.m_strSendDate = sendDate;
    }

    public String getSendTime() {
        return m_strSendTime;
    }

    public void setSendTime(String sendTime) {
        m_strSendTime = sendTime;
    }


    public String getUserEmail() {
        return m_strUserEmail;
    }


    public void setUserEmail(String userEmail) {
        this.m_strUserEmail = userEmail;
    }


    public String getUserId() {
        return m_strUserId;
    }


    public void setUserId(String userId) {
        this.m_strUserId = userId;
    }


    public String getUserName() {
        return m_strUserName;
    }


    public void setUserName(String userName) {
        this.m_strUserName = userName;
    }


    public long getStartOffset() {
        return m_lStartOffset;
    }


    public void setStartOffset(long startOffset) {
        this.m_lStartOffset = startOffset;
    }


    public long getEndOffset() {
        return m_lEndOffset;
    }


    public void setEndOffset(long endOffset) {
        this.m_lEndOffset = endOffset;
    }


    @Override
    public String toString() {
        StringBuffer sbTmp = new StringBuffer();
        // Writes one tab-separated line ended by CRLF, in the order getParseDto reads it. The
        // record seq column appears only when Config.UseRecordSeq(), so a line has 11 columns
        // without it and 12 with it. User id and name are URL-encoded unless
        // Config.useSqlloader().
        sbTmp.append(this.m_strMsgId).append("\t").append(this.m_strListSeq).append("\t")
                .append(Config.UseRecordSeq() ? this.m_strRecordSeq : "").append(Config.UseRecordSeq() ? "\t" : "")
                .append(this.m_strSendDate).append("\t").append(this.m_strSendTime).append("\t")
                .append(this.m_strUserEmail).append("\t")
                .append(Config.useSqlloader() ? this.m_strUserId : URLEncoder.encode(this.m_strUserId)).append("\t")
                .append(Config.useSqlloader() ? this.m_strUserName : URLEncoder.encode(this.m_strUserName)).append("\t")
                .append(m_iHandlerIndex).append("\t").append(m_iFileIndex).append("\t").append(m_lStartOffset)
                .append("\t").append(m_lEndOffset).append("\r\n");

        return sbTmp.toString();
    }// end-of-toString


    public static MimeInfoDTO getParseDto(String str) {
        // A null or blank line throws NullPointerException rather than returning an empty object.
        if (str == null || str.trim().length() == 0)
            throw new NullPointerException("getParseDto method arg str :" + str);

        // Empty fields are kept, and too few columns throw ArrayIndexOutOfBoundsException. The line
        // must come without its trailing CRLF, or the end offset fails to parse.
        String[] st = str.split("\t", -1);
        int i = 0;
        MimeInfoDTO dto = new MimeInfoDTO();
        dto.m_strMsgId = st[i++];
        dto.m_strListSeq = st[i++];

        // Both Config flags must have the same values as when the line was written, or the columns
        // are read into the wrong fields.
        if (Config.UseRecordSeq()) {
            dto.m_strRecordSeq = st[i++];
        }

        dto.m_strSendDate = st[i++];
        dto.m_strSendTime = st[i++];
        dto.m_strUserEmail = st[i++];
        dto.m_strUserId = st[i++];
        dto.m_strUserName = st[i++];
        if (!Config.useSqlloader()) {
            dto.m_strUserId = URLDecoder.decode(dto.m_strUserId);
            dto.m_strUserName = URLDecoder.decode(dto.m_strUserName);
        }
        dto.m_iHandlerIndex = Integer.parseInt(st[i++]);
        dto.m_iFileIndex = Integer.parseInt(st[i++]);
        dto.m_lStartOffset = Long.parseLong(st[i++]);
        dto.m_lEndOffset = Long.parseLong(st[i++]);

        return dto;
    }// end-of-getParseDto


}// end-of-MimeInfoDTO

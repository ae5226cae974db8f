/*
 * Appends MIME bodies to size-limited spool files, and for each body appends a text record of its
 * location and recipient to a companion .mimeinfo file. The constructor resolves the channel
 * directory and opens both files at their ends, so a new logger appends to earlier output rather
 * than overwriting it. Each println overload checks the size limit and rolls to the next numbered
 * .mime file when needed. It then writes the body plus CRLF and appends a MimeInfoDTO record with
 * the file index and byte range. The overloads differ only in which item fields fill the record,
 * and close releases both files.
 */
package com.ralbefen.mts.util;

import com.ralbefen.ASE.agent.messageagent.MessageBaseItem;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.FaxItem;
import com.ralbefen.mts.mail.util.DomainGroupItem;
import com.ralbefen.mts.util.dto.MimeInfoDTO;
import com.ralbefen.sw.tms.tm.Const;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * MTA,FTA MIME 전처리 Class
 */
public class MimeLogger {
	private int m_iNo;
	private String m_sTid;
	private int m_iHandlerIndex;
	private String m_sClient;
	private String m_sSaveMimeDir;
	private RandomAccessFile out;
	private RandomAccessFile infoOut;
	private int m_iFileIndex = 0;
	private String m_sChannel;
	private String m_sChanneDirlName;
	private String m_sCurrentDate;

    private File f1;
    private File f2;
    private File f3;
    private File f4;

	/**
	 * For an EM client while saving is switched off, this only prints a stack trace, and
	 * construction then carries on as for any other client.
	 */
	public MimeLogger(String _channel, String sClient, String sTid, int iHandlerIndex) throws Exception {
		if(sClient.toUpperCase().startsWith(Const._EM) && !Config.isEmarketingMimeSave()){
			try{
				throw new Exception("* EmarketingMimeSave is off");
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		m_sChannel = _channel;
		m_sChanneDirlName = Const.Channel.getChannelName(m_sChannel);
		m_sClient = sClient;
		m_sTid = sTid;
		// The first 15 characters of the tid must parse as an int, otherwise a
		// NumberFormatException ends construction; m_iNo feeds the directory lookup in checkDir.
		m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
		m_iHandlerIndex = iHandlerIndex;
		init();
	}
	
	/**
	 * Must run after the channel, client and tid fields are set, since checkDir builds the
	 * directory from them. Files are named <tid>_<handler>_<fileIndex>.mime and
	 * <tid>_<handler>.mimeinfo, e.g. handler 2 and index 0 give <tid>_2_0.mime.
	 */
	public void init() throws Exception {
		m_sCurrentDate = DateUtil.dateToString("yyyyMMdd", new Date());
		checkDir();
		out = new RandomAccessFile(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + "_" + m_iFileIndex + ".mime", "rw");
		infoOut = new RandomAccessFile(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + ".mimeinfo", "rw");
		File ftmpout = new File(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + "_" + m_iFileIndex + ".mime");
		File ftmpinfoout = new File(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + ".mimeinfo");

		// Opening in rw mode creates a missing file, so the seek moves to the current length: 0
		// for a new file, the end of earlier output otherwise.
		if(ftmpout.exists()) out.seek(ftmpout.length());
		if(ftmpinfoout.exists()) infoOut.seek(ftmpinfoout.length());
		
        ftmpout = null;
        ftmpinfoout = null;

	}
	
	/**
	 * Kept between calls; a channel letter not listed below leaves the previous value, initially
	 * 0.
	 */
	int iChannel = 0;
	private void checkDir() {
	
    	// Maps the channel letter to the number SpoolFileUtil expects; note that F maps to 3 and T
    	// maps to 2.
    	if("M".equals(m_sChannel) ) iChannel = 0;
    	else if("S".equals(m_sChannel) ) iChannel = 1;
    	else if("F".equals(m_sChannel) ) iChannel = 3;
    	else if("T".equals(m_sChannel) ) iChannel = 2;
    	else if("P".equals(m_sChannel) ) iChannel = 6;

	    m_sSaveMimeDir = SpoolFileUtil.getMimeMoveDir(iChannel, m_sClient, m_iNo);
		new File(m_sSaveMimeDir).mkdirs();
	}

	public String getSaveMimeDir() {
		return 	m_sSaveMimeDir;
	}
    public String getTid() { return m_sTid; }
    public int getHandlerIndex() { return m_iHandlerIndex; }
    public int getFileIndex() { return m_iFileIndex; }

	public void checkFilePointer() throws Exception {
		if(out == null) out = new RandomAccessFile(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + "_" + m_iFileIndex + ".mime", "rw");
	}

	/**
	 * True when the body would push the file past the configured limit, e.g. limit 1000, pointer
	 * 900 and a 150-byte body give 1050 > 1000. A body larger than the limit still rolls even from
	 * an empty file, and it then goes whole into the next file.
	 */
	public boolean isOverSizeLimit(byte[] bMime) throws Exception {
		checkFilePointer();
		if(bMime.length + out.getFilePointer() > Config.getLimitMimeSize()) {
			return true;
		}
		return false;
	}

	/**
	 * Closes the current .mime file and opens the next index, seeking to its end in case it
	 * already holds data; the .mimeinfo file is shared by all indexes and stays open.
	 */
	public synchronized void changeFilePointer() throws Exception {
		m_iFileIndex++;
		IOUtil.closeQuietly(out);
		out = new RandomAccessFile(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + "_" + m_iFileIndex + ".mime", "rw");
		File ftmp = new File(m_sSaveMimeDir + "/" + m_sTid + "_" + m_iHandlerIndex + "_" + m_iFileIndex + ".mime");
		if(ftmp.exists()) out.seek(ftmp.length());
		ftmp = null;
	}

	/**
	 * Records the DomainGroupItem's email, whereas the other overloads fill the same field from a
	 * phone number.
	 */
	public synchronized void println(DomainGroupItem item, byte[] bMime){
		Date dt = new Date();

		String sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		String sSendTime = DateUtil.dateToString("HHmmss", dt);

		MimeInfoDTO dto = null;
		try {
			// The roll must happen before the file index and start offset are read, so that the
			// record names the file that actually receives the body.
			if(isOverSizeLimit(bMime))
				changeFilePointer();
			dto = new MimeInfoDTO();
			dto.setFileIndex(m_iFileIndex);
			dto.setHandlerIndex(m_iHandlerIndex);
			dto.setListSeq(item.getSeq());
			if(Config.UseRecordSeq())
				dto.setRecordSeq(item.getRecordSeq());
			dto.setSendDate(sSendDate);
			dto.setSendTime(sSendTime);
			dto.setUserEmail(item.getUserEmail());
			dto.setUserId(item.getUserId());
			dto.setUserName(item.getUserName());
			dto.setStartOffset(this.out.getFilePointer());
			this.out.write(bMime);
			this.out.write("\r\n".getBytes());
			// For example, a 50-byte body starting at 100 plus CRLF leaves the pointer at 152, so
			// the recorded inclusive end is 151.
			dto.setEndOffset(this.out.getFilePointer() - 1); //맨 마지막이 /n 이기 때문에
			this.infoOut.write(dto.toString().getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Description : Mime을 파일에 작성한다.
	 * @param item
	 * @param mime
	 */
	public void println (MessageBaseItem item, String mime) {
		// Encodes with the platform default charset before delegating to the byte overload.
		println(item, mime.getBytes());
	}
	
	/**
	 * Description : Mime을 파일에 작성한다.
	 * @param item
	 * @param bMime
	 */
	public synchronized void println (MessageBaseItem item, byte[] bMime) {
		Date dt = new Date();

		String sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		String sSendTime = DateUtil.dateToString("HHmmss", dt);

		MimeInfoDTO dto = null;
		try {
			if(isOverSizeLimit(bMime))
				changeFilePointer();
			dto = new MimeInfoDTO();
			dto.setFileIndex(m_iFileIndex);
			dto.setHandlerIndex(m_iHandlerIndex);
			dto.setListSeq(item.getListSeq());
			if(Config.UseRecordSeq())
				dto.setRecordSeq(item.getRecordSeq());
			dto.setSendDate(sSendDate);
			dto.setSendTime(sSendTime);
			// The phone number is stored in the user-email field of the record.
			dto.setUserEmail(item.getPhoneNo());
			dto.setUserId(item.getUserId());
			dto.setUserName(item.getUserName());
			dto.setStartOffset(this.out.getFilePointer());
			this.out.write(bMime);
			this.out.write("\r\n".getBytes());
			dto.setEndOffset(this.out.getFilePointer() - 1); //맨 마지막이 /n 이기 때문에
			this.infoOut.write(dto.toString().getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Description : Mime을 파일에 작성한다.
	 * @param item
	 * @param mime
	 */
	public void println (FaxItem item, String mime) {
		println(item, mime.getBytes());
	}
	
	/**
	 * Description : Mime을 파일에 작성한다.
	 * @param item
	 * @param bMime
	 */
	public synchronized void println (FaxItem item, byte[] bMime) {
		Date dt = new Date();

		String sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		String sSendTime = DateUtil.dateToString("HHmmss", dt);

		MimeInfoDTO dto = null;
		try {
			if(isOverSizeLimit(bMime))
				changeFilePointer();
			dto = new MimeInfoDTO();
			dto.setFileIndex(m_iFileIndex);
			dto.setHandlerIndex(m_iHandlerIndex);
			dto.setListSeq(item.getListSeq());
			if(Config.UseRecordSeq())
				dto.setRecordSeq(item.getRecordSeq());
			dto.setSendDate(sSendDate);
			dto.setSendTime(sSendTime);
			dto.setUserEmail(item.getPhoneNo());
			dto.setUserId(item.getUserId());
			dto.setUserName(item.getUserName());
			dto.setStartOffset(this.out.getFilePointer());
			this.out.write(bMime);
			this.out.write("\r\n".getBytes());
			dto.setEndOffset(this.out.getFilePointer() - 1); //맨 마지막이 /n 이기 때문에
			this.infoOut.write(dto.toString().getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes the info file first, then the current body file; the logger is not reopened
	 * afterwards.
	 */
	public void close() {
			IOUtil.closeQuietly(infoOut);
			IOUtil.closeQuietly(out);
			this.f1 = null;
		    this.f2 = null;
		    this.f3 = null;
		    this.f4 = null;
	}
	
	/**
	 * null 조용히 닫기
	 * @param mimeLogger
	 */
	public static void closeQuietly(MimeLogger mimeLogger) {
		// Does nothing for null, so callers can close a logger that was never created.
		if( mimeLogger != null ) {
			mimeLogger.close();
		}
	}
}

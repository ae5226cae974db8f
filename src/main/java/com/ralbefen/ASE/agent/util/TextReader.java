/*
 * Reads a delimited text list file one record per call, splitting each line into positional fields
 * and keeping a prefixed encoded copy of every field beside the raw value. open reads an optional
 * header row. Its upper-cased names let the getters resolve a field by name to a 1-based column.
 * open then places the record reader either after the header or at a byte offset saved in
 * MonitorInfo. Each next() first honours stop and suspend states in MonitorInfo, then publishes
 * sequence, customer id and optional email into the shared ScrProperties context, and finally
 * stores the offset past the record back into MonitorInfo for resuming. In preview mode no file is
 * opened; the header and one record come from the context keys _HEADER and _TARGET.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.ResourceFree;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.SpoolFileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextReader implements ResourceFree
{
	private static final Logger logger = LoggerFactory.getLogger(TextReader.class);
	
	/**
	 * Character length of the platform line separator, added to each line's byte length to track
	 * file offsets; one where it is "\n", two where it is "\r\n".
	 */
	private static final int LS_LENGTH=System.getProperty("line.separator").length();	

	private long STARTOFFSET=0;
	private boolean				m_bTrace				= false;
	private BufferedReader		m_br;
	/**
	 * Second reader on the same file, used only by getHeader to read and measure the first line;
	 * open closes it once the header is handled.
	 */
	private BufferedReader		m_brHeaderOnly;
	/**
	 * Stream beneath m_br; its channel m_fc is moved to seek to a saved offset, after which a
	 * fresh reader must be built because a BufferedReader keeps read-ahead text.
	 */
	private FileInputStream		m_fis;
	private FileChannel			m_fc;
	private String				m_sCurrentLine;
	private String				m_sFD;
	private int					m_iLineCounter			= 0;
	private int					m_iRecCounter			= 0;
	/**
	 * Stays -1 until a header line is parsed; every lookup by name loops up to this count, so
	 * without a header each name lookup throws "Can't find field".
	 */
	private int					m_iFieldCount			= -1;
	private int					m_iMaxLines				= 0;
	private ScrProperties		m_spContext;
	private boolean				bHeader					= false;
	private boolean				m_bIsContinue				= true;
	private MonitorInfo			m_MonitorInfo;

	/**
	 * Upper-cased header names in column order, aligned with m_asField so the name at i maps to
	 * column i + 1.
	 */
	private String[]			m_asFieldName;
	private String[]			m_asField;
	/**
	 * Same length as m_asField; each entry is the matching field, prefixed, after Aria encryption
	 * or Base64.
	 */
	private String[]			m_asEncField;
	
	/**
	 * m_sListSeq and m_sSendCode are overwritten by ST from the first two columns of every file
	 * record line and keep these defaults until one is read.
	 */
	private String				m_sListSeq				= "1";
	private String				m_sSendCode				= "701";
	
	private boolean				m_bPreviewYN			= false;
	/**
	 * Cursor into the CUSTOMER_INFO pieces returned by getPoxen; reset to 0 whenever a new record
	 * is read.
	 */
	private int					iPoxenindex				= 0;
	
	private boolean bFistLine=true;
	
	/**
	 * lFirstOffSet is where the first record starts, lCurrentOffset is just past the last line
	 * read, and lPreviousOffset is where that read began.
	 */
	private long lFirstOffSet=-1;
	private long lCurrentOffset=-1;
	private long lPreviousOffset=-1;
	/**
	 * Taken from _HANDLER_ID; selects this handler's continue and suspend state in MonitorInfo.
	 */
	private int iHandlerIndex = -1;
	int i = 0;

	/**
	 * Leaves the context unset, so open2 must supply it; open reads the monitor and handler id
	 * from the context.
	 */
	public TextReader()
	{
	}
	
	public TextReader(ScrProperties context) throws ASEException
	{
		this(context, "\t", true);	// Tab delimiter, with header
	}
	
	public TextReader(ScrProperties context, String dlm) throws ASEException
	{
		this(context, dlm, true);	// with header
	}

	/**
	 * Only records the context and reads the preview flag and handler id; no file is opened, so
	 * open or open2 must follow before next(). Both keys must be present or a runtime exception is
	 * thrown.
	 */
	public TextReader(ScrProperties context, String _strFilename, String _strDlm) throws ASEException
	{
		m_bTrace = context.getTrace();
		m_spContext = context;
		context.addResource(this);
		m_bPreviewYN = ((String) context.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
		iHandlerIndex = Integer.parseInt((String)m_spContext.get("_HANDLER_ID"));
	}
	
	/**
	 * Opens the spool list file that SpoolFileUtil names from _TID and _HANDLER_ID. The reader is
	 * registered with the context before opening, so the context holds it even if opening fails;
	 * any failure is logged and rethrown as ASEException.
	 */
	public TextReader(ScrProperties context, String dlm, boolean bHeader) throws ASEException
	{		
		try{
			m_bTrace = context.getTrace();
			m_spContext = context;
			m_bPreviewYN = ((String) context.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
			context.addResource(this);
			
			this.iHandlerIndex = Integer.parseInt((String)m_spContext.get("_HANDLER_ID")); 
			String Filename = SpoolFileUtil.getListFileName((String)context.get("_TID"), (String)context.get("_HANDLER_ID"));
			open(Filename.toString(), dlm, bHeader);
	
		} catch(Exception e){
			logger.error("TextReader.creation() : ", e);
			throw new ASEException(e.toString());
		}
	}
	
	public void setMaxLine(int maxLines)
	{
		m_iMaxLines = maxLines;
	}
	
	public void open(String _strFilename) throws ASEException
	{
		open(_strFilename, "\t", true);
	}
	
	/**
	 * Only the text "true", in any case, turns the header on; any other value, such as "yes",
	 * reads without one. The preview flag and handler id are not reloaded from the new context.
	 */
	public void open2(ScrProperties context, String _strFilename, String _dlm, String bHeader) throws ASEException
	{
		m_spContext = context;
		boolean isHeader = false;
		if(bHeader.equalsIgnoreCase("true"))
			isHeader = true;
		
		open(_strFilename, _dlm, isHeader);
	}
	
	public void open2(ScrProperties context, String _strFilename, String bHeader) throws ASEException
	{
		m_spContext = context;
		boolean isHeader = false;
		if(bHeader.equalsIgnoreCase("true"))
			isHeader = true;
		
		open(_strFilename, "\t", isHeader);
	}

	/**
	 * The names "comma" and "tab" map to their characters; any other value, for example "|", is
	 * used literally as the delimiter.
	 */
	public void open(String _strFilename, String _strDlm, boolean _bHeader) throws ASEException
	{
		bHeader = _bHeader;
		
		if(_strDlm.equalsIgnoreCase("comma"))
		{
			m_sFD = ",";
		}
		else if(_strDlm.equalsIgnoreCase("tab"))
		{
			m_sFD = "\t";
		}
		else
		{
			m_sFD = _strDlm;
		}
		
		try
		{
			// Two independent streams: the header reader always starts at byte 0, while the record
			// stream's channel can later be repositioned without disturbing it.
			if(!m_bPreviewYN)
			{
				m_brHeaderOnly = new BufferedReader(new InputStreamReader(new FileInputStream(_strFilename)));
				m_fis = new FileInputStream(_strFilename);
				m_fc = m_fis.getChannel();
				m_br = new BufferedReader (new InputStreamReader(m_fis));

			}
		}
		catch(Exception e)
		{
		    IOUtil.closeQuietly(m_br);
		    IOUtil.closeQuietly(m_brHeaderOnly);
		    IOUtil.closeQuietly(m_fc);
		    IOUtil.closeQuietly(m_fis);
			throw new ASEException("TextReader( , \"" + _strDlm + "\") => " + e.getMessage());
		}
		
		// Reset before the header read, which moves lFirstOffSet past the header when there is
		// one.
		m_iRecCounter = 0;
		lFirstOffSet = 0;
		try
		{
			if(_bHeader)
				getHeader();
		}
		catch(ASEException e)
		{
			IOUtil.closeQuietly(m_br);
			IOUtil.closeQuietly(m_brHeaderOnly);
			IOUtil.closeQuietly(m_fc);
			IOUtil.closeQuietly(m_fis);
			throw e;
		}
		IOUtil.closeQuietly(m_brHeaderOnly);
		
		if (!m_bPreviewYN)
		{
			// In preview the monitor stays null, which is why every monitor check here and in
			// next() is guarded by the preview flag.
			m_MonitorInfo = (MonitorInfo)m_spContext.get("_MONITOR_INFO");
		}
		try
		{
			int id = Integer.parseInt((String)m_spContext.get("_HANDLER_ID"));
			if(!m_bPreviewYN)
			{
				// A positive saved pointer means an earlier run stopped part way: the channel
				// moves there before m_br has buffered anything, so the first readLine starts at
				// that byte and the header before it is not read again. Otherwise the header line
				// is skipped through m_br itself.
				long lPointer = m_MonitorInfo.getListRecoveryInfo(id);
				
				if(lPointer>0)
				{
					m_fc.position(lPointer);
					lCurrentOffset=lPointer;
				}
				else
				{
					
					if(_bHeader)
						m_br.readLine();
					lCurrentOffset=lFirstOffSet;
				}
			}
		}
		catch (Exception e)
		{
			throw new ASEException("TextReader() => " + e.getMessage());
		}
		
	}
	
	/**
	 * Seeks back to the first record; the new BufferedReader keeps buffered text from the old
	 * position from being returned, and the position left is kept in lPreviousOffset.
	 */
	public boolean firstOffset()throws ASEException
	{
		try
		{
			m_fc.position(lFirstOffSet);
			m_br = new BufferedReader(new InputStreamReader(m_fis));
			lPreviousOffset=lCurrentOffset;
			lCurrentOffset=lFirstOffSet;
			
		}
		catch (Exception ex)
		{
			     
			throw new ASEException("TextReader() => " + ex.getMessage());
		}
		return true;
	}
	
	/**
	 * Swaps the two offsets while seeking, so repeated calls toggle between two positions: with
	 * previous 100 and current 150 the reader moves to 100 and previous becomes 150.
	 */
	public boolean previousOffset()throws ASEException
	{
		try
		{
			long lTargetOffset = lPreviousOffset;
			m_fc.position(lTargetOffset);
			m_br = new BufferedReader(new InputStreamReader(m_fis));
			lPreviousOffset=lCurrentOffset;
			lCurrentOffset = lTargetOffset;
		}
		catch (Exception ex)
		{
			     
			throw new ASEException("TextReader() => " + ex.getMessage());
		}
		return true;
	}
	
	/**
	 * Reads the next non-blank file line like next(), but publishes nothing to the context, leaves
	 * the line counter and recovery pointer untouched, and never uses the preview source.
	 */
	public boolean nextOffset() throws ASEException
	{
		m_asField = null;
		m_asEncField = null;
		boolean  bBlank = false;
		boolean  bRet= false;
		m_sCurrentLine = null;
		iPoxenindex = 0;
		
		if(!m_bPreviewYN)
		{
			if(checkIsStopInterrupt()) return false;
			checkIsSuspendInterrupt();
			checkIsDivideSuspendInterrupt();
		}
		
		
		// m_iLineCounter is not advanced here, so only a count reached by earlier next() calls can
		// end reading.
		if(m_iMaxLines!=0 && m_iMaxLines < m_iLineCounter){
			return false;
		}
		
		do
		{
			bBlank=false;
			try
			{
				lPreviousOffset=lCurrentOffset;
				m_sCurrentLine = m_br.readLine();
			} 
			
			catch(IOException e)
			{
				logger.error("", e);
				throw new ASEException("TextReader.next() LINE NO: " + m_iRecCounter + " => " + e.getMessage());
			}
			
			if(m_sCurrentLine == null)
			{
				return false;
			}
			
			if(m_sCurrentLine.length() != 0 )
			{
				ST st = new ST(m_sCurrentLine, m_sFD, false);
				// Byte length uses the platform default charset plus the separator length; for
				// "7\t701\tA" with a one-character separator the offset grows by 8.
				lCurrentOffset = lCurrentOffset+m_sCurrentLine.getBytes().length + LS_LENGTH;
				
				m_asField = new String[st.countTokens()];
				m_asEncField = new String[st.countTokens()];
				
				for(int i=0; i<m_asField.length; i++)
				{					
						m_asField[i] = st.nextToken();
					
					BASE64Encoder enc = new BASE64Encoder();
					
					// The encoded copy is built once per field at read time: Aria encryption when
					// the configured algorithm is "aria", otherwise Base64 of the field's bytes,
					// each trimmed and given its prefix.
					if (Config.getEncryptedAlgorithm().equals("aria"))
						m_asEncField[i] = "mnwisesa" + Aria.wiseuEncrypt(m_asField[i]).trim();
					else
						m_asEncField[i] = "ralbefen64" + enc.encodeBuffer(m_asField[i].getBytes()).trim();
				}
				
				m_iRecCounter++;
				bRet= true;
			}
			else {
				bBlank = true;
			}
		}
		while(bBlank);
		
	
		return bRet;
	}
	
	/**
	 * Uses the no-argument isContinue() and isStatusStop(), not the handler-indexed variants used
	 * by the suspend checks; m_MonitorInfo must be set, which open does only outside preview.
	 */
	public boolean checkIsStopInterrupt() {
		if(!m_MonitorInfo.isContinue() && m_MonitorInfo.isStatusStop()) {
			
			logger.info("[TextReader: interrupted] .next() false]"+" LineCount: "+m_iLineCounter + ":" + lCurrentOffset);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Waits on the MonitorInfo monitor while this handler is suspended. An interrupt is logged and
	 * the read goes on.
	 */
	public void checkIsSuspendInterrupt() {
		if(!m_MonitorInfo.isContinue(iHandlerIndex) && m_MonitorInfo.isStatusSuspend(iHandlerIndex)) {
			// 일시중지 이벤트 발생시 wait
			synchronized(m_MonitorInfo) {
				try {
					// The condition is rechecked after each wake because the monitor may be
					// notified while the status still holds, or wake spuriously; wait needs the
					// lock taken just above.
					while(!m_MonitorInfo.isContinue(iHandlerIndex) && m_MonitorInfo.isStatusSuspend(iHandlerIndex))
						m_MonitorInfo.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same pattern as checkIsSuspendInterrupt for the divide-suspend status; the thread resumes
	 * only once another thread notifies on m_MonitorInfo and the state has changed. If
	 * interrupted, the trace is printed and reading goes on.
	 */
	public void checkIsDivideSuspendInterrupt() {

		if(!m_MonitorInfo.isContinue(iHandlerIndex) && m_MonitorInfo.isStatusDivideSuspend(iHandlerIndex)) {
			// 일시중지 이벤트 발생시 wait
			synchronized(m_MonitorInfo) {
				try {
					while(!m_MonitorInfo.isContinue(iHandlerIndex) && m_MonitorInfo.isStatusDivideSuspend(iHandlerIndex))
						m_MonitorInfo.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads the next non-blank record into the field arrays; returns false at end of input, on a
	 * stop request, or once the line limit is passed.
	 */
	public boolean next() throws ASEException
	{
		this.i++;
		m_asField = null;
		m_asEncField = null;
		boolean  bBlank = false;
		boolean  bRet= false;
		m_sCurrentLine = null;
		iPoxenindex = 0;
		
		if(!m_bPreviewYN){	
			if(checkIsStopInterrupt()) return false;
			checkIsSuspendInterrupt();
			checkIsDivideSuspendInterrupt();
		}
		// The limit is checked before reading, so the line that takes m_iLineCounter past
		// m_iMaxLines is still read: with a limit of 2, lines are read while the counter is 0, 1
		// and 2.
		if(!m_bPreviewYN){
			if(m_iMaxLines!=0 && m_iMaxLines < m_iLineCounter){
				return false;
			}
		}	else{			
			// Preview serves one record: the first sets m_iMaxLines to 1, so any later call
			// returns false here.
			if(m_iMaxLines!=0){
				return false;
			}
		}
		do
		{
			bBlank=false;
			try
			{
				lPreviousOffset=lCurrentOffset;
				String strTmp =null;
				
				if(!m_bPreviewYN){					
					m_sCurrentLine = m_br.readLine();
				}else{					
					m_sCurrentLine = (String) m_spContext.get("_TARGET");
				}
				
				if(m_sCurrentLine == null){
					return false;
				}
				
				if(m_sCurrentLine.length() != 0 )
				{
					ST st;
					
					// File lines use the three-argument ST, which strips the sequence and send
					// code columns; the preview line is split in full by the two-argument form,
					// which never changes m_sListSeq.
					if(!m_bPreviewYN)
					{
						st = new ST(m_sCurrentLine, m_sFD, false);
						lCurrentOffset = lCurrentOffset+m_sCurrentLine.getBytes().length + LS_LENGTH;
					}
					else
					{
						st = new ST(m_sCurrentLine, m_sFD);
						m_iMaxLines = 1;
					}
					
					// Uses the sequence just taken from the line; in preview that is always the
					// default "1".
					m_spContext.put("_LIST_SEQ", Util.format(m_sListSeq, 10, '0'));
					
					m_asField = new String[st.countTokens()];
					m_asEncField = new String[st.countTokens()];
					
					for(int i=0; i<m_asField.length; i++)
					{					
							m_asField[i] = st.nextToken();
						
						BASE64Encoder enc = new BASE64Encoder();
						
						if (Config.getEncryptedAlgorithm().equals("aria"))
							m_asEncField[i] = "mnwisesa" + Aria.wiseuEncrypt(m_asField[i]).trim();
						else
							m_asEncField[i] = "ralbefen64" + enc.encodeBuffer(m_asField[i].getBytes()).trim();
					}
					
					m_iRecCounter++;
					bRet= true;
					
					String customerId;

					// The customer id comes from header name RECEIVER_ID when _SUB_TYPE is "N",
					// else from the 1-based column in _KEY_FIELD_SEQ; both go through getString,
					// so they are decrypted when that applies. For channel "M" the email is found
					// the same way.
					if("N".equals(m_spContext.get("_SUB_TYPE"))){
						customerId = this.getString("RECEIVER_ID");
					}else{
						customerId = this.getString(m_spContext.getInt("_KEY_FIELD_SEQ"));
					}
					
					m_spContext.put("_CUSTOMER_ID", customerId);
					
					if("M".equals(m_spContext.get("_CHANNEL_TYPE"))){
						String customerEmail;

						if("N".equals(m_spContext.get("_SUB_TYPE"))){
							customerEmail = this.getString("RECEIVER");
						}else{
							customerEmail = getString( m_spContext.getInt("_EMAIL_FIELD_SEQ") );
						}
						
						m_spContext.put("_CUSTOMER_EMAIL", customerEmail);
					}
					
					m_spContext.put("_RECORD_SEQ", "0");
				}
				else {
					bBlank = true;
				}
				
				// Counts blank lines as well as records, and this count, not m_iRecCounter, drives
				// the line limit.
				m_iLineCounter++;
				
			} 
			catch(IOException e)
			{
				e.printStackTrace(System.out);				
				logger.error("", e);
				throw new ASEException("TextReader.next() LINE NO: " + m_iRecCounter + " => " + e.getMessage());
			}
		}
		while(bBlank);
		try
		{   
			if (!m_bPreviewYN)
			{
				// Saves the offset just past this record as the handler's recovery pointer, which
				// open reads back to resume after it.
				m_MonitorInfo.setListRecoveryInfo(Integer.parseInt((String)m_spContext.get("_HANDLER_ID")), lCurrentOffset);
			}
		}
		catch (Exception e)
		{
			throw new ASEException("TextReader.next(): " + e.toString());
		}
		
		return bRet;
	}
	
	/**
	 * The one-argument URLEncoder.encode encodes with the platform default charset.
	 */
	public String getURLEncodedString(String name) throws ASEException
	{
		return URLEncoder.encode(this.getString(name));
	}
	
	public String getURLEncodedString(int index) throws ASEException
	{
		return URLEncoder.encode(this.getString(index));
	}
    
	/**
	 * Base64 of the value getString returns, so of the decrypted text when decryption applies.
	 */
	public String getBASE64String(String name) throws ASEException
	{
		BASE64Encoder enc = new BASE64Encoder();
		return enc.encodeBuffer(this.getString(name).getBytes()).trim();
	}
	
	public String getBASE64String(int index) throws ASEException
	{
		BASE64Encoder enc = new BASE64Encoder();
		return enc.encodeBuffer(this.getString(index).getBytes()).trim();
	}

	/**
	 * Header names are stored upper-cased, so upper-casing the argument makes lookup
	 * case-insensitive; the first matching column is passed on as a 1-based index.
	 */
	public String getEncryptedString(String name) throws ASEException
	{
		int iIndex = -1;
		
		name = name.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(name))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
				throw new ASEException("TextReader.getEncryptedString(\"" + name + "\") => Can't find field");
			
		return getEncryptedString(iIndex);
	}
	
	/**
	 * Index 1 reads m_asEncField[0]. In preview or with an unencrypted list the prefixed copy is
	 * returned as is; otherwise it goes through Aria.wiseuDecrypt. A bad index, or no record
	 * loaded, becomes ASEException.
	 */
	public String getEncryptedString(int index) throws ASEException
	{
		try
		{
			String sField = "";
			
			if(m_bPreviewYN || !Config.isListEncrypted())
			{
				return m_asEncField[index-1];
			}
			else
			{
				sField = Aria.wiseuDecrypt(m_asEncField[index-1]).trim();
				return sField;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ASEException("TextReader.getEncryptedString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}
	
	/**
	 * Outside preview also sets lFirstOffSet: a 13-byte header "SEQ\tCODE\tNAME" with a
	 * one-character separator puts the first record at byte 14.
	 */
	public void getHeader() throws ASEException
	{
		ST st = null;
		StringBuffer sb = new StringBuffer("TextReader.getHeader()\r\n  - Fields: ");
		String strTmp = null;
		
		try{
			if(!m_bPreviewYN){
				strTmp = m_brHeaderOnly.readLine();
				if(strTmp != null)
					lFirstOffSet =  strTmp.getBytes().length + LS_LENGTH;
			}else{
				strTmp = (String)m_spContext.get("_HEADER"); 
			}
		}catch (Exception e){
			throw new ASEException(e.getMessage());
		}
		
		// A missing header line leaves the field names and count as they were.
		if(strTmp != null)
		{
			strTmp = strTmp.toUpperCase();
			
			// The header form of ST drops the first two columns, as record lines lose sequence and
			// send code, so names stay aligned with m_asField; preview parses header and record in
			// full.
			if(!m_bPreviewYN)
			{
				st = new ST(strTmp, m_sFD, true);
			} 
			else 
			{
				st = new ST(strTmp, m_sFD);
			}
			m_iFieldCount = st.countTokens();
			m_asFieldName = new String[m_iFieldCount];
		
			for(int i=0; i<m_iFieldCount; i++)
			{
				m_asFieldName[i] = st.nextToken();
				
				if(m_bTrace)
				{
					sb.append(i+1);
					sb.append("=");
					sb.append(m_asFieldName[i]);
					sb.append(", ");
				}
			}
		}
		
		if(m_bTrace)
			this.trace(sb.toString());
	}
	
	/**
	 * Returns the raw field in preview or with an unencrypted list. Otherwise it is decrypted when
	 * the algorithm is "aria", and the empty string is returned for any other algorithm.
	 */
	public String getString(int index) throws ASEException
	{
		String sField ="";

		try
		{
			if(m_bPreviewYN || !Config.isListEncrypted())
			{
				return m_asField[index-1];
			}
			else
			{
				if (Config.getEncryptedAlgorithm().equals("aria"))
					sField = Aria.wiseuDecrypt(m_asField[index-1]).trim();
				
				return sField;
			}
		}
		catch(Exception e)
		{
			logger.error("", e);
			throw new ASEException("TextReader.getString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}
	
	/**
	 * Linear scan; with duplicate header names the first column is used.
	 */
	public String getString(String sName) throws ASEException
	{
		int iIndex = -1;
		
		sName = sName.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(sName))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
			throw new ASEException("TextReader.getString(\"" + sName + "\") => Can't find field");
			
		return getString(iIndex);
	}
	
	/**
	 * The default is returned only for a null slot; ST fills empty file fields with
	 * m_strBlankValue, so this happens only after setBlankValue(null).
	 */
	public String getString(int index, String _defaultValue) throws ASEException
	{
		String sField ="";

		try
		{
			if(m_asField[index-1] == null)
			{
				return _defaultValue;
			}
			else if(m_bPreviewYN || !Config.isListEncrypted())
			{
				return m_asField[index-1];
			}
			else
			{
				
				if (Config.getEncryptedAlgorithm().equals("aria"))
					sField = Aria.wiseuDecrypt(m_asField[index-1]).trim();
				
				return sField;
			}
		}
		catch(Exception e)
		{
			throw new ASEException("TextReader.getString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}
	
	public String getString(String sName, String _defaultValue) throws ASEException
	{
		int iIndex = -1;
		
		sName = sName.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(sName))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
			throw new ASEException("TextReader.getString(\"" + sName + "\") => Can't find field");
			
		return getString(iIndex, _defaultValue);
	}
	
	/**
	 * Number of non-blank records read since open, not the file's total.
	 */
	public int getRecordSize()
	{
		return m_iRecCounter;
	}
	
	/**
	 * Returns this reader itself, so what it shows follows whichever record is loaded, not a
	 * snapshot.
	 */
	public TextReader getRecord() throws ASEException
	{
		return this;
	}
	
	public String getPoxen(String sName) throws ASEException
	{	
		return this.getPoxen();
	}
	
	/**
	 * CUSTOMER_INFO is re-split on "|&&|" on every call: for "a|&&|b" calls give "a", then "b "
	 * (the last piece carries a trailing space), then "".
	 */
	public String getPoxen() throws ASEException
	{
		String	sCustomerInfo = this.getString("CUSTOMER_INFO");
		
		Vector vTemp =  parser(sCustomerInfo,"|&&|");
		
		if(iPoxenindex < vTemp.size())
		{
			String sPoxen = vTemp.elementAt(iPoxenindex).toString();

			iPoxenindex ++;
			return sPoxen;
		}

		return "";
	}
	
	/**
	 * Splits on each occurrence of the exact delimiter string and trims each piece; an empty input
	 * yields one element " ".
	 */
	Vector parser(String _log, String _delim)	
	{
		int itStart = 0;
		int itEnd = 0;
		Vector vtoken = new Vector();

		int idlenth = _delim.length();
		while(itEnd != -1){
			itEnd = _log.indexOf(_delim, itStart);
			if(itEnd == -1){			
				vtoken.addElement(_log.substring(itStart, _log.length()).trim()+" ");
			}else{				
				if(_log.substring(itStart, itEnd).trim() == null && _log.substring(itStart, itEnd).trim().length() == 0 && _log.substring(itStart, itEnd).trim().equals("")){					
					vtoken.addElement(" ");
				}else{
					vtoken.addElement(_log.substring(itStart, itEnd).trim());
				}			
			}
			itStart = itEnd + idlenth;
		}
		return vtoken;
	}

	/**
	 * Closing m_br also closes the FileInputStream it wraps.
	 */
	public void close()
	{
		IOUtil.closeQuietly(m_br);
	}

	@Override
	public void free()
	{
		this.close();
	}
	
	/**
	 * Fill value for empty fields of file records; it must be set before next() to affect that
	 * record.
	 */
	String m_strBlankValue = "";
	public void setBlankValue(String value)
	{
		m_strBlankValue = value;
	}
	
	/**
	 * m_asField is null before the first read and after a read reaches end of input.
	 */
	public int getRecordLength()
	{
		return m_asField.length;
	}

	public String getSeq()
	{
		return m_sListSeq;
	}

	public String getSendCode()
	{
		return m_sSendCode;
	}

	public void setSendCode(String code)
	{
		m_sSendCode = code;
	}

	void trace(String str)
	{
		logger.info(str);
	}

	/**
	 * Formats the raw field, without decryption; a null slot gives "".
	 */
	public String getMaskedString(int index, String sFormat) throws ASEException
	{
		try
		{
			if(m_asField[index-1] == null)
			{
				return "";
			}
			else
			{
				return DataFormat.formatData(sFormat, m_asField[index-1]);
			}
		}
		catch(Exception e)
		{
			throw new ASEException("TextReader.getMaskedString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}
	
	public String getMaskedString(String sName, String sFormat) throws ASEException
	{
		int iIndex = -1;
		
		sName = sName.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(sName))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
			throw new ASEException("TextReader.getString(\"" + sName + "\") => Can't find field");
			
		return getMaskedString(iIndex,sFormat );
	}
	
	/**
	 * Substring of the raw field, start inclusive and end exclusive: "ABCDEF" with 1 and 3 gives
	 * "BC". Bad bounds become ASEException.
	 */
	public String getString(int index,int _startOffset, int _endOffset) throws ASEException
	{
		try{
			return m_asField[index-1].substring(_startOffset,_endOffset);
		}
		catch(Exception e)
		{
			throw new ASEException("TextReader.getString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}
	
	public String getString(String sName,int _startOffset, int _endOffset) throws ASEException
	{
		int iIndex = -1;
		
		sName = sName.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(sName))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
			throw new ASEException("TextReader.getString(\"" + sName + "\") => Can't find field");
			
		return getString(iIndex, _startOffset, _endOffset);
	}
	
	public String getString(int index, String _defaultValue, int _startOffset, int _endOffset) throws ASEException
	{
		try
		{
			if(m_asField[index-1] == null)
					return _defaultValue;
			return m_asField[index-1].substring(_startOffset,_endOffset);
		}
		catch(Exception e)
		{
			throw new ASEException("TextReader.getString(" + index + ") => " + "Can't find index" + e.toString());
		}
	}

	public String getString(String sName, String _defaultValue, int _startOffset, int _endOffset) throws ASEException
	{
		int iIndex = -1;
		
		sName = sName.toUpperCase();
		
		for(int i=0; i<m_iFieldCount; i++)
		{
			if(m_asFieldName[i].equals(sName))
			{
				iIndex = i + 1;
				break;
			}
		}
		
		if(-1 == iIndex)
			throw new ASEException("TextReader.getString(\"" + sName + "\") => Can't find field");
			
		return getString(iIndex, _defaultValue, _startOffset, _endOffset);
	}
	
	/**
	 * Writes NAME:value pairs separated by tabs, and nothing until both a header and a record are
	 * loaded.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(m_asFieldName != null && m_asField != null){
			for(int i=0; i<m_iFieldCount; i++){
				sb.append(m_asFieldName[i]);
				sb.append(":");
				sb.append(m_asField[i]);
				if (i < m_iFieldCount -1)
					sb.append("\t");
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a line into a fixed array of positional fields and, unlike StringTokenizer, keeps
	 * empty fields in place: "A\t\tB" gives "A", an empty field, and "B".
	 */
	public class ST
	{
		private String[] StrArray=null;
		private String Delimiter=null;
		
		private int CurrentIndex=0;


		/**
		 * For a record such as "7\t701\tA\t\tB" the first two columns are removed and stored in
		 * the outer m_sListSeq ("7") and m_sSendCode ("701"); a header drops them unstored. Such a
		 * line needs at least two delimiters or substring throws.
		 */
		public ST(String s,String d,boolean bHeader)
		{	
			this.Delimiter=d;

			int di=-1,dc=0;
			int i=0;
			if(!bHeader)
			{
			
				m_sListSeq = s.substring(0,s.indexOf(Delimiter));
				s = s.substring(s.indexOf(Delimiter)+1) ;
			
				m_sSendCode = s.substring(0,s.indexOf(Delimiter));
			
			}
			else
				s = s.substring(s.indexOf(Delimiter)+1) ;
			
			s=s.substring(s.indexOf(Delimiter)+1);
			while( (di=s.indexOf(Delimiter,di+1)) > -1 ) dc++;

			// Slots equal delimiters plus one, so "A\t\tB" has three.
			StrArray= new String[dc+1];
			// An empty field keeps the blank value (setBlankValue), so the slots are filled even where
			// a field is empty.
			for(int j=0;j<dc+1;j++)	StrArray[j]=m_strBlankValue;
				
			StringTokenizer tmp;
			tmp = new StringTokenizer(s,d,true);

			// prev starts true, so a leading delimiter advances the slot and "\tB" puts B second;
			// after a token, the first delimiter only ends it and each further one skips a slot.
			boolean prev=true;
			int k=0;
			while(tmp.hasMoreTokens())
			{
				String t= tmp.nextToken();
				if(t.equals(Delimiter))
				{
					if(prev) i++;
					prev=true;
					continue;
				}

				StrArray[i]=t;
				i++;
				prev=false;
				k++;
			}
		}


		/**
		 * Keeps every column, fills empty fields with "" instead of the blank value, and changes
		 * no outer state.
		 */
		public ST(String s,String d)
		{	
			this.Delimiter=d;

			int di=-1,dc=0;
			int i=0;

			while( (di=s.indexOf(Delimiter,di+1)) > -1 ) dc++;

			StrArray= new String[dc+1];
			for(int j=0;j<dc+1;j++)	StrArray[j]="";
				
			StringTokenizer tmp;
			tmp = new StringTokenizer(s,d,true);

			boolean prev=true;
			while(tmp.hasMoreTokens())
			{
				String t= tmp.nextToken();
				if(t.equals(Delimiter))
				{
					if(prev) i++;
					prev=true;
					continue;
				}

				StrArray[i]=t;
				i++;
				prev=false;
			}

		}

		/**
		 * Total slots, empty ones included, not the number still unread.
		 */
		public int countTokens()
		{
			return StrArray.length;
		}

		/**
		 * Reading past the last slot throws ArrayIndexOutOfBoundsException.
		 */
		public String nextToken()
		{
			return StrArray[CurrentIndex++];
		}

		public boolean hasMoreTokens()
		{
			if(StrArray.length != CurrentIndex) return true;
			else return false;
		}
	}
}

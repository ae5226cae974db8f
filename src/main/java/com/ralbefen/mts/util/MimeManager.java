/*
 * Stores MIME bodies for one tid and handler in numbered spool files through FileChannels, and
 * appends a MimeInfoDTO record per body to a .mimeinfo file opened in rws mode. After each record,
 * the info file position is saved in MonitorInfo. On restart, recover uses it to find the last
 * record and resume the current body file at that record's end offset. writeMime keeps a
 * message-id map of byte ranges, so readMime can fetch a body back by id until deleteMimeInfo
 * drops it. Body files roll to the next index once a message would exceed the configured size, and
 * close releases every file opened.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.util.DomainGroupItem;
import com.ralbefen.mts.util.dto.MimeInfoDTO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTA,FTA MIME 전처리 Class
 */
public class MimeManager {
    private static final Logger logger = LoggerFactory.getLogger(MimeManager.class);

	private MonitorInfo m_info;
	private int m_iCampaignNo;
	private String m_sTid;
	private int m_iHandlerIndex;
	private String m_sClient;
	private String m_sDir;
	private String m_sCurrentDate;
	/**
	 * Index i holds the RandomAccessFile of body file i, and m_alFcMime keeps its channel at the
	 * same index, which readMime relies on to pick the file.
	 */
	private ArrayList m_alRafMime = new ArrayList();
	private RandomAccessFile m_rafMime;
	private RandomAccessFile m_rafMimeInfo;
	private ArrayList m_alFcMime = new ArrayList();
	private FileChannel m_fcDGWriter;
	private int m_iFileIndex = 0;
	private int m_iChannelType;
	/**
	 * Filled only by writeMime in this instance; recover does not rebuild it, so readMime cannot
	 * find bodies written before a restart.
	 */
	private Hashtable<String, MimeOffsetData> m_htMsgIdIndexMap; 
	private boolean m_bDebug = false;
	
	/**
	 * Byte range [start, end) of one body within body file m_iFileIndex; the end is exclusive,
	 * unlike the inclusive end in MimeLogger's records.
	 */
	private class MimeOffsetData {
		
		private long m_lStartOffset = 0;
		private long m_lEndOffset = 0;
		private int m_iFileIndex;
		private String m_strMsgId;
		
		public MimeOffsetData(int fileindex, String msgid, long startOffset, long endOffset) {
			this.m_lStartOffset = startOffset;
			this.m_lEndOffset = endOffset;
			this.m_iFileIndex = fileindex;
			this.m_strMsgId = msgid;
		}
		
		public MimeOffsetData(MimeInfoDTO parseDto) {
			this.m_lStartOffset = parseDto.getStartOffset();
			this.m_lEndOffset = parseDto.getEndOffset();
			this.m_iFileIndex = parseDto.getFileIndex();
			this.m_strMsgId = parseDto.getMsgId();
		}
		
		public long getStartOffset() {
			return this.m_lStartOffset;
		}
		
		public long getEndOffset() {
			return this.m_lEndOffset;
		}
		
		public int getFileIndex() {
			return this.m_iFileIndex;
		}
	}
	
    public MimeManager(MonitorInfo _info, int _channel, String sClient, String sTid, int iHandlerIndex) throws Exception  {

    	this.m_info = _info;
    	this.m_iChannelType = _channel;
    	this.m_sClient = sClient;
    	this.m_sTid = sTid;
        this.m_iCampaignNo = Integer.parseInt(m_sTid.substring(0, 15));
        this.m_iHandlerIndex = iHandlerIndex;
        this.m_htMsgIdIndexMap = new Hashtable<>();
        init();
    }
		
	/**
	 * The existence check must come before opening, because rws creates the info file; an info
	 * file that already existed is what triggers recovery.
	 */
	private void init() throws Exception {
		m_sCurrentDate = DateUtil.dateToString("yyyyMMdd", new Date());
		m_sDir = Config.getMTSSpool();

		File fInfoFile = new File(SpoolFileUtil.getMimeInfoFileName(m_sTid,  m_iHandlerIndex));
		boolean bInfoExists = fInfoFile.exists();
		m_rafMimeInfo = new RandomAccessFile(fInfoFile, "rws");
		
		if ( bInfoExists) {
			recover();
		} else {	
	       	m_rafMime = new RandomAccessFile(SpoolFileUtil.getMimeFileName(m_sTid, m_iHandlerIndex, m_iFileIndex), "rws");
 	    	m_alRafMime.add(m_rafMime);
	       	m_fcDGWriter = m_rafMime.getChannel();
	       	m_alFcMime.add(m_fcDGWriter);
		}
       	
       	if(m_bDebug) logger.info("[MimeManager][init] fileindex :" + m_iFileIndex);
	}

	private void recover() throws IOException {
		File fTmp = null;
		int iFileIndex = 0;
		// Counts consecutive body files from index 0; the first gap stops the count, so any file
		// after a gap is not opened.
		while (true) {
        	fTmp = new File(SpoolFileUtil.getMimeFileName(m_sTid, m_iHandlerIndex, iFileIndex));

        	if ( !fTmp.exists() ) break; 
        	iFileIndex++;
        	fTmp = null;
		}
		
		RandomAccessFile raf = null;
		FileChannel fc = null;
		
		// Opens the files found, indexes 0 through the last one. "rws" creates index 0 when none
		// was found.
		int iLastIndex = iFileIndex > 0 ? iFileIndex - 1 : 0;
		for(int cnt = 0 ; cnt <= iLastIndex; cnt++) {
			raf = new RandomAccessFile(SpoolFileUtil.getMimeFileName(m_sTid, m_iHandlerIndex, cnt), "rws");
	       	m_alRafMime.add(raf);
	       	fc = raf.getChannel();
	       	m_alFcMime.add(fc);
		}
       	m_rafMime = (RandomAccessFile)m_alRafMime.get(iLastIndex);
       	m_fcDGWriter = (FileChannel)m_alFcMime.get(iLastIndex);
       	m_iFileIndex = iLastIndex;

       	long iMimeInfoOffset = this.m_info.getMimeRecoveryInfo(this.m_iHandlerIndex);
	    	if (iMimeInfoOffset > 0) {
	    		logger.info("[MimeManager] recovery mimeoffset:"+iMimeInfoOffset);
	    		String tmp = "";
	    		// Backs up at most 5000 bytes and reads lines until the saved offset, so tmp ends
	    		// as the last full record when records are under 5000 bytes. For example, offset
	    		// 12000 starts reading at 7000, and a partial first line is replaced by later
	    		// ones.
	    		m_rafMimeInfo.seek(iMimeInfoOffset  < 5000 ? 0 :  iMimeInfoOffset-5000);
	    		while(m_rafMimeInfo.getFilePointer() < iMimeInfoOffset) {
	    			tmp = m_rafMimeInfo.readLine();
	    		}
	    	    MimeOffsetData data = new MimeOffsetData(MimeInfoDTO.getParseDto(tmp));
	    	    // The next body is written right after the recorded end offset, which is exclusive,
	    	    // when that record is in the current file.
	    	    if (data.getFileIndex() == m_iFileIndex) m_rafMime.seek(data.getEndOffset());
	    	}
	}

	private void writeMime(MimeInfoDTO dto, String msg) throws Exception {
		// Rolls first so that the recorded file index and start offset belong to the file actually
		// written.
		this.changeFilePointer(m_iFileIndex, msg);
		dto.setFileIndex(m_iFileIndex);
		ByteBuffer bbWriteBuffer = null;
		try {
			byte[] bData = msg.getBytes();
			dto.setStartOffset(this.m_fcDGWriter.position());
			dto.setEndOffset(this.m_fcDGWriter.position() + bData.length);
			// The positional writes below do not move the channel, so its position is advanced
			// here to place the next body after this one.
			this.m_fcDGWriter.position(dto.getEndOffset());

			bbWriteBuffer = (ByteBuffer) MtsStart.gopByteBufferPool.borrowObject();
			// Copies the body in 8192-byte chunks at start + cnt; a 20000-byte body writes 8192
			// bytes at 0, 8192 at 8192 and 3616 at 16384.
			for(int cnt = 0 ; cnt < bData.length ;cnt += 8192) {
				try {
					if(bData.length > 8192){					// write 할 데이타 크기가 버퍼 크기(8192)보다 클 때
						if(bData.length < cnt+8192){			// 남아 있는 write 해야 할 데이타 크기가 8192보다 작을 때 (bData.length - 시작)만큼 write
							bbWriteBuffer.put(bData,cnt, bData.length-cnt);
						} else {								// 남아 있는 write 해야 할 데이타 크기가 8192보다 클 때 
							bbWriteBuffer.put(bData,cnt, 8192);
						}
					} else {									// write 할 데이타 크기가 버퍼 크기(8192)보다 작을 때
						bbWriteBuffer.put(bData);
					}
				} catch ( Exception e ) {
					logger.error("bData.length:" + bData.length, e);
				}
				
				bbWriteBuffer.flip();
				this.m_fcDGWriter.write(bbWriteBuffer,dto.getStartOffset()+cnt);
				bbWriteBuffer.clear();
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(bbWriteBuffer != null) {
				try {
					MtsStart.gopByteBufferPool.returnObject(bbWriteBuffer);
				} catch ( Exception e ) {}
			}
		}
		this.m_rafMimeInfo.write(dto.toString().getBytes());
		// Saves the info file position just past this record, which recover uses after a restart
		// to locate it.
		this.m_info.setMimeRecoveryInfo(m_iHandlerIndex, this.m_rafMimeInfo.getFilePointer());
		//for mime loading
		if (dto.getMsgId() != null ) {
			this.m_htMsgIdIndexMap.put(dto.getMsgId(), new MimeOffsetData(dto));
			if(m_bDebug) logger.info("[MimeManager] put msgid :"+dto.getMsgId());
		}
	}
	
	/**
	 * Returns null for an unknown id, or on any read error, which is only logged. Reads end minus
	 * start bytes in 8192-byte chunks from the file the record names, and decodes them with the
	 * platform default charset, as writeMime encoded them.
	 */
	public String readMime(String _strMsgId) throws IOException {
		
		String rtn = null;
		MimeOffsetData data =m_htMsgIdIndexMap.get(_strMsgId);
		if(m_bDebug) logger.info("[MimeManager] get msgid :"+_strMsgId+" data:"+data);
		if (data == null) return null;
		
		FileChannel fc = null;
		ByteBuffer bbReadBuffer = null;
		try {
			fc = (FileChannel)m_alFcMime.get(data.getFileIndex());

			bbReadBuffer = (ByteBuffer) MtsStart.gopByteBufferPool.borrowObject();
			byte[] bData = new byte[(int)(data.getEndOffset() - data.getStartOffset())];
			
			for(int cnt = 0 ; cnt < bData.length ;cnt += 8192){
				fc.read(bbReadBuffer,data.getStartOffset()+cnt);
				bbReadBuffer.flip();

				if(bData.length > 8192){					// read 할 데이타 크기가 버퍼 크기(8192)보다 클 때
					if(bData.length < cnt+8192){			// 남아 있는 read 해야 할 데이타 크기가 8192보다 작을 때 (bData.length - 시작)만큼 read
						bbReadBuffer.get(bData,cnt,bData.length-cnt);
					} else {								// 남아 있는 read 해야 할 데이타 크기가 8192보다 클 때 
						bbReadBuffer.get(bData,cnt,8192);
					}
				} else {									// read 할 데이타 크기가 버퍼 크기(8192)보다 작을 때
					bbReadBuffer.get(bData);
				}
		        bbReadBuffer.clear();
			}
			rtn = new String(bData);
			bData = null;
		} catch(Exception e) {
			logger.error("readmime fail start offset:"+data.getStartOffset()+" end offset:"+data.getEndOffset()+" file:"+data.getFileIndex()+" file len:"+(fc != null ? String.valueOf(fc.size()) : "null"), e);
			return rtn;
		} finally {
			if(bbReadBuffer != null) {
				try {
					MtsStart.gopByteBufferPool.returnObject(bbReadBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return rtn;
	}	
	
	/**
	 * Drops only the map entry; the body and its info record stay on disk.
	 */
	public void deleteMimeInfo(String _strMsgId) throws IOException {
		m_htMsgIdIndexMap.remove(_strMsgId);
	}
	
	public String getDir() {return m_sDir;}
	
	/**
	 * Ignores its file index argument; changeFilePointer performs the same test itself.
	 */
	private boolean isOverSizeLimit(int _iFileIndex, String msg) throws Exception {
		
		if (msg.getBytes().length + this.m_fcDGWriter.position() > Config.getLimitMimeSize()) {
			return true;
		}
		return false;
	}

	
	/**
	 * Rolls when length plus position exceeds the limit: with limit 1000, position 900 and a
	 * 200-byte body, 1100 > 1000, so file index+1 opens at position 0. The new file is opened rw
	 * rather than rws, and both lists gain it at the index equal to the new m_iFileIndex.
	 */
	private synchronized void changeFilePointer(int _iFileIndex, String msg) throws Exception {
	
		if (msg.getBytes().length + this.m_fcDGWriter.position()  > Config.getLimitMimeSize()) {
			synchronized(m_rafMime) {
				RandomAccessFile tmp 	= new RandomAccessFile(SpoolFileUtil.getMimeFileName(m_sTid, m_iHandlerIndex, m_iFileIndex + 1), "rw");
				this.m_rafMime 			= tmp;
		       	m_alRafMime.add(tmp);
		       	this.m_iFileIndex++;
	
		       	FileChannel tmp1 = tmp.getChannel();
	
		       	m_fcDGWriter			= tmp1;
		       	m_alFcMime.add(tmp1);
			}
		}
	}
	

	/**
	 * Takes the message id from the item so readMime can find the body later; write errors are
	 * logged, not thrown.
	 */
	public void println(DomainGroupItem item, String msg){
		Date dt = new Date();

		String sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		String sSendTime = DateUtil.dateToString("HHmmss", dt);

		MimeInfoDTO dto = null;
		try {
			dto = new MimeInfoDTO();
			dto.setMsgId(item.getMessageID());
			dto.setHandlerIndex(m_iHandlerIndex);
			dto.setListSeq(item.getSeq());
			if(Config.UseRecordSeq())
				dto.setRecordSeq(item.getRecordSeq());
			dto.setSendDate(sSendDate);
			dto.setSendTime(sSendTime);
			dto.setUserEmail(item.getUserEmail());
			dto.setUserId(item.getUserId());
			dto.setUserName(item.getUserName());

			this.writeMime(dto, msg);
			
		} catch (Exception e) {
			logger.error("",e);
		}
	}


	
	/**
	 * Closes the info file, then every channel and file opened; the message-id map is left as it
	 * is.
	 */
	public void close()  {
		try {
			if(m_bDebug) logger.info("[MimeManager] close");
			IOUtil.closeQuietly(m_rafMimeInfo);
			for(int cnt = 0 ; cnt < this.m_alFcMime.size() ;cnt++){
				FileChannel fc = (FileChannel)this.m_alFcMime.get(cnt);
				IOUtil.closeQuietly(fc);
			}
			
			for(int cnt = 0 ; cnt < this.m_alRafMime.size() ;cnt++){
				RandomAccessFile raf = (RandomAccessFile)this.m_alRafMime.get(cnt);
				IOUtil.closeQuietly(raf);
			}
			this.m_alFcMime.clear();
			this.m_alRafMime.clear();
			this.m_rafMime 		= null;
			this.m_fcDGWriter 	= null;
        } catch (Exception e) { logger.error(null, e);        }
	}
}

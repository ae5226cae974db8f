package com.ralbefen.ASE.agent.fileagent;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <pre>
 * 공용에이전트 - 데이터파일 생성
 *
 * 파일 : ebvdataNNN.dat ( 데이타 저장 파일 )
 *        ebvdataNNN.idx ( 인덱스 파일로 데이타 파일의 어느 부분에 정보가 있는지 파악 )
 *        ebvdata.inf    ( 작업정보파일로 데이타 파일에 대한 설명 )
 *        dirstat.ipv    ( 초기 화일체크용 )
 *        dirstat.ipc    ( 작업 시작시 체크용 )
 *        dirstat.epc    ( 작업 종료시 체크용 )
 *
 * 분할 카운트가 지정되면 해당 건수마다 dat, idx 파일을 새로 만든다.
 * </pre>
 *
 */
public class FileAgent4{

    private static final Logger logger = LoggerFactory.getLogger(FileAgent4.class);

    private boolean m_bTrace = true;


    /** 시스템 별 루트 디렉토리 dat, idx, inf 파일이 생성될 디렉토리 */
    private String m_sRootDir;

    /** 서버별 루트 디렉토리 하위 관리를 하기 위함 */
    private String m_sSubDir;

    /** 환경 변수중 sid */
    private String m_sSid  = System.getProperty("sid");

    /** 정보생산 작업번호 */
    private String m_sNo;

    /** 작업 환경 체크용 파일이름 */
    private String m_sTouchCheckFilename = "dirstat.ipv";

    /** 작업 시작시 파일이름 */
    private String m_sTouchStartFilename = "dirstat.ipc";

    /** 작업 마지막 파일이름 */
    private String m_sTouchEndFilename   = "dirstat.epc";

    /** 데이타 파일 */
    private File m_sDatFile;

    /** 인덱스 파일 */
    private File m_sIdxFile;

    /** 작업정보 파일 */
    private File m_sInfFile;

    /** dat 데이타 파일 명 */
    private String DAT_FILENAME   = "ebvdata";

    /** idx 인덱스 파일 명 */
    private String IDX_FILENAME   = "ebvdata";

    /** inf 작업정보 파일 명 */
    private String INF_FILENAME   = "ebvdata";

    /** dat 데이타 파일 명 확장명 */
    private String DAT_EXT        = ".dat";

    /** idx 인덱스 파일 명 확장명 */
    private String IDX_EXT        = ".idx";

    /** inf 작업정보 파일 명 확장명 */
    private String INF_EXT        = ".inf";

    /** 데이타 파일 Writer */
    private RandomAccessFile      pwDat;

    /** 인덱스 파일 Writer */
    private RandomAccessFile      pwIdx;

    /** 작업정보 파일 Writer */
    private RandomAccessFile      pwInf;

    /** File Count */
    private int  m_iFileCount = 1;

    /**  분할 파일 기준 카운터 */
    private int   m_iLimitCnt = -1;      //compare count

    /** 총 등록된 카운트 */
    private long   m_iTotalWriteCnt = 0; //entire count

    /**  현재 파일에 등록된 카운트 */
    private long   m_iCurrentCnt = 0;

    /** 시작 번호 */
    private String m_sStartActNo;

    /** 마지막 번호 */
    private String m_sEndActNo;

    /** 시작 시간 */
    private String m_sStartTimeyyyyMMddHHmm;

    /** 시작 시간 */
    private Date m_dStartTime;

    private ScrProperties m_scrContext;
    private MonitorInfo m_Info;
    private boolean m_bIsFileRename = true;

	public FileAgent4() {

    }
    int m_iThreadnum=0 ;
    int m_iHandlerId =0 ;
    /**
     * 파일에이전트를 만든다.
     * @param _sRootPath        rootdir
     * @param _sNo              작업번호
     * @param context
     * @exception IOException   생성자 Exception
     */
    public FileAgent4(String _sRootPath, String _sNo, ScrProperties context) throws IOException {
        super();
        // Both context values must be numeric strings. A missing or non-numeric value fails here
        // with a NumberFormatException before any file is touched.
        this.m_iThreadnum=Integer.parseInt((String)context.get("_HANDLER_THREAD_NUM"));
        this.m_iHandlerId= Integer.parseInt((String)context.get("_HANDLER_ID"));

        m_dStartTime = new Date();
        m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
        m_sRootDir = _sRootPath + _sNo;
        if(m_iThreadnum==1){
            // Non-digits of the sid property are dropped, so sid "ap01" gives "/server01/". With
            // one handler thread all output shares this directory; otherwise each handler id gets
            // its own HANDLER_ subdirectory.
            m_sSubDir = "/server"+m_sSid.replaceAll("[^0-9]","")+"/";
        }
        else{
            m_sSubDir = "/server"+m_sSid.replaceAll("[^0-9]","")+"/HANDLER_"+(String)context.get("_HANDLER_ID")+"/";
        }
        m_sNo = _sNo;
        m_scrContext = context;
        m_Info=(MonitorInfo) m_scrContext.get("_MONITOR_INFO");
        Trace("[FileAgent4] new FileAgent4 Path is "+m_sRootDir + m_sSubDir);
    }

    /**
     * Failures inside are only logged, not rethrown. The caller learns of them only when write
     * finds pwDat still null and throws.
     */
    public void init() throws IOException{
        try {
            boolean bTemp = false;
            File fTemp = null;

            // 체크 파일이 이미 존재하면 작업을 진행하지 않음
            fTemp = new File(m_sRootDir + m_sSubDir + "/" +  m_sTouchCheckFilename);
            // A leftover check file stops the job before anything under the root is cleaned.
            if (fTemp.exists()) {
                throw new IOException("[FileAgent4] Error File is exist!!   path:" + fTemp.getPath());
            }
            Trace("[FileAgent4] step 1 FileCheck complete");

            // _RootPath + _No + _SubDir 로 디렉토리 생성
            fTemp = new File(m_sRootDir + m_sSubDir);

            // 재작업시 기존파일 삭제
            if (fTemp.exists()) {
                FileUtil.cleanDirectory(fTemp);
            }

            // Only this handler's directory was cleaned; it is kept or created here. One retry is
            // allowed before giving up.
            bTemp = fTemp.isDirectory() || fTemp.mkdirs();

            if (!bTemp) {
                Trace("[FileAgent4] step 2 Directory make failed retry!!");
                bTemp = fTemp.mkdirs();
                if (!bTemp) {
                    throw new IOException("[FileAgent4] Error Directory make failed!!   path:" + fTemp.getPath());
                }
            }
            fTemp = null;
            Trace("[FileAgent4] step 2 Directory make complete");

            // 시작 체크 파일 생성 ( 쓰기 시작하는 시점을 정의 )
            fTemp = new File(m_sRootDir + m_sSubDir + "/" +  m_sTouchStartFilename);
            // createNewFile returns false when the file already exists, so an existing start file
            // aborts the run.
            bTemp = fTemp.createNewFile();
            if (!bTemp) {
                throw new IOException("[FileAgent4] Error Start File make failed!!   path:" + fTemp.getPath());
            }
            fTemp = null;
            Trace("[FileAgent4] step 4 Start File make complete");

            m_iFileCount = 1;
            // 파일 번호를 3자리로 맞춤
            String sFileCount = null;
            // Pads the file number to three digits: 1 becomes "001", 42 becomes "042". From 1000
            // on, the name simply grows to four digits.
            if (m_iFileCount < 10) {
             sFileCount = "00" + String.valueOf(m_iFileCount);
            }
            else if (m_iFileCount < 100) {
             sFileCount = "0" + String.valueOf(m_iFileCount);
            }
            else {
             sFileCount = String.valueOf(m_iFileCount);
            }
            m_sDatFile = new File(m_sRootDir + m_sSubDir + "/" + DAT_FILENAME + sFileCount + DAT_EXT);
            m_sIdxFile = new File(m_sRootDir + m_sSubDir + "/" + IDX_FILENAME + sFileCount + IDX_EXT);
            m_sInfFile = new File(m_sRootDir + m_sSubDir + "/" + INF_FILENAME + INF_EXT);
            // 라인설정
            pwDat = new RandomAccessFile(m_sDatFile, "rw");
            pwIdx = new RandomAccessFile(m_sIdxFile, "rw");
            pwInf = new RandomAccessFile(m_sInfFile, "rw");

            // idx 와 inf 파일의 헤더 자리를 공백 라인으로 확보
            pwIdx.write("                                                      \n".getBytes());
            pwInf.write("                                                                                                     \n".getBytes());

            Trace("[FileAgent4] step 5 Write File make complete");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * <pre>
     * 데이터를 파일에 Write한다.
     * dat 파일에는 메시지와 줄바꿈(\r\n)을 기록하고,
     * idx 파일에는 "userKey,시작위치,데이터크기\r\n" 형태로 기록한다.
     * 분할 카운트에 도달하면 새 파일로 전환한다.
     * </pre>
     * @param userKey     사용자 키
     * @param _msg        기록할 데이터
     * @exception IOException  데이타 쓰기 에러 발생시
     */
    public void write(String userKey, String _msg) throws IOException {

        if (pwDat == null) {
            throw new IOException("[FileAgent4] FileAgent4 is not Initialized ");
        }
        // Rollover happens before a record, not after, so a new file opens only when another
        // record arrives. With limit 100 and 200 records there are two files, not an empty third.
        // A limit of 0 or less, including the default -1, never splits.
        if((m_iLimitCnt > 0) && (m_iCurrentCnt == m_iLimitCnt)) {
            FileRename();
        }

        byte[] bData = null;

        bData = _msg.getBytes();

        // 카운트 증가
        m_iCurrentCnt++;
        m_iTotalWriteCnt++;
        // The monitor is updated only every 10 records, and the long total is cast to int.
        if(m_iTotalWriteCnt%10 == 0 ){
            if(m_iThreadnum==1){
                m_Info.setMakingCount((int)m_iTotalWriteCnt);
            }
            else{
                m_Info.setMakingCount(m_iHandlerId,(int)m_iTotalWriteCnt);
            }
        }
        if (m_iCurrentCnt%500 == 0) {
            Trace("[FileAgent4] now write count "+m_iCurrentCnt);
        }

        StringBuffer sb = new StringBuffer();

        sb.append(userKey).append(",");
        // The offset is read before the data is written, so it is the start byte of this record.
        // The length counts bytes in the default charset without the trailing \r\n: "abc" then
        // "de" give offsets 0 and 5, lengths 3 and 2.
        sb.append(pwDat.getFilePointer()).append(",");
        sb.append(bData.length).append("\r\n");

        //-------------------------------------------------------------------
        // File IO
        //-------------------------------------------------------------------
        pwDat.write(bData);
        pwDat.write("\r\n".getBytes());

        pwIdx.write(sb.toString().getBytes());

        sb.setLength(0);
        sb = null;

		// The first key written after a file opens becomes its start key. FileRename sets the flag
		// again for the next file.
		if(m_bIsFileRename){
			m_sStartActNo = userKey;
    		m_bIsFileRename = false;
    	}
    	m_sEndActNo = userKey;
    }


    /**
     * 현재 파일의 정보를 기록하고 다음 번호의 dat, idx 파일로 전환한다.
     * @throws IOException
     */
    public void FileRename() throws IOException {

        Trace("[FileAgent4] FileRename() fileCount: " + m_iFileCount);

        StringBuffer sb = new StringBuffer();
        // The same "fileNo,count,startKey~endKey" record is appended to inf and written over the
        // reserved first line of idx. With each field at its width it is 10+1+10+1+15+1+15+2 = 55
        // bytes.
        sb.append(Sprintf.format((int)m_iFileCount, -10)).append(",");
        sb.append(Sprintf.format(m_iCurrentCnt, -10)).append(",");
        sb.append(Sprintf.format(m_sStartActNo, -15)).append("~");
        sb.append(Sprintf.format(m_sEndActNo, -15)).append("\r\n");


        byte[] bData = sb.toString().getBytes();
        pwInf.write(bData);
        pwIdx.seek(0);
        pwIdx.write(bData, 0, bData.length);

        sb.setLength(0);
        sb = null;
        bData = null;

        //--------------------------------------------------
        // 스트림을 닫아 더이상의 정보를 기입할수 없음으로 설정
        //--------------------------------------------------
        IOUtil.closeQuietly(pwDat);
        // pwInf stays open across files; only dat and idx are replaced.
        IOUtil.closeQuietly(pwIdx);

//------------------------------------------------------------------------
// File Create
//------------------------------------------------------------------------
        m_sDatFile = null;
        m_sIdxFile = null;

        m_iFileCount++;
        String sFileCount = null;
        if (m_iFileCount < 10) {
           sFileCount = "00" + String.valueOf(m_iFileCount);
        }
        else if (m_iFileCount < 100) {
           sFileCount = "0" + String.valueOf(m_iFileCount);
        }
        else {
           sFileCount = String.valueOf(m_iFileCount);
        }

        m_sDatFile = new File(m_sRootDir + m_sSubDir +"/" + DAT_FILENAME + sFileCount + DAT_EXT);
        m_sIdxFile = new File(m_sRootDir + m_sSubDir +"/" + IDX_FILENAME + sFileCount + IDX_EXT);

        // 라인설정
        pwDat = new RandomAccessFile(m_sDatFile, "rw");
        pwIdx = new RandomAccessFile(m_sIdxFile, "rw");
        pwIdx.write("                                                      \n".getBytes());

        // Resetting the count and the flag makes the next write start the new file's count and key
        // range.
        m_iCurrentCnt = 0;
        m_bIsFileRename = true;
    }


    public void close() throws IOException {
        Trace("[FileAgent4] close()");
        StringBuffer sb = new StringBuffer();
        sb.append(Sprintf.format((int)m_iFileCount, -10)).append(",");
        sb.append(Sprintf.format(m_iCurrentCnt,    -10)).append(",");
        sb.append(Sprintf.format(m_sStartActNo,    -15)).append("~");
        sb.append(Sprintf.format(m_sEndActNo,      -15)).append("\r\n");

        byte[] bData = sb.toString().getBytes();
        // Records the last open file the same way FileRename does, so inf ends up with one line
        // per file after its header.
        pwInf.write(bData);
        pwIdx.seek(0);
        pwIdx.write(bData, 0, bData.length);

        sb.setLength(0);
        bData = null;
        m_sStartActNo = null;
        m_sEndActNo = null;

        sb.append(" Total File Count    :").append(Sprintf.format(m_iFileCount, -10)).append("\r\n");
        sb.append(" Total Account Count :").append(Sprintf.format(m_iTotalWriteCnt, -10)).append("\r\n");

        // The limit line appears whenever the limit is 0 or more, even though 0 never splits.
        if (m_iLimitCnt > -1)
        sb.append(" Limit Account Count :").append(Sprintf.format(m_iLimitCnt, -10)).append("\r\n");

        bData = sb.toString().getBytes();
        // The totals go over the header line reserved in init; the per-file lines stay after it.
        pwInf.seek(0);
        pwInf.write(bData, 0, bData.length);

        bData = null;
        sb.setLength(0);
        sb = null;

        // 종료 체크 파일 생성 ( 작업이 끝난 시점을 정의 )
        File fTemp = new File(m_sRootDir + m_sSubDir + "/" +  m_sTouchEndFilename);
        boolean bTemp = fTemp.createNewFile();
        // A failed end file is only logged, so close still closes the streams and marks the
        // monitor ended.
        if (!bTemp) {
            logger.info("[FileAgent4] Error End File make failed!!   path:" + fTemp.getPath());
        }
        fTemp = null;

        IOUtil.closeQuietly(pwDat);
        IOUtil.closeQuietly(pwIdx);
        IOUtil.closeQuietly(pwInf);

        m_Info.setStatusEnd();
    }

    private void Trace(String msg) {

        if (msg == null) return;

        if (m_bTrace) logger.info(msg);
    }

    /**
     * Checked before every write, so a new value applies from the next record on.
     */
    private void setDivideCount(int _iCnt) {
        m_iLimitCnt = _iCnt;
    }

    /**
     * Throws NumberFormatException for non-numeric text.
     */
    public void setDivideCount(String _sCnt) {
        setDivideCount(Integer.parseInt(_sCnt));
    }

    /**
     * Path and name setters affect only files opened after the call: init builds all three paths,
     * FileRename only the dat and idx ones.
     */
    public void setRootDir(String _sTemp){
        m_sRootDir = _sTemp;
    }

    public void setSubDir(String _sTemp){
        m_sSubDir = _sTemp;
    }

    public void setTouchCheckFilename(String _sTemp){
        m_sTouchCheckFilename = _sTemp;
    }

    public void setTouchStartFilename(String _sTemp){
        m_sTouchStartFilename = _sTemp;
    }

    public void setTouchEndFilename(String _sTemp){
        m_sTouchEndFilename = _sTemp;
    }

    public void setDAT_FILENAME(String _sTemp){
        DAT_FILENAME = _sTemp;
    }

    public void setIDX_FILENAME(String _sTemp){
        IDX_FILENAME = _sTemp;
    }

    public void setINF_FILENAME(String _sTemp){
        INF_FILENAME = _sTemp;
    }

    public void setDAT_EXT(String _sTemp){
        DAT_EXT = _sTemp;
    }

    public void setIDX_EXT(String _sTemp){
        IDX_EXT = _sTemp;
    }

    public void setINF_EXT(String _sTemp){
        INF_EXT = _sTemp;
    }

    /**
     * m_bTrace already starts true, so this only restores the default.
     */
    public void setTrace() {
        m_bTrace = true;
    }
}

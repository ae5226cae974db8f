/*
 * Checks that the recipient list files written by the handler threads match, record for record,
 * the recipients re-extracted from the recipient database with the segment's SQL. The constructor
 * takes the TID, client type, list index and offset, and handler count from the command table,
 * then opens an append-mode verify log. doVerify reads the segment SQL and the target DB
 * connection data from the configured system database, then hands both to compare. compare builds
 * the query with getCompareTargetQuery, skips to the list start and walks the file records
 * round-robin across handlers against the result rows, counting compared and matched records.
 * close comes after doVerify: it resets the monitor's recovery values and closes the log.
 */
package com.ralbefen.mts;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 발송 List 파일과 수신자 DB에서 추출한 수신자 List를 비교 검증한다
 */
public class RequestValidator {

    private static final Logger logger = LoggerFactory.getLogger(RequestValidator.class);

    /** EM(일제발송)쿼리 조회 쿼리 */
    private final String m_strGetEMSegmentInfoQuery = "SELECT a.dbinfo_seq as dbinfo_seq, a.sqlhead as sqlhead, a.sqlbody as sqlbody ,a.sqltail sqltail FROM nvsegment a, (select segment_no FROM nvcampaign WHERE campaign_no = ?) b WHERE a.segment_no = b.segment_no ";

    /** EC(1:1발송)쿼리 조회 쿼리 */
    private final String m_strGetECSegmentInfoQuery = "SELECT A.dbinfo_seq as dbinfo_seq, a.sqlhead as sqlhead, a.sqlbody as sqlbody ,a.sqltail sqltail FROM nvsegment a, (select segment_no FROM nvecaremsg WHERE ecare_no = ?) b WHERE a.segment_no = b.segment_no ";

    /**
     * 수신자 DB접속에 필요한 정보 조회
     * 
     */
    private final String m_strGetDbInfoQuery = "SELECT dbinfo_seq, server_nm, driver_nm, driver_dsn, dbuser_id, dbpassword, encoding, decoding, dbkind, testquery FROM nvdbinfo WHERE dbinfo_seq = ? ";

    /**
     * Written to the verify log in doVerify's finally block, between the work and the closing
     * banner; cleared by close.
     */
    private String m_strRtnMsg; // 리턴 메시지

    private String m_strTid; // TID( 15자리 캠페인번호 + 결과 시퀀스번호 )

    private String m_strResultSeq; // 결과 시퀀스번호

    private String m_strType; // 캠페인(EM,일제), 이케어(EC,1:1)

    private String m_strSegNo; // 세그먼트번호

    /**
     * Parsed from the first 15 characters of the TID in the constructor; close sets it back to -1.
     */
    private int m_iCampignNo = -1; // 캠페인번호

    /**
     * Kept as text: getCompareTargetQuery compares it with "0" and parses it with Long.parseLong
     * for the MSSQL TOP count.
     */
    private String m_strListOffset; // 검증할 수신자 리스트의 카운트

    /**
     * Parsed with Integer.parseInt to decide how many result rows compare skips, and with
     * Long.parseLong for the TOP count; the constructor turns "0" into "1".
     */
    private String m_strListIndex; // 검증할 수신자 리스트의 시작 번호

    /**
     * Every key of this table is copied into the script context that each TextReader is built
     * from, and printStart and printEnd read more keys from it.
     */
    private Hashtable m_htCommand; // 전문

    /**
     * Used only by close, which resets the list recovery value of each handler to 0.
     */
    private MonitorInfo m_MonitorInfo; // 전송 모니터링 클래스

    // logging 정보
    private long m_lDiffTotalCount = 0L; // 비교한 File Data수
    /**
     * compare passes only when this equals m_lDiffTotalCount once every handler file has been
     * read.
     */
    private long m_lDiffSuccessCount = 0L; // List와 File같은 Data수
    /**
     * Opened in append mode by initLog and closed by closeLog; both streams stay null if opening
     * fails.
     */
    private FileOutputStream m_fosVerifyLog;
    private PrintWriter m_pwVerifyLog;

    /**
     * Set by getCompareTargetQuery when the head contains WEBZONE_TABLE and read afterwards by
     * compare, so the query must be built before compare's skip loop.
     */
    private boolean acceptErrorRange = false; // 웹존에서 Limit용 Query를 지원하지 않으므로 Error를 허용한다

    // 핸들러가 사용하는 List 정보
    private int m_iHandlerThreadNum = 0; // 핸들러 수
    /**
     * One reader per handler; index i gets _HANDLER_ID i in its context, and compare opens, closes
     * and finally nulls the array.
     */
    private TextReader[] m_trTarget; // 핸들러별 List파일 Reader
    /**
     * Marks handlers whose reader returned no more records; compare stops only when every entry is
     * true.
     */
    private boolean[] m_bTargetFinish; // 핸들러별 List파일 읽기 완료 여부

    /**
     * RequestValidator 생성자. 전문으로부터 검증에 필요한 파라미터를 세팅한다.
     * 
     * @param htCommand 전문
     */
    public RequestValidator(Hashtable htCommand) {
        // The table itself is kept, not copied, because later methods read further keys from it.
        m_htCommand = htCommand;

        m_lDiffTotalCount = 0L;
        m_lDiffSuccessCount = 0L;

        // request 값들 획득
        m_strTid = (String) htCommand.get("_TID");
        m_strType = (String) htCommand.get("_CLIENT");
        m_strListIndex = (String) htCommand.get("_LIST_INDEX");
        // 시작인덱스가 0인경우 무조건 1로...
        if (m_strListIndex.equals("0")) {
            // A start of 0 is treated as 1 because compare skips index-1 rows and the MSSQL TOP
            // count adds index-1; with 0 the TOP count would be offset minus 1.
            m_strListIndex = "1";
        }
        m_strListOffset = (String) htCommand.get("_LIST_OFFSET");
        // Example: TID "000000000001234" followed by "7" gives campaign 1234 and result sequence
        // "7"; the first 15 characters must parse as an int.
        m_iCampignNo = Integer.parseInt(m_strTid.substring(0, 15));
        m_strResultSeq = m_strTid.substring(15, m_strTid.length());
        m_MonitorInfo = (MonitorInfo) htCommand.get("_MONITOR_INFO");
        // 워커쓰레드 수를 알아낸다
        m_iHandlerThreadNum = Integer.parseInt((String) m_htCommand.get("_MESSAGE_THREAD_NUM"));

        m_trTarget = new TextReader[m_iHandlerThreadNum];
        m_bTargetFinish = new boolean[m_iHandlerThreadNum];

        // The log is opened here and stays open until close calls closeLog.
        initLog();
    }

    /**
     * Leaves every field at its default, so the verification methods have no command table; only
     * helpers such as getLbsGetString work on such an instance.
     */
    public RequestValidator() {
    }

    /**
     * 검증 로직
     * <ul>
     * <li>EM,EC 구분, 캠페인번호로 쿼리(Head,Body,Tail),수신자DB접속정보를 가져온다.</li>
     * <li>수신자 List 파일과 수신자SQL(Head+Body+Tail)에 따라 추출한 수신자 List와 정보를 비교한다.</li>
     * <li>비교결과를 로그파일로 저장한다.</li>
     * </ul>
     * 
     * @return 검증 성공 여부
     */
    public boolean doVerify() {
        boolean rtn = false;
        SegmentInfo segInfo;
        DbInfo dbInfo;
        iConnection con = null;
        segInfo = null;
        dbInfo = null;
        // The banner goes both to the logger and to the verify file, and each printStart call
        // stamps its own time.
        logger.info(printStart());
        writeLog(false, printStart());
        try {
            // This first connection goes to the configured system database that holds the segment
            // and DB-info tables; the finally block closes it whatever happens.
            con = getConnection(Config.getJdbcDriver(), Config.getJdbcUrl(), Config.getJdbcUser(),
                    Config.getJdbcPassword(), Config.getJdbcCodec());

            // Any _CLIENT other than EM, compared without case, selects the 1:1 query, which joins
            // on ecare_no instead of campaign_no.
            segInfo = getSegmentInfo(con, m_iCampignNo, m_strType.equalsIgnoreCase("EM"));
            if (segInfo == null) {
                throw new Exception("[VerifyWorker][doVerify] campaign_no:" + m_iCampignNo + " segmentinfo is null");
            }

            // getDbInfo rethrows its errors while getSegmentInfo returns null, so both failure
            // paths end in the catch below and leave rtn false.
            dbInfo = getDbInfo(con, segInfo.getDbinfoSeq());
            if (dbInfo == null) {
                throw new Exception("[VerifyWorker][doVerify] dbinfoSeq:" + segInfo.getDbinfoSeq() + " target Dbinfo is null");
            }
            rtn = compare(dbInfo, segInfo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(con);
            writeLog(false, m_strRtnMsg);

            logger.info(printEnd());
            writeLog(false, printEnd());
        }
        return rtn;
    }

    /**
     * 수신자 쿼리를 구성하여 DB연결하고 결과 파일과 리스트 결과를 비교한다
     * <ul>
     * <li>핸들러 쓰레드별 리스트파일을 순서대로 돌아가며 읽어 수신자리스트와 비교</li>
     * <li>웹존일경우 시작 위치에서 1000건의 오차를 허용한다</li>
     * <li>리스트비교 로직: 첫번째로 일치하는 고객을 찾은 후부터 순서대로 비교한다</li>
     * </ul>
     * 
     * 
     * @param dbInfo
     * @param segInfo
     * @return 모든 건이 일치하면 true
     */
    private boolean compare(DbInfo dbInfo, SegmentInfo segInfo) {
        boolean rtn = true;
        iConnection conn = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        ResultSetMetaData rsmd = null;
        String strTargetQuery = null;
        int iColumnCnt = -1;
        TextReader.ST s = null;
        ScrProperties contexts;

        try {
            // The context given to each TextReader carries every command key plus the server root,
            // and later a per-handler _HANDLER_ID.
            contexts = new ScrProperties();
            Enumeration enu = m_htCommand.keys();
            while (enu.hasMoreElements()) {
                String sKey = (String) enu.nextElement();
                contexts.put(sKey, m_htCommand.get(sKey));
            }
            contexts.put("_SERVER_ROOT", Config.getServerRoot());

            // 쿼리 조합
            strTargetQuery = getCompareTargetQuery(dbInfo.getDbKind(), segInfo.getSqlHead(), segInfo.getSqlBody(), segInfo.getSqlTail());
            logger.info("[VerifyWorker][compare] TagetQuery:" + strTargetQuery);
            // Second connection, to the recipient database described by dbInfo; its driver class,
            // DSN, user, password and encoding all come from nvdbinfo.
            conn = getConnection(dbInfo.getDriverNm(), dbInfo.getDriverDsn(), dbInfo.getDbUserid(), dbInfo.getDbpassword(), dbInfo.getEncoding());
            pstmt = conn.prepareStatement(strTargetQuery);
            rs = pstmt.executeQuery();
            rsmd = rs.getMetaData(); // 수신자 Info 정보 가져오기
            // The result's column count decides how many fields of each file record are compared,
            // so file records must carry at least as many fields in the same order.
            iColumnCnt = rsmd.getColumnCount();

            // Example: list index 101 without the range skips rows 1 to 100, so the next fetch is
            // row 101; with the range the bound is 101-1000 and nothing is skipped, while index
            // 1500 skips 499 rows.
            int iErrorRange = 0;
            if (acceptErrorRange) {
                iErrorRange = 1000;
            }

            // 웹존에서는 Limit용 Query를 지원하지 않으므로 Error를 허용한다
            // listIndex 위치까지 이동한다
            for (int cnt = 1; cnt < Integer.parseInt(m_strListIndex) - iErrorRange; cnt++) {
                // Running out of rows before the start position aborts the comparison as a failure
                // through the catch below.
                if (rs.next() == false) { // 가져올 행이 없을경우
                    throw new Exception("[VerifyWorker][compare] target cnt error");
                }
            }
            // bFirstFind switches from searching for the first matching row to sequential
            // comparison; once set it is never reset.
            boolean bFirstFind = false;
            boolean isDifferent = false;
            StringBuffer sbTmp = new StringBuffer();
            StringBuffer sbTmp2 = new StringBuffer();
            // Single space placed between fields in the mismatch log lines.
            String tmp = " ";

            // 파일들을 열어둔다
            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                // The no-argument reader is replaced at once by one built from the context, so
                // each reader is created with a distinct _HANDLER_ID from 0 to count-1.
                m_trTarget[i] = new TextReader();
                contexts.put("_HANDLER_ID", String.valueOf(i));
                m_trTarget[i] = new TextReader(contexts);
                logger.info("i:" + i);
                m_bTargetFinish[i] = false;
            }

            // 시작 파일 번호... 파일과 DB를 순서대로 비교하면 된다
            int iTargetRolling = 0;

            // 전체비교 루프
            while (true) {
                // The files are treated as interleaved: while all are open, the k-th record
                // overall comes from handler k mod count, and an exhausted reader is marked and
                // passed over.
                if (!m_trTarget[iTargetRolling].next()) {
                    // 현재 파일을 다 읽었으면 모든 파일이 끝났는지 확인한다
                    boolean isFinish = true;
                    // Marking before the check lets the loop end on the first exhausted read that
                    // leaves no handler open.
                    m_bTargetFinish[iTargetRolling] = true;
                    for (int i = 0; i < m_iHandlerThreadNum; i++) {
                        if (m_bTargetFinish[i] == false) {
                            isFinish = false;
                        }
                    }
                    if (isFinish) {
                        // Pass means every file record found an equal DB row; DB rows after the
                        // last record are never read and do not count against it.
                        if (m_lDiffTotalCount == m_lDiffSuccessCount) {
                            rtn = true;
                        } else {
                            rtn = false;
                        }

                        if (rtn) {
                            logger.info("[VerifyWorker][compare] successed");
                        } else {
                            logger.info("[VerifyWorker][compare] fail");
                        }
                        break;
                    }
                    iTargetRolling++;
                    if (iTargetRolling >= m_iHandlerThreadNum) {
                        iTargetRolling = 0;
                    }
                    // continue skips the counting below, so an exhausted read never increments
                    // m_lDiffTotalCount.
                    continue;
                }
                // Each record read from a file is counted once, whether or not a DB row matches
                // it.
                m_lDiffTotalCount++;
                if (!bFirstFind) {// 찾은 이력이없이 수신자리스트를 순회한다
                    // Before the first match, DB rows are consumed without logging until one
                    // equals the current file record in every column; if none does, this record is
                    // counted but unmatched and the loop stops at the end of the rows.
                    while (rs.next()) {
                        boolean isDiff = false;
                        for (int cnt = 1; cnt <= iColumnCnt; cnt++) {
                            // DB values are normalized by getLbsGetString first, so a file field
                            // must already be trimmed, with tabs and line breaks as spaces and an
                            // empty value as a single space.
                            if (!m_trTarget[iTargetRolling].getString(cnt).equals(getLbsGetString(rs.getString(cnt)))) {
                                isDiff = true;
                                break;
                            }
                        }
                        if (isDiff == false) {
                            m_lDiffSuccessCount++;
                            bFirstFind = true;
                            break;// 찾았으므로...
                        }
                    }
                    // 처음 한단위에 대한 정보는 다른것이 정상이다
                    sbTmp.append("[VerifyWorker][compare] firstDiff\n");
                    for (int cnt = 1; cnt <= iColumnCnt; cnt++) {
                        sbTmp.append(m_trTarget[iTargetRolling].getString(cnt)).append(tmp);
                        sbTmp2.append(getLbsGetString(rs.getString(cnt))).append(tmp);
                    }
                    sbTmp.append("\n").append(sbTmp2.toString());
                    sbTmp.setLength(0);
                    sbTmp2.setLength(0);
                }else{  // 쭉 비교해 나간다
                    // After the first match, the search for each file record starts at the next DB
                    // row, and every non-matching row on the way is logged against it; one record
                    // missing from a file shows up as one logged pair before matching resumes.
                    while (rs.next()) {
                        boolean isDiff = false;
                        for (int cnt = 1; cnt <= iColumnCnt; cnt++) {
                            if (!m_trTarget[iTargetRolling].getString(cnt).equals(getLbsGetString(rs.getString(cnt)))) {
                                isDiff = true;
                                break;
                            }
                        }
                        if (isDiff == false) {
                            m_lDiffSuccessCount++;
                            break;// 찾았으므로...
                        }else{
                            // Both lines carry the running record count so a File line and its DB
                            // line can be paired, e.g. "42[compare] File" and "42[compare] DB  ".
                            sbTmp.append(m_lDiffTotalCount).append("[compare] File");
                            sbTmp2.append(m_lDiffTotalCount).append("[compare] DB  ");
                            for (int cnt = 1; cnt <= iColumnCnt; cnt++) {
                                sbTmp.append(m_trTarget[iTargetRolling].getString(cnt)).append(tmp);
                                sbTmp2.append(getLbsGetString(rs.getString(cnt))).append(tmp);
                            }
                            // 로그로 남긴다
                            writeLog(false, sbTmp.toString());
                            writeLog(false, sbTmp2.toString());

                            // 버퍼들 초기화
                            sbTmp.setLength(0);
                            sbTmp2.setLength(0);
                        }
                    }                                        
                }
                // Moves to the next handler after every processed record, wrapping to 0 after the
                // last one.
                iTargetRolling++;
                if (iTargetRolling >= m_iHandlerThreadNum) {
                    iTargetRolling = 0;
                }
            }

        } catch (Exception e) {
            logger.info("[VerifyWorker][compare] " + e.toString(),e);
            logger.error("[VerifyWorker][compare] " + e.toString(),e);
            // Any exception, including a short result set or a reader failure, makes the whole
            // check fail.
            rtn = false;
        } finally {
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);
            IOUtil.closeQuietly(conn);

            // 파일들을 닫는다
            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                // Each reader is closed separately so that one failing close does not keep the
                // others open.
                if (m_trTarget[i] != null) {
                    try {
                        m_trTarget[i].close();
                    } catch (Exception dummye) {
                        // ignore
                    } finally {
                        m_trTarget[i] = null;
                    }
                }
            }
            // After this m_trTarget is null, so compare can run only once per instance.
            m_trTarget = null; // 재사용하지 않으므로...
        }
        return rtn;
    }

    /**
     * 수신자 추출을 위한 전체 쿼리문을 구성<br>
     * Mssql일경우 TOP으로 listIndex-1+listOffset만큼 추출하며, 웹존일경우 WEBZONE_TABLE 앞까지만 사용한다.
     * 
     * @param _dbKind DB종류
     * @param _sqlHead 수신자쿼리 Head
     * @param _sqlBody 수신자쿼리 Body
     * @param _sqlTail 수신자쿼리 Tail
     * @return 조합된 수신자 쿼리
     */
    private String getCompareTargetQuery(String _dbKind, String _sqlHead, String _sqlBody, String _sqlTail) {
        // Null parts become empty strings so the concatenations and the WEBZONE_TABLE search below
        // work for any segment.
        if (_dbKind == null) {
            _dbKind = "";
        }
        if (_sqlHead == null) {
            _sqlHead = "";
        }
        if (_sqlBody == null) {
            _sqlBody = "";
        }
        if (_sqlTail == null) {
            _sqlTail = "";
        }
        
        StringBuffer sbTargetQuery = new StringBuffer();

        // An offset of "0" means no trimming: the three parts are joined with leading spaces, and
        // acceptErrorRange keeps its earlier value.
        if (!m_strListOffset.equals("0")) {
            // Webzone일경우
            if (_sqlHead.toUpperCase().indexOf("WEBZONE_TABLE") > -1) {
                // WEBZONE_TABLE 앞의 마지막 , 이후를 삭제한다
                int splitIndex = _sqlHead.lastIndexOf(",", _sqlHead.toUpperCase().indexOf("WEBZONE_TABLE"));
                _sqlHead = _sqlHead.substring(0, splitIndex);
                _sqlBody = "";
                // 시작 위치의 오차를 허용한다
                acceptErrorRange = true;
            } else {
                acceptErrorRange = false;
            }

            // Only MSSQL gets a row limit; other DB kinds run the unlimited query and rely on
            // compare skipping rows to reach the index.
            if (_dbKind.equalsIgnoreCase("MSSQL")) {
                // query - add(top)
                sbTargetQuery.append(" SELECT TOP ");
                // TOP covers rows 1 through index+offset-1, the end of this chunk: index 101 and
                // offset 100 give TOP 200, so the chunk is rows 101 to 200.
                sbTargetQuery.append(Long.parseLong(m_strListOffset) + Long.parseLong(m_strListIndex) - 1).append(" ");
                // Takes the head after its first "SELECT " (7 characters) so that TOP can follow
                // the keyword. Example: index 1, offset 100 and head "SELECT a, b FROM t" give " SELECT TOP
                // 100 a, b FROM t", followed by body and tail.
                sbTargetQuery.append(_sqlHead.substring(_sqlHead.toUpperCase().indexOf("SELECT ") + 7));
                sbTargetQuery.append(" ").append(_sqlBody);
                sbTargetQuery.append(" ").append(_sqlTail);
            } else {
                sbTargetQuery.append(_sqlHead);
                sbTargetQuery.append(" ").append(_sqlBody);
                sbTargetQuery.append(" ").append(_sqlTail);
            }
        } else {
            sbTargetQuery.append(" ").append(_sqlHead);
            sbTargetQuery.append(" ").append(_sqlBody);
            sbTargetQuery.append(" ").append(_sqlTail);
        }

        return sbTargetQuery.toString();
    }

    /**
     * 캠페인번호로 Nvsegment 조회하여 SegmentInfo 획득
     * 
     * @param conn DB접속정보
     * @param campaign_no 캠페인번호
     * @param isEM 일제발송 여부
     * @return 캠페인번호에 대한 SegmentInfo
     */
    private SegmentInfo getSegmentInfo(iConnection conn, int campaign_no, boolean isEM) {
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        SegmentInfo rtn = null;
        try {
            if (isEM) {
                pstmt = conn.prepareStatement(m_strGetEMSegmentInfoQuery);
            } else {
                pstmt = conn.prepareStatement(m_strGetECSegmentInfoQuery);
            }
            // Binds the field m_iCampignNo; doVerify passes that same value as campaign_no.
            pstmt.setInt(1, m_iCampignNo);
            rs = pstmt.executeQuery();
            // Only the first row is read; other segments returned for the number are ignored.
            rs.next();
            rtn = new SegmentInfo(rs.getInt("dbinfo_seq"), rs.getString("sqlhead"), rs.getString("sqlbody"), rs.getString("sqltail"));
        } catch (Exception e) {
            // Any failure here is printed and becomes a null return, which doVerify reports as
            // missing segment info.
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);
        }

        return rtn;
    }

    /***************************************************************************
     * 문자열의 앞, 뒤 스페이스를 삭제하고 탭, 개행문자를 스페이스로 바꾼다.
     * null이나 빈 문자열은 스페이스 하나로 돌려준다.
     * 
     * @param value 입력문자열
     * @return 결과값
     **************************************************************************/
    public String getLbsGetString(String value) {
        if (value == null)
            return " ";
        // Example: "  a\tb\n " trims to "a\tb" and becomes "a b"; "   " trims to empty and returns
        // a single space.
        value = value.trim();
        if (value.equals(""))
            return " ";
        else
            return value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * LogFile을 생성한다.
     */
    public void initLog() {
        // The log lives under Config.getLog()/verify/list with one file per TID, so repeated runs
        // for a TID append to the same file.
        File fLogDir = new File(Config.getLog() + "/verify/list");
        File fLogFile = new File(Config.getLog() + "/verify/list/verify_" + m_strTid + ".log");
        if (!fLogDir.exists()) {
            fLogDir.mkdirs();
        }
        try {
            if (!fLogFile.exists()) {
                fLogFile.createNewFile(); // logfile생성
            }
            // Append mode keeps earlier runs; if creating or opening fails, both streams stay null
            // and writeLog then drops every line.
            this.m_fosVerifyLog = new FileOutputStream(fLogFile, true);
            this.m_pwVerifyLog = new PrintWriter(m_fosVerifyLog);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 사용되었던 Logfile Stream을 모두 닫는다.
     */
    public void closeLog() {
        // The PrintWriter has no auto-flush, so buffered lines reach the file when it is closed
        // here.
        IOUtil.closeQuietly(this.m_pwVerifyLog);
        IOUtil.closeQuietly(this.m_fosVerifyLog);

        // Nulling the fields makes later writeLog calls return without writing.
        this.m_pwVerifyLog = null;
        this.m_fosVerifyLog = null;
    }

    /**
     * 로그를 기록하는 함수.
     * 
     * @param _DatePrint
     * @param content
     */
    public void writeLog(boolean _DatePrint, String content) {
        StringBuffer sblog = new StringBuffer();

        if (_DatePrint) {
            // The minute-precision date prefix is added only when asked; every call in this class
            // passes false.
            sblog.append(new SimpleDateFormat("yyyyMMddHHmm").format(new Date())).append('\t');
        }
        sblog.append(content);

        // With no open log the line is built but discarded.
        if (this.m_pwVerifyLog == null) {
            return;
        }
        this.m_pwVerifyLog.println(sblog.toString());

        sblog.setLength(0);
        sblog = null;
    }

    /**
     * DB Connection정보를 가져오는 부분
     * 
     * @param strDriver
     * @param strUrl
     * @param strUser
     * @param strPwd
     * @param strCodec
     * @return
     * @throws Exception
     */
    private iConnection getConnection(String strDriver, String strUrl, String strUser, String strPwd, String strCodec) throws Exception {
        iConnection con = null;
        try {
            // Loading the driver class by name before asking for the connection; failures are
            // printed and rethrown to the caller.
            Class.forName(strDriver);
            con = iDriverManager.getConnection(strUrl, strUser, strPwd, strCodec);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return con;
    }

    /**
     * dbinfo_seq로 Nvdbinfo 조회하여 DbInfo 획득
     * 
     * @param conn
     * @param dbinfoSeq
     * @return
     * @throws Exception
     */
    private DbInfo getDbInfo(iConnection conn, int dbinfoSeq) throws Exception {
        DbInfo rtnInfo = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(m_strGetDbInfoQuery);
            pstmt.setInt(1, dbinfoSeq);
            rs = pstmt.executeQuery();
            // Only the first matching row is used, and each text column passes through
            // getingforNull so that blank values reach DbInfo as empty strings.
            rs.next();

            int iDbinfoSeq = rs.getInt("dbinfo_seq");
            String strServerNm = getingforNull(rs.getString("server_nm"));
            String strDriverNm = getingforNull(rs.getString("driver_nm"));
            String strDriverDsn = getingforNull(rs.getString("driver_dsn"));
            String strDBUserId = getingforNull(rs.getString("dbuser_id"));
            String strDBPassWord = getingforNull(rs.getString("dbpassword"));
            String strEncoding = getingforNull(rs.getString("encoding"));
            String strDecoding = getingforNull(rs.getString("decoding"));
            String strDbKind = getingforNull(rs.getString("dbkind"));
            String strTestQuery = getingforNull(rs.getString("testquery"));
            rtnInfo = new DbInfo(iDbinfoSeq, strServerNm, strDriverNm, strDriverDsn, strDBUserId, strDBPassWord, strEncoding, strDecoding, strDbKind, strTestQuery);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so that doVerify's catch handles it.
            throw e;
        } finally {
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);
        }
        return rtnInfo;
    }

    /**
     * 문자열의 NULL 체크
     * 
     * @param strTemp
     * @return
     */
    private String getingforNull(String strTemp) {
        // A value of only spaces becomes empty, while any other value is returned untrimmed.
        if (strTemp == null || strTemp.trim().equals("")) {
            return "";
        } else {
            return strTemp;
        }

    }

    /**
     * 검증작업 시작로그
     * 
     * @return
     */
    public String printStart() {
        StringBuffer sb = new StringBuffer();
        sb.append("--------------------------------------------------");
        sb.append("\n - VERIFYWORKER STARAT");
        sb.append("\n - START TIME      : " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        sb.append("\n - CAMPAIGN NAME : " + (String) m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\n - TID           : " + m_strTid);
        sb.append("\n - TYPE          : " + (String) m_htCommand.get("_TYPE"));
        sb.append("\n - CLIENT        : " + (String) m_htCommand.get("_CLIENT"));
        sb.append("\n - CHANNEL       : MAIL");
        sb.append("\n - LIST_INDEX   : " + m_strListIndex);
        sb.append("\n - LIST_OFFSET  : " + m_strListOffset);
        sb.append("\n--------------------------------------------------");
        return sb.toString();
    }

    /**
     * 검증작업 종료로그
     * 
     * @return
     */
    public String printEnd() {
        StringBuffer sb = new StringBuffer();
        sb.append("--------------------------------------------------");
        sb.append("\n - VERIFYWORKER END");
        sb.append("\n - END TIME      : " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        sb.append("\n - CAMPAIGN NAME : " + (String) m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\n - TID           : " + m_strTid);
        sb.append("\n - TYPE          : " + (String) m_htCommand.get("_TYPE"));
        sb.append("\n - CLIENT        : " + (String) m_htCommand.get("_CLIENT"));
        sb.append("\n - CHANNEL       : MAIL");
        sb.append("\n - LIST_INDEX   : " + m_strListIndex);
        sb.append("\n - LIST_OFFSET  : " + m_strListOffset);
        sb.append("\n--------------------------------------------------");

        // The two counts show the outcome: compare passed only if they are equal.
        sb.append("\n - DIFF SUCCESS COUNT  : " + m_lDiffSuccessCount);
        sb.append("\n - DIFF TOTAL COUNT    : " + m_lDiffTotalCount);
        sb.append("\n--------------------------------------------------");
        return sb.toString();
    }

    /**
     * 검증 작업이 끝나면 사용된 변수들을 모두 초기화한다.
     */
    public void close() {
        // Resets every handler's list recovery value on the monitor to 0, which needs the
        // _MONITOR_INFO object given to the constructor.
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            m_MonitorInfo.setListRecoveryInfo(i, 0L);
        }
        m_strRtnMsg = null;
        m_strTid = null;
        m_strResultSeq = null;
        m_strType = null;
        m_strSegNo = null;
        m_iCampignNo = -1;
        m_strListOffset = null;
        m_strListIndex = null;
        m_htCommand = null;
        m_lDiffTotalCount = 0L;
        m_lDiffSuccessCount = 0L;
        // closeLog flushes and closes the verify log, so the lines written by doVerify reach the
        // file here; any exception from it is swallowed.
        try {
            this.closeLog();
        } catch (Exception e) {
        }
    }

}

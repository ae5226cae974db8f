package com.ralbefen.ASE.agent.faxagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.FaxDgFileInterface;
import com.ralbefen.mts.fax.incom.FaxDgFile;

import java.io.FileOutputStream;

/**
 * Script-facing fax agent. It collects recipient fields and hands records to the fax module stored
 * in the context under "_FAX_DG_FILE". In preview mode nothing reaches that module; the content is
 * only written to a preview HTML file.
 */
public class FaxAgent{

    private ScrProperties m_context = null;

    private FaxDgFileInterface m_dgFile = null;

    private String m_sRecordSeq;	//요청자료일련번호

    private String m_sCallback = null;

    private String m_sPhoneNo = null;

    private String m_sId = null;

    private String m_sName = null;

    private String m_sSlot1 = null;

    private String m_sSlot2 = null;

    private String m_sRequestDeptId ="";//요청부서

    private String m_sRequestUserId ="";//요청사용자

    private String m_sEncType = null;

    private boolean m_bPreviewYN = false;

    private int index;

    TextReader m_trReader = null;

	public FaxAgent(ScrProperties context){
		m_context = context;
		//  팩스 전송 모듈 구현체에 따른 명시적 형변환 처리
		Object dgFile = m_context.get("_FAX_DG_FILE");

		// Only these two module types are accepted. Any other value leaves m_dgFile null, so later
		// non-preview calls throw NullPointerException.
		if(dgFile instanceof  FaxDgFile) {
			m_dgFile =(FaxDgFile) dgFile;
		} else if ( dgFile instanceof com.ralbefen.mts.fax.hansol.FaxDgFile) {
			m_dgFile = (com.ralbefen.mts.fax.hansol.FaxDgFile) dgFile;
		}

        // "_PREVIEW_YN" must be present in the context, or this throws NullPointerException. "Y"
        // in either case turns preview on.
        m_bPreviewYN = ((String) m_context.get("_PREVIEW_YN")).equalsIgnoreCase("Y");

		// index numbers this agent's HTML files. send(FaxData) increments it before use, so the
		// first file gets 000001.
		index = 0;
	}

	/**
	 * 팩스 전송 Mime 파일 생성 flag 설정
	 * @param sMimeSave TRUE 또는 FALSE
	 */
	public synchronized void setMimeSave(String sMimeSave) throws Exception {
		// Module settings are skipped in preview mode because nothing is sent.
		if(m_bPreviewYN) return;

        boolean bMimeSave = false;

        // Only the exact text "TRUE" enables saving; "true" or anything else disables it.
        if (sMimeSave.equals("TRUE"))
            bMimeSave = true;
        else
        	bMimeSave = false;

		m_dgFile.setMimeSave(bMimeSave);
	}

	/**
	 * 전송 중이던 화일에 대한 bak화일을 지우지 않고 유지한다.
	 */
	public void undeleteSpool()
	{
        if(m_bPreviewYN) return;

        m_dgFile.setUndeleteSpool(true);
	}

	/**
	 * 최대 재시도 횟수를 설정
	 * @param _sRetry 최대 재시도 횟수
	 */
	public void setRetry(String _sRetry)
	{
        if(m_bPreviewYN) return;

        // Non-numeric text throws NumberFormatException.
        m_dgFile.setMaxRetry(Integer.parseInt(_sRetry));
	}

	/**
	 * 최대 재시도 횟수를 설정
	 * @param _iRetry 최대 재시도 횟수
	 */
	public void setRetry(int _iRetry)
	{
        if(m_bPreviewYN) return;

        m_dgFile.setMaxRetry(_iRetry);

	}

	/**
	 * 팩스 HTML 파일 저장 시 사용할 문자 인코딩 설정
	 * @param enc
	 */
	public void setEncType(String enc)
	{
		m_sEncType = enc;
	}


	/**
	 * 팩스에 대한 수신번호 아이디 이름 입력
	 * @param _sPhoneNo 수신번호(null 입력 않됨)
	 * @param _sId 수신자 ID(null 입력 않됨)
	 * @param _sName 수신자 이름(null 입력 않됨)
	 */
	public void setRcpt(String _sPhoneNo, String _sId, String _sName){

        // The record sequence defaults to "0" and both slots to empty; the full overload turns the
        // empty slots into " ".
        setRcpt(_sPhoneNo, _sId, _sName,"0","","");

	}

	/**
	 * 팩스에 대한 수신번호 아이디 이름 입력
	 * @param _sPhoneNo 수신번호(null 입력 않됨)
	 * @param _sId 수신자 ID(null 입력 않됨)
	 * @param _sName 수신자 이름(null 입력 않됨)
	 */
	public void setRcpt(String _sPhoneNo, String _sId, String _sName, String sRecordSeq){

        setRcpt(_sPhoneNo, _sId, _sName, sRecordSeq,"","");

	}

	/**
	 * 팩스에 대한 수신번호 아이디 이름 입력
	 * @param _sPhoneNo 수신번호(null 입력 않됨)
	 * @param _sId 수신자 ID(null 입력 않됨)
	 * @param _sName 수신자 이름(null 입력 않됨)
	 */
	public void setRcpt(String _sPhoneNo, String _sId, String _sName, String sRecordSeq, String slot1){

        setRcpt(_sPhoneNo, _sId, _sName, sRecordSeq,slot1,"");

		m_sId = _sId;
		if(m_sId.equals("")) {
			m_sId = new String(" ");
		}
		m_sName = _sName;
		if(m_sName.equals("")) {
			m_sName = new String(" ");
		}

	}

	/**
	 * Empty phone, id, name, slots and record sequence are each replaced with a single space, so
	 * none reaches the module as an empty string. A null argument throws NullPointerException.
	 */
	public void setRcpt(String _sPhoneNo, String _sId, String _sName, String sRecordSeq, String slot1, String slot2){

		m_sPhoneNo = _sPhoneNo;
		//수신번호에서 숫자 이외의 문자를 제거한다.
		m_sPhoneNo = correctPhoneNo(_sPhoneNo);
		if(m_sPhoneNo.equals("")) {
			m_sPhoneNo = " ";
		}
		m_sId = _sId;
		if(m_sId.equals("")) {
			m_sId = new String(" ");
		}
		m_sName = _sName;
		if(m_sName.equals("")) {
			m_sName = new String(" ");
		}

		//fax쎙션슬롯1
		slot1 = slot1.trim();
		if(slot1.equals("")||slot1 == null) {
			slot1 = " ";
		}

		//fax쎙션슬롯2
		slot2 = slot2.trim();
		if(slot2.equals("")||slot2 == null) {
			slot2 = " ";
		}

		//요청자료일련번호
		sRecordSeq = sRecordSeq.trim();
		if(sRecordSeq.equals("")||sRecordSeq == null) {
			sRecordSeq = " ";
		}

		m_sRecordSeq = sRecordSeq;
		m_sSlot1 = slot1;
		m_sSlot2 = slot2;


		// The reader is fetched once and kept until close().
		if (m_trReader == null) {
			m_trReader = (TextReader)m_context.get("record");
		}

	}

	/**
	 * 팩스 전송 자료를 전송한다.(메모리자료없으면 안됨)
	 * @param _sMsg 팩스 전송자료
	 */
	public void send(String _sMsg)  throws Exception {
        if(m_bPreviewYN) return;

    	// The request department and user stay "" unless changed, so they are sent as " ".
    	m_sRequestDeptId = m_sRequestDeptId.trim();
    	if(m_sRequestDeptId.equals("")||m_sRequestDeptId == null) {
    		m_sRequestDeptId = " ";
    	}
    	m_sRequestUserId = m_sRequestUserId.trim();
    	if(m_sRequestUserId.equals("")||m_sRequestUserId == null) {
    		m_sRequestUserId = " ";
    	}
		if (_sMsg == null) _sMsg = new String("");

		if (m_trReader == null) {
			m_trReader = (TextReader)m_context.get("record");
		}

		//일반 라인파일처리
		if (m_context.get("record") instanceof TextReader) {
			// With a line reader, a record is sent only when it has a sequence; otherwise this
			// call does nothing. The sequence is zero-padded to 10 characters.
			if (m_trReader!=null && m_trReader.getSeq() != null) {

				m_dgFile.send(Sprintf.format(m_trReader.getSeq(),10,'0'),m_sPhoneNo, m_sId, m_sName, _sMsg.trim(), m_sSlot1, m_sSlot2, m_sRequestDeptId, m_sRequestUserId);
			}
		//일반 프로시져 처리(직접테이블 조회방식 reader프로시져 파일 처리)
		} else {
			// Without a line reader, a fixed all-zero list sequence is used.
			m_dgFile.send("0000000000",m_sPhoneNo, m_sId, m_sName, _sMsg.trim(), m_sSlot1, m_sSlot2, m_sRequestDeptId, m_sRequestUserId);
		}

	}

    public void send(FaxData fd) throws Exception {
		String attachFile = null;

        if(m_bPreviewYN) {
            previewSend(fd);
        }
        else {
			// index must be incremented before makeHtml, which builds the file name from it.
			index++;
			fd.setIndex(index);
			fd.setTid((String)m_context.get("_TID"));
			// "_CAMPAIGN_NO" and "_RESULT_SEQ" must be numeric strings, or parsing throws.
			fd.setServiceNo(Integer.parseInt((String)m_context.get("_CAMPAIGN_NO")));
			fd.setResultSeq(Long.parseLong((String)m_context.get("_RESULT_SEQ")));
			fd.setServiceType((String)m_context.get("_CLIENT"));
            makeHtml(fd);
            if (m_trReader == null) {
				m_trReader = (TextReader)m_context.get("record");
			}
            if (m_trReader!=null && m_trReader.getSeq() != null) {
                fd.setListSeq(Sprintf.format(m_trReader.getSeq(),10,'0'));
            }
            else{
                // Without a reader sequence, the list sequence falls back to "0000000001".
                fd.setListSeq("0000000001");
            }
            m_dgFile.send(fd);
        }

	}

	public void open(){
	}

	/**
	 * 팩스 전송 종료로 화일 수신자의 경우 화일을 닫는다.
	 */
	public void close()  throws Exception {
        if(m_bPreviewYN) return;

		// The reader is dropped after commit, so the next send or setRcpt fetches it again from
		// the context.
		m_dgFile.commit();

		//팩스 리소스 해제
		m_trReader = null;
	}

	//문자라인발송시 여기서 phoneNo를 수정한다. ex)010-009-0098 -> 0100090098
	private String correctPhoneNo(String _sOldPhoneNo){
		int iSize = _sOldPhoneNo.length();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < iSize; i++) {
			char c = _sOldPhoneNo.charAt(i);
			if (isDigit(c)) sb.append(c);
		}
		return sb.toString();
	}

    private boolean isDigit(char _c){
      return "0123456789".indexOf(_c) >= 0;
    }



    /**
     * Writes the body to <_SPOOL>/fax/<_TID><_CLIENT>_<index>.html and overwrites any existing
     * file. For example, TID "T1", client "EM" and index 7 give T1EM_000007.html. fd keeps only
     * the file name, without the directory. A null encoding uses the platform default charset.
     */
    public void makeHtml(FaxData fd )  throws Exception
    {
		StringBuffer fileName = new StringBuffer();
		FileOutputStream fos = null;
		String attachFile = null;
		fileName.append((String)m_context.get("_SPOOL")).
			append("/fax/").
			append((String)m_context.get("_TID")).
			append((String)m_context.get("_CLIENT")).
			append("_").
			append(Sprintf.format(index,6,'0')).
			append(".html");

    	try {
    		fos = new FileOutputStream(fileName.toString());
    		if (m_sEncType != null) {
        		fos.write(fd.getContent().getBytes(m_sEncType));
      		} else {
        		fos.write(fd.getContent().getBytes());
      		}

			// The attachment name is set only after the write succeeded.
			attachFile = (String)m_context.get("_TID") + (String)m_context.get("_CLIENT") + "_" + Sprintf.format(index,6,'0') + ".html";
			fd.setAttachFile(attachFile);

    	} catch (Exception e) {
    		throw e;
    	} finally {
      		IOUtil.closeQuietly(fos);
    	}
      
    }

    //미리보기에서의 팩스 전송
    public void previewSend(FaxData fd)  throws Exception {
        FileOutputStream fos = null;
        StringBuffer bfFileFullPathName = new StringBuffer();
        StringBuffer FileName = new StringBuffer();
        try {
            FileName.append(m_context.get("_TID")).append("_")
                    .append((String)m_context.get("_CUSTOMER_NIC"));

            bfFileFullPathName
                .append(Config.getSpool())
                .append("/preview/fax/")
                .append(FileName.toString());

            fos = new FileOutputStream(bfFileFullPathName.toString()+".html",false);
            fos.write(fd.getContent().getBytes());

        } catch (Exception ex) {
            throw ex;

        } finally {
          IOUtil.closeQuietly(fos);
        }
	}

}

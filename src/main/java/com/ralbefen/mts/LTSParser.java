package com.ralbefen.mts;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.dto.Job;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LTSListener가 받은 소켓 하나의 작업 접수 명령을 처리한다.
 *
 * <pre>
 * S: 220 MTS service ready
 * C: _KEY=value                         S: 250 OK
 * C: DATA HANDLER | TEMPLATE[_alias] | LIST i   S: 354 ...  (raw lines, "." alone ends)  S: 250 OK
 * C: RECOVER&lt;tid&gt; | RECOVER&lt;sid&gt;/&lt;tid&gt;      S: 250 ... | 550 ...
 * C: COMMIT                             S: 250 commit OK | 550 reason
 * C: QUIT                               S: 221 ...
 * </pre>
 */
public class LTSParser extends Thread {

	/** 로거 */
	private static final Logger logger = LoggerFactory.getLogger(LTSParser.class);

	/** 접수 시 반드시 있어야 하는 명령 키 (_STATUS는 접수 시 R로 설정) */
	private static final String[] REQUIRED_KEYS = { "_TID", "_CLIENT", "_TYPE", "_CHANNEL_TYPE", "_SEND_MODE",
			"_MESSAGE_THREAD_NUM", "_TOTAL_COUNT", "_MERGE_MAKE_DONE", "_JOB_CLASS", "_CAMPAIGN_NO", "_RESULT_SEQ",
			"_HANDLER_TYPE", "_HANDLER", "_PREVIEW_YN" };

	/** 템플릿 키: _TEMPLATE 또는 _TEMPLATE_alias (SpoolFileUtil.delTemplateFile과 같은 이름 규칙) */
	private static final String TEMPLATE_KEY = "_TEMPLATE(_[A-Za-z0-9]+)?";

	/** 소켓 */
	private Socket m_sck;

	/** 소켓 출력 스트림 */
	private PrintWriter m_pwOut;

	/** 소켓 입력 스트림 */
	private BufferedReader m_brIn;

	/** 입력부분 라인 문자열 */
	private String line;

	/** 접수 요청 IP */
	private String m_sRequesterIp;

	/** 접수 중인 작업 명령 */
	private Hashtable<String, Object> m_htCommand = new Hashtable<String, Object>();

	/** DATA LIST로 받은 리스트 (핸들러 index -> 스풀의 임시 파일) */
	private TreeMap<Integer, File> m_tmLists = new TreeMap<Integer, File>();

	/** RECOVER로 스풀에서 복구한 작업이면 true (스풀 파일을 다시 쓰지 않는다) */
	private boolean m_bRecover = false;

	public LTSParser(Socket sck) {
		m_sck = sck;
	}

	/**
	 * 소켓으로 받은 명령을 한 줄씩 읽어 처리하고 응답한다.
	 */
	public void run() {
		try {
			m_sRequesterIp = m_sck.getInetAddress().getHostAddress();
			m_pwOut = new PrintWriter(m_sck.getOutputStream(), true);

			if (Config.useFileEncoding())
				m_brIn = new BufferedReader(new InputStreamReader(m_sck.getInputStream(), Config.getFileEncoding()));
			else
				m_brIn = new BufferedReader(new InputStreamReader(m_sck.getInputStream()));

			m_pwOut.println("220 MTS service ready");

			while ((line = m_brIn.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				String rtnMessage;
				try {
					rtnMessage = parser();
				} catch (EOFException e) {
					throw e;
				} catch (Exception e) {
					logger.error("LTSParser " + m_sRequesterIp + " " + line + ": " + e);
					Log.logErr(m_sRequesterIp, e);
					rtnMessage = "550 " + (e.getMessage() != null ? e.getMessage() : e.toString());
				}
				m_pwOut.println(rtnMessage);
				if (rtnMessage.startsWith("221")) // quit
					break;
			}
		} catch (Exception e) {
			logger.error("LTSParser.run() " + m_sRequesterIp + ": ", e);
			Log.logErr(m_sRequesterIp, e);
		} finally {
			clearLists();
			IOUtil.closeQuietly(m_pwOut);
			IOUtil.closeQuietly(m_brIn);
			IOUtil.closeQuietly(m_sck);
			m_sck = null;
		}
	}

	/**
	 * 수신한 명령 한 줄을 처리한다.
	 * @return 응답 메시지
	 */
	private String parser() throws Exception {
		String sUpper = line.trim().toUpperCase();

		if (line.startsWith("_") && line.indexOf('=') > 1) { // _KEY=value
			m_htCommand.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1));
			return "250 OK";
		}
		else if (sUpper.startsWith("DATA ")) {
			return data(line.trim().substring(5).trim());
		}
		else if (sUpper.startsWith("RECOVER")) {
			return recover(line.trim().substring(7).trim());
		}
		else if (sUpper.equals("COMMIT")) {
			return commit();
		}
		else if (sUpper.equals("QUIT")) {
			return "221 Request Completed";
		}
		return "500 unknown command";
	}

	/**
	 * DATA HANDLER, DATA TEMPLATE[_alias], DATA LIST i: "." 한 줄까지 읽는다.
	 */
	private String data(String sName) throws Exception {
		String sUpper = sName.toUpperCase();
		String sKey = null;
		int iListIndex = -1;

		if (sUpper.equals("HANDLER")) {
			sKey = "_HANDLER";
		} else if (sUpper.startsWith("TEMPLATE") && ("_TEMPLATE" + sName.substring(8)).matches(TEMPLATE_KEY)) {
			sKey = "_TEMPLATE" + sName.substring(8);
		} else if (sUpper.startsWith("LIST ") && sName.substring(5).trim().matches("[0-9]+")) {
			iListIndex = Integer.parseInt(sName.substring(5).trim());
		} else {
			return "501 unknown data name: " + sName;
		}
		m_pwOut.println("354 send " + sName + ", end with <CRLF>.<CRLF>");

		if (sKey != null) {
			StringBuilder sb = new StringBuilder();
			String s;
			while (!".".equals(s = readDataLine())) {
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(s);
			}
			m_htCommand.put(sKey, sb.toString());
		} else {
			// 리스트는 크므로 스풀의 임시 파일로 바로 쓴다 (TextReader와 같은 기본 charset, line.separator)
			File dir = new File(Config.getMTSSpool());
			dir.mkdirs();
			File f = File.createTempFile("lts", ".tmp", dir);
			File old = m_tmLists.put(iListIndex, f);
			if (old != null)
				old.delete();
			Writer w = new OutputStreamWriter(new FileOutputStream(f));
			try {
				String s;
				while (!".".equals(s = readDataLine())) {
					w.write(s);
					w.write(System.lineSeparator());
				}
			} finally {
				IOUtil.closeQuietly(w);
			}
		}
		return "250 OK";
	}

	private String readDataLine() throws Exception {
		String s = m_brIn.readLine();
		if (s == null)
			throw new EOFException("connection closed in DATA");
		return s;
	}

	/**
	 * RECOVER&lt;tid&gt; 또는 RECOVER&lt;sid&gt;/&lt;tid&gt;: 해당 sid 스풀의 .arg, .rec, 핸들러, 템플릿 파일로 명령을 다시 만든다.
	 * 다른 서버의 리스트 파일(&lt;tid&gt;_i.lst)은 TextReader가 읽는 이 서버의 스풀로 옮긴다.
	 */
	private String recover(String sArg) throws Exception {
		String sSid = Config.getSid();
		String sTid = sArg;
		if (sArg.indexOf('/') != -1) {
			sSid = sArg.substring(0, sArg.indexOf('/')).trim();
			sTid = sArg.substring(sArg.indexOf('/') + 1).trim();
		}
		if (sTid.length() == 0)
			throw new Exception("no service id");
		checkNotWorking(sTid);

		File dir = new File(Config.getMTSSpool(sSid));
		File fArg = new File(dir, new File(SpoolFileUtil.getArgumentFileName(sTid)).getName());
		if (!fArg.exists())
			throw new Exception(sTid + " not in spool of " + sSid);

		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		readKeyValues(fArg, ht);
		File fRec = new File(dir, new File(SpoolFileUtil.getRecoveryFileName(sTid)).getName());
		if (fRec.exists())
			readKeyValues(fRec, ht); // 진행 정보 (offset, 상태, 결과)가 .arg보다 우선

		String sType = (String) ht.get("_HANDLER_TYPE");
		if (sType == null)
			throw new Exception("no _HANDLER_TYPE in " + fArg.getName());
		File fHan = new File(dir, new File(SpoolFileUtil.getHandlerFileName(sTid, sType)).getName());
		if (!fHan.exists())
			throw new Exception("no handler file " + fHan.getName());
		ht.put("_HANDLER", new String(Files.readAllBytes(fHan.toPath())));

		String sExt = new File(SpoolFileUtil.getTemplateFileName(sTid, sType, null)).getName().substring(sTid.length() + 1);
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("T" + sTid) && names[i].endsWith(sExt)) {
				String sKey = "_TEMPLATE" + names[i].substring(sTid.length() + 1, names[i].length() - sExt.length());
				if (sKey.matches(TEMPLATE_KEY))
					ht.put(sKey, new String(Files.readAllBytes(new File(dir, names[i]).toPath())));
			} else if (names[i].matches(sTid + "_[0-9]+\\.lst") && !dir.equals(new File(Config.getMTSSpool()))) {
				Files.move(new File(dir, names[i]).toPath(), new File(Config.getMTSSpool(), names[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		ht.put("_RECOVER_SERVER_SID", sSid);

		clearLists();
		m_htCommand = ht;
		m_bRecover = true;
		return "250 recover " + sSid + "/" + sTid + " OK";
	}

	/**
	 * "_KEY=value" 줄을 읽는다. MonitorInfo.save가 빈 값을 "null"로 쓰므로 그 값은 건너뛴다.
	 */
	private void readKeyValues(File f, Hashtable<String, Object> ht) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		try {
			String s;
			while ((s = br.readLine()) != null) {
				int iPos = s.indexOf('=');
				if (s.startsWith("_") && iPos > 1 && !"null".equals(s.substring(iPos + 1)))
					ht.put(s.substring(0, iPos), s.substring(iPos + 1));
			}
		} finally {
			IOUtil.closeQuietly(br);
		}
	}

	private void checkNotWorking(String sTid) throws Exception {
		if (JobManager.getJob(sTid) != null || JobManager.hasScheduleJob(sTid)
				|| (Config.isVerifyList() && ValidatorManager.getJob(sTid) != null))
			throw new Exception(sTid + " service working");
	}

	/**
	 * 필수 키를 확인하고 스풀 파일을 쓴 뒤 작업을 큐에 넣는다.
	 */
	private String commit() throws Exception {
		Hashtable<String, Object> ht = m_htCommand;
		String sTid = (String) ht.get("_TID");
		String sType = (String) ht.get("_TYPE");
		String sChannel = (String) ht.get("_CHANNEL_TYPE");
		// 리스트 검증은 새로 접수한 스케줄 메일만 (복구 작업은 검증이 리스트 offset을 0으로 되돌린다)
		boolean bVerify = !m_bRecover && Config.isVerifyList() && "SCHEDULE".equalsIgnoreCase(sType) && "M".equals(sChannel);

		for (int i = 0; i < REQUIRED_KEYS.length; i++) {
			if (ht.get(REQUIRED_KEYS[i]) == null)
				throw new Exception("missing " + REQUIRED_KEYS[i]);
		}
		if (bVerify && (ht.get("_LIST_INDEX") == null || ht.get("_LIST_OFFSET") == null))
			throw new Exception("missing _LIST_INDEX or _LIST_OFFSET (list.verify)");
		if (!sTid.matches("[0-9]{16,}"))
			throw new Exception("bad _TID " + sTid + " (15-digit no + result seq)");
		Integer.parseInt(sTid.substring(0, 15));
		Long.parseLong(sTid.substring(15));
		if (sChannel.length() != 1 || "MSTFABCP".indexOf(sChannel) == -1)
			throw new Exception("bad _CHANNEL_TYPE " + sChannel);
		int iThreads = Integer.parseInt((String) ht.get("_MESSAGE_THREAD_NUM"));
		if (iThreads < 1)
			throw new Exception("bad _MESSAGE_THREAD_NUM " + iThreads);
		for (Iterator<Integer> it = m_tmLists.keySet().iterator(); it.hasNext();) {
			int idx = it.next();
			if (idx >= iThreads)
				throw new Exception("LIST " + idx + " beyond _MESSAGE_THREAD_NUM " + iThreads);
		}
		for (Enumeration<String> e = ht.keys(); e.hasMoreElements();) {
			String sKey = e.nextElement();
			if (sKey.startsWith("_TEMPLATE") && !sKey.matches(TEMPLATE_KEY))
				throw new Exception("bad template key " + sKey);
		}
		checkNotWorking(sTid);

		ht.remove("_MONITOR_INFO");
		ht.put("_STATUS", "R"); // 접수된 작업은 대기(Ready) 상태
		MonitorInfo info = new MonitorInfo(ht);

		if (!m_bRecover)
			writeSpoolFiles(ht, sTid);

		ht.put("_MONITOR_INFO", info);
		info.setStatusReady(); // 스케줄 작업은 .rec 파일이 이때 생긴다

		Job job = new Job();
		job.setJobCommand(ht);

		Log.logAccept(sTid, m_bRecover ? "RECOVER " + ht.get("_RECOVER_SERVER_SID") : "COMMIT");

		// 같은 연결로 다음 작업을 받을 수 있도록 큐에 넣기 전에 초기화 (같은 작업을 두 번 넣지 않게)
		m_htCommand = new Hashtable<String, Object>();
		m_tmLists.clear();
		m_bRecover = false;

		if (bVerify)
			ValidatorManager.enQueue(job);
		else
			JobManager.enQueue(job);
		if (Config.isTrace())
			logger.info("[LTSParser] " + sTid + " accepted\r\n" + JobManager.getJobList());
		return "250 commit OK";
	}

	/**
	 * 핸들러(H&lt;tid&gt;.han|.groovy), 템플릿(T&lt;tid&gt;[_alias].tem|.gtem), 리스트(&lt;tid&gt;_i.lst),
	 * 인자 파일(&lt;tid&gt;.arg: 핸들러와 템플릿을 뺀 명령, "_KEY=value\r\n")을 스풀에 쓴다.
	 */
	private void writeSpoolFiles(Hashtable<String, Object> ht, String sTid) throws Exception {
		String sType = (String) ht.get("_HANDLER_TYPE");
		new File(Config.getMTSSpool()).mkdirs();

		Files.write(new File(SpoolFileUtil.getHandlerFileName(sTid, sType)).toPath(), ((String) ht.get("_HANDLER")).getBytes());

		StringBuilder sbArg = new StringBuilder();
		for (Enumeration<String> e = ht.keys(); e.hasMoreElements();) {
			String sKey = e.nextElement();
			Object value = ht.get(sKey);
			if (sKey.startsWith("_TEMPLATE")) {
				String sAlias = sKey.length() > 9 ? sKey.substring(9) : null;
				Files.write(new File(SpoolFileUtil.getTemplateFileName(sTid, sType, sAlias)).toPath(), ((String) value).getBytes());
			} else if (!sKey.equals("_HANDLER") && value instanceof String) {
				sbArg.append(sKey).append('=').append(value).append("\r\n");
			}
		}

		for (Map.Entry<Integer, File> e : m_tmLists.entrySet()) {
			Files.move(e.getValue().toPath(), new File(SpoolFileUtil.getListFileName(sTid, e.getKey())).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}

		Files.write(new File(SpoolFileUtil.getArgumentFileName(sTid)).toPath(), sbArg.toString().getBytes());
	}

	/** 커밋되지 않은 리스트 임시 파일을 지운다. */
	private void clearLists() {
		for (Iterator<File> it = m_tmLists.values().iterator(); it.hasNext();)
			it.next().delete();
		m_tmLists.clear();
	}
}

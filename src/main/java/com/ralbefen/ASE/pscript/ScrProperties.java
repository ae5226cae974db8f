package com.ralbefen.ASE.pscript;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.security.des.Des;
import com.ralbefen.common.security.des.xCryption;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ScrProperties 
 * (Script Properties)
 * Script Emulation상에서 Context값을 담고 있는 instance.
 * 
 * - m_htNameValue : 이름, 값을 보관
 * - m_vctResource : 해제할 resource를 보관
 * </pre>
 */
public class ScrProperties {
	private static final Logger logger = LoggerFactory.getLogger(ScrProperties.class);
	private Hashtable m_htNameValue;
	/**
	 * Only ResourceFree objects may be added here.
	 */
	private Vector m_vctResource;

	public ScrProperties() {
		m_htNameValue = new Hashtable();
		m_vctResource = new Vector();
	}

//	 Script 실행 중 지정한 초만큼 잠시 쉬어가도록 하는 메서드.
	public void sleep(int iSec) {
		try {
			// iSec * 1000 is int arithmetic and overflows above 2147483 seconds. A negative value
			// throws, and the exception is only logged.
			Thread.sleep(iSec * 1000);
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.info("[ScrProperties]" + e.toString());
		}
	}

	/**
	 * 문자열 값을 가진 context 항목을 로그로 출력한다.
	 */
	public void dump() {
		StringBuffer sbTmp = new StringBuffer();

		sbTmp.append("[context][value]");
		Enumeration enu = m_htNameValue.keys();
		while (enu.hasMoreElements()) {
			String sKey = (String) enu.nextElement();
			Object obj = m_htNameValue.get(sKey);
			if (obj instanceof String) {
				// Entries are appended with no separator; non-String values are skipped.
				sbTmp.append(sKey).append("=").append((String) obj);
			}
		}
		logger.info(sbTmp.toString());
	}

	/**
	 * 해당 key의 속성값을 얻는다.
	 * 
	 * @param _objKey
	 *            속성 key값
	 */
	public Object get(Object _objKey) {
		return m_htNameValue.get(_objKey);
	}
	
	public Object get(String key, TextReader tr) throws ASEException, ArrayIndexOutOfBoundsException, NullPointerException {
		Object obj = m_htNameValue.get(key);
		if(obj == null || !(obj instanceof String)) {
			return obj;
		}
		String str = (String)obj;
		// Each <%=description=%> is replaced by the TextReader value of the field whose
		// description matches. For example, "Hi <%=Name=%>!" becomes "Hi " plus the value of
		// Name's field plus "!".
		if(str.matches(".*<%=.+=%>.*")) {
			//semantic substituting 필요함
			String head = "<%=";
			String tail = "=%>";
			int bidx = str.indexOf(head);
			int eidx = -1;
			String newStr = str;
			String semanticDesc;
			//토크나이징 해야함
			while(bidx>-1) {
				// Skip the three characters of "<%=".
				bidx += 3; 
				eidx = str.indexOf(tail, bidx);
				if(eidx == -1) break;
				
				//semantic 텍스트 가져오기
				semanticDesc = str.substring(bidx, eidx);
				String fieldName = getFieldName(semanticDesc);
				// A name written in single quotes has them stripped, e.g. 'F1' becomes F1.
				if(fieldName.charAt(0) == '\'' && fieldName.charAt(fieldName.length()-1) == '\'') {
					fieldName = fieldName.replaceFirst("^'", "").replaceFirst("'$", "");
				}
				
				//semantic replacing
				try {
					// replace substitutes every occurrence in newStr, while positions are still
					// searched in the original str.
					newStr = newStr.replace("<%="+semanticDesc+tail, tr.getString(fieldName));
				} catch(NullPointerException npe) {
					logger.error("field name["+fieldName+"]'s value is null");
					throw npe;
				}
				
				bidx = str.indexOf(head, eidx);
			}
			return newStr;
		} else {
			return str;
		}
	}
	
	private Map<String, String> semanticMap;
	public String getFieldName(String semanticDesc) throws ArrayIndexOutOfBoundsException {
		// Built once on first use from the context at that time; later changes to the field lists
		// are not seen.
		if(semanticMap == null) {
			initSemanticMap();
		}
		return semanticMap.get(semanticDesc);
	}
	private void initSemanticMap() {
		semanticMap = new HashMap<String, String>();
		//필드네임, 필드 설명 추출
		String fieldNames = (String)m_htNameValue.get("_FIELD_NAMES");
		String[] nameArr = fieldNames.split("\t");
		String fieldDesc = (String)m_htNameValue.get("_FIELD_DESCRIPTIONS");
		String[] descArr = fieldDesc.split("\t");
		int len = nameArr.length;
		int i = 0;
		//키: 필드 설명, 밸류: 필드 이름
		try {
			for(; i<len; i++) {
				// Names and descriptions are paired by tab position. A description list shorter
				// than the name list throws here; a duplicate description keeps the last name.
				semanticMap.put(descArr[i], nameArr[i]);
			}
		} catch(ArrayIndexOutOfBoundsException ae) {
			logger.error("while initializing semantic map, ArrayIndexOutOfBoundsException occurred. "+ae.getMessage());
			logger.error("field names ["+fieldNames+"]");
			logger.error("field descriptions ["+fieldDesc+"]");
			logger.error("previous value. field name: "+nameArr[i-1]+", field description: "+descArr[i-1]);
			throw ae;
		}
	}

	/**
	 * 해당 key의 속성값을 제거한다.
	 * 
	 * @param _objKey
	 *            속성 key값
	 */
	public void remove(Object _objKey) {
		m_htNameValue.remove(_objKey);
	}

	/**
	 * key에 해당하는 속성값을 저장한다. (Value가 null일 경우
	 * <B>NullPointerException</B>을 발생시킨다.)
	 * 
	 * @param key
	 *            속성이름
	 * @param value
	 *            속성값
	 */
	public void put(Object key, Object value) {
		if (value == null) {
			// Rejected here so the message names the key; Hashtable would throw without it.
			throw new NullPointerException("value of \"" + key + "\" is null");
		} else {
			m_htNameValue.put(key, value);
		}
	}

	/**
	 * Container를 clear한다.
	 */
	public void clear() {
		m_htNameValue.clear();
	}
	
	public static void clear(ScrProperties prop) {
		if (prop != null) {
			prop.clear();
		}
	}

	/**
	 * Collection의 값들을 Enumeration 방식으로 얻는다.
	 * 
	 * @see Hashtable#elements()
	 * @return 센트리 값들에 대한 Enumeration
	 */
	public Enumeration propertyNames() {
		return m_htNameValue.elements();
	}

	/**
	 * Collection의 Key값들을 Enumeration 방식으로 얻는다.
	 * 
	 * @see Hashtable#keys()
	 * @return 센트리 값들에 대한 Enumeration
	 */
	public Enumeration keys() {
		return m_htNameValue.keys();
	}

	/**
	 * Starts at 1 and increments on each call.
	 */
	int m_iUniqueIndex = 1;

	public int getUniqueIndex() {
		return m_iUniqueIndex++;
	}
	
	public String getURLEncodedString(String sKey) {
		// The single-argument URLEncoder.encode uses the platform default charset.
		return URLEncoder.encode((String) get(sKey));
	}
	
	public String getEncryptedString(String sKey) {
		String strKey = Config.getWiseuKey();
		BASE64Encoder enc = new BASE64Encoder();
		
		String aria = "";
		byte[] des = null;
		
		String encryptedAlgorithm =  Config.getEncryptedAlgorithm();
		
		if("aria".equals(encryptedAlgorithm)){
			if(strKey == null){
				aria = Aria.wiseuEncrypt((String) get(sKey));
			}else{
				aria = Aria.wiseuEncrypt((String) get(sKey));
			}
			// Each branch adds its own prefix, which records which encoding produced the value.
			return "mnwisesa" + aria.trim();
		}else if("des".equals(encryptedAlgorithm)){
			des = Des.encrypt(strKey, (String) get(sKey));
			return "desonly" + xCryption.byteArrayToHex(des).trim();
		}else{	
			// Any algorithm other than "aria" or "des" falls back to Base64 of the default-charset
			// bytes.
			return "ralbefen64" + enc.encodeBuffer(((String) get(sKey)).getBytes()).trim();
		}
		
	}

	public void addResource(Object obj) {
		m_vctResource.add(obj);
	}

	public void freeAllResource() {
		for (int i = 0; i < m_vctResource.size(); i++) {
			((ResourceFree) m_vctResource.get(i)).free();
		}
		m_vctResource.removeAllElements();
		// The resource list becomes null, so a later addResource or freeAllResource throws
		// NullPointerException.
		m_vctResource = null;
	}
	
	public static void freeQuietly(ScrProperties scrProp) {
		if (scrProp != null) {
			// Resources are freed before the values are cleared.
			scrProp.freeAllResource();
			scrProp.clear();
		}
	}

	/**
	 * <pre>
	 * public int getInt(String name)
	 * name의 값을 integer 형으로 변환하여 reterun 한다.
	 * name = context
	 * </pre>
	 */
	public int getInt(String name) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt((String) get(name));
	}

	/**
	 * <pre>
	 * getLong(String name)
	 * name의 값을 long 형으로 변환하여 reterun 한다.
	 * name = context  
	 * </pre>
	 */
	public long getLong(String name) {
		long lValue = 0;

		try {
			// A missing or unparsable value yields 0 and is only logged.
			lValue = Long.parseLong((String) get(name));
		} catch (Exception e) {
			logger.info("context.getInt(\"" + name + "\") => " + e.getMessage());
		}

		return lValue;
	}

	/**
	 * getCurrentDate()
	 * 현재 날짜와 시간(시스템의 날짜와시간 )을 SDF. SimpleDateFormat 으로 변환후 return한다.
	 * SimpleDateFormat의 export된 날짜 및 시간 symbol예는 다음과 같다. symbole사용 yyyy : 년   2004,2005,
	 * MM : 월   01~12월 dd : 일   01~31일  
	 * HH : 시간(24시간)  00~23시 
	 * mm : 분(20분, 30분을 의미) 
	 * ss : 초(00~59초)
	 * 예) getCurrentDate("yyyy-MM-dd") => 2005-08-08
	 *     getCurrentDate("HH:mm")      => 09:08
	 *     getCurrentDate("HHmmss")     => 010521 => 01시05분21초  
	 *     getCurrentDate("yyyy년MM월dd일") => 2005년01월01일 
	 */
	public String getCurrentDate(String format) {
		String str = null;

		try {
			str = DateUtil.dateToString(format, new Date());
		} catch (Exception e) {
			logger.info("context.getCurrentDate(\"" + format + "\") => "
					+ e.getMessage());
			// On a bad format the result is an empty string, never null.
			str = "";
		}

		return str;
	}

	boolean m_bTrace = false;

	public void setTrace() {
		m_bTrace = true;
	}

	public boolean getTrace() {
		return m_bTrace;
	}

	String m_strLst = null;

	public void setRecovery(String line) {
		m_strLst = line;
	}

	public void recovery() {
		logger.info("*.lst:" + m_strLst);
	}

	public String safe_getString(String sKey) {
		// Null, empty or non-String values all yield a single space, never null or empty.
		String rtn = " ";
		try {
			rtn = (String) get(sKey);
			if (rtn == null || rtn.length() == 0)
				rtn = " ";
		} catch (Exception e) {
			rtn = " ";
		}
		return rtn;
	}
}

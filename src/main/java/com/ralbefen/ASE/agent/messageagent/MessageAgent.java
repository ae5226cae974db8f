/*
 * Turns one message item into queued send records for an SMS/LMS/MMS job or, in preview mode,
 * copies its content into the shared script context instead. The constructor takes the target
 * queue, channel type and monitor info from the context. send then sets the item type from the
 * channel, splits long SMS text by byte weight, and queues one item per piece, with list sequence
 * and send code from the current record reader. removeImageTag is a separate step that strips
 * image tags from the context's template and publishes the image paths.
 */
package com.ralbefen.ASE.agent.messageagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageAgent {
	private static final Logger logger = LoggerFactory.getLogger(MessageAgent.class);

	private ScrProperties m_context;
	private SendTargetQueue sendTargetQueue;

	private String channelType;	
	private MonitorInfo m_info;
	private TextReader m_trReader;

	public MessageAgent(ScrProperties context) {
		m_context = context;
		sendTargetQueue = (SendTargetQueue)m_context.get("_MESSAGE_TARGET_QUEUE");
		channelType	= (String)m_context.get("_CHANNEL_TYPE");		
		m_info = (MonitorInfo) m_context.get("_M_INFO");
	}

	public void undeleteSpool() {
		m_info.setUndeleteSpool(true);
	}

	public void send(MessageBaseItem item) throws Exception {
		m_trReader = (TextReader) m_context.get("record");
		int iRecordIndex = 0;
		String _sMsg = item.getMsg();
		// Must run before the split check below, which depends on the type already being "sms".
		setType(item);		
		if("Y".equals(m_context.get("_PREVIEW_YN"))) {
			previewSend(item);
		}else {
			List<String> strDivideMsg;
			// Only sms text whose byte length exceeds the configured limit is split; lms, mms and
			// short texts, an empty message included, go out as a single piece.
			if("sms".equals(item.getType())&&(_sMsg.getBytes().length > Config.getDivideSmsLimitSize())) {
				strDivideMsg = getDivideMsg(_sMsg, Config.getDivideSmsLimitSize(),2);
			}else {
				strDivideMsg = Arrays.asList(_sMsg);
			}
			for(String msg:strDivideMsg) {
				// The first piece reuses the caller's item and later pieces are clones, so setting
				// a clone's text never overwrites an object already queued; each clone starts from
				// the first piece's values and then gets its own text and index.
				if(iRecordIndex > 0) {
					MessageBaseItem itemClone = (MessageBaseItem) item.clone();
					sendTargetQueue.putTargetQueue(itemSet(itemClone, msg, iRecordIndex));
				}else {
					sendTargetQueue.putTargetQueue(itemSet(item, msg, iRecordIndex));
				}
				iRecordIndex++;
				m_info.setMakingCount();
			}
		}
	}

	/**
	 * Stamps the piece text and its zero-based index as record sequence; when the reader exists
	 * but has no sequence, list sequence and code stay as the item held them, and with no reader
	 * the list sequence becomes "1".
	 */
	private MessageBaseItem itemSet(MessageBaseItem _item, String msg, int recordIndex) {
		_item.setMsg(msg);
		_item.setRecordSeq(Sprintf.format(recordIndex, 10, '0'));
		if (m_trReader instanceof TextReader) {
			if (m_trReader != null && m_trReader.getSeq() != null){
				_item.setListSeq(m_trReader.getSeq());
				_item.setCode(m_trReader.getSendCode());
			}
		} else {
			_item.setListSeq("1");
		}
		return _item;
	}
	private void setType(MessageBaseItem item) {
		String type = "";
		
		// _CHANNEL_TYPE must be set, since a switch on a null String throws NullPointerException;
		// codes other than "S" and "T" leave the item's type as given.
		switch(channelType) {
		case "S" :
			item.setType("sms");
			break;
		case "T":
			item.setType((item.getFileCnt() > 0) ? "mms" : "lms");
			break;
		}		
	}
	// 메시지를 바이트 기준(한글은 hangleByteSize)으로 cutMaxSize 단위로 나눈다.
	private List<String> getDivideMsg(String msg , int cutMaxSize, int hangleByteSize) {
		int weightCnt = 0;
		int sumWeightCnt = 0;
		int frontPosition = 0;
		
		List<String> alMsg = new ArrayList<>();
		int msgLength = msg.length();
		for(int i=0; i<msgLength; i++) {
			// A character that encodes to more than one byte under the platform default charset
			// weighs hangleByteSize; any other weighs 1.
			weightCnt = (msg.substring(i, i+1).getBytes().length > 1) ? hangleByteSize:1;
			// Example: "abcd" with cutMaxSize 3 sums a, b, c to 3; at d, 3+1 exceeds 3, so "abc"
			// is emitted and the next piece starts at d with weight 1; d is last, so "d" is added,
			// giving ["abc", "d"].
			if((sumWeightCnt + weightCnt) > cutMaxSize) {
				alMsg.add(msg.substring(frontPosition, i));
				frontPosition = i;
				sumWeightCnt = weightCnt;
				// With byte division switched off, only the first piece comes back and the rest of
				// the text is dropped.
				if(!Config.isDivideSmsByteYn()) {
					return alMsg;
				}
				// 마지막 글자에서 나뉜 경우 남은 글자도 추가
				if(i == (msgLength-1)) {
					alMsg.add(msg.substring(frontPosition));
				}
			}else if(i == (msgLength-1)) {
				alMsg.add(msg.substring(frontPosition, i+1));
			}else {
				sumWeightCnt+=weightCnt;
			}
			
		}		
		return alMsg;
	}

	public void open() {
	}

	public void close() {
		m_trReader = null;		
	}

	private String correctPhoneNo(String _sOldPhoneNo){
		_sOldPhoneNo = _sOldPhoneNo.replaceAll("[^0-9]","");

		if (_sOldPhoneNo.matches("\\d{10,11}")) {
			return _sOldPhoneNo;
		} else {
			return "";
		}
	}
	
	private boolean isDigit(char _c){
		return "0123456789".indexOf(_c) >= 0;
	}

	public void previewSend(MessageBaseItem item) throws Exception{
		m_context.put("contents", item.getMsg());
		m_context.put("subject", item.getSubject());
		if(item.getArrPrevFileName() != null){
			m_context.put("prevImagePath", item.getArrPrevFileName());
			m_context.put("attachImgYn", "Y");
		} else {
			m_context.put("attachImgYn", "N");
		}
	}

	/**
	 * 템플릿에서 이미지 태그를 추출하여 템플릿 정보에서 삭제 한다.
	 * @param context
	 * @throws ParserException
	 */
	public void removeImageTag(ScrProperties context) throws ParserException {
		String template = (String) context.get("_TEMPLATE");
		// Returns without touching the context when the template is blank or has no "<img", so the
		// _IMAGE_* keys keep their earlier values.
		if (StringUtil.isBlank(template) || template.indexOf("<img") == -1) return;
		Parser parser = new Parser(template);
		NodeList list = parser.extractAllNodesThatMatch(new HasAttributeFilter("img"));
		String[] filePath = new String[3];
		String[] previewFilePath = new String[3];
		for (int i = 0; i < list.size(); i++) {
			ImageTag imageTag = (ImageTag) list.elementAt(i);
			String imageUrl = imageTag.getAttribute("src");
			previewFilePath[i] = imageUrl;
			// The disk path prefixes src with _SERVER_ROOT and "/www", while the preview array
			// keeps src as written; root "/app" and src "/img/a.png" give "/app/www/img/a.png".
			filePath[i] = context.get("_SERVER_ROOT") + "/www"+imageUrl;
			// Each pass cuts from the first remaining "<img" through the next ">" after it,
			// so tags may close with ">" or "/>".
			int tagStart = template.indexOf("<img");
			int tagEnd = (tagStart > -1) ? template.indexOf(">", tagStart) : -1;
			if (tagStart > -1 && tagEnd > -1)
				template = template.replace(template.substring(tagStart, tagEnd + 1), "");
		}
		context.put("_TEMPLATE", template);
		context.put("_IMAGE_FILE_CNT", list.size());
		context.put("_IMAGE_FILE_PATHS", filePath);
		context.put("_IMAGE_PREVIEW_PATHS", previewFilePath);
	}
}

package com.ralbefen.mts.mail.util;

import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;

import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 하나 이상의 그룹아이템을 가지는 DomainGroup 클래스.
 * 
 */
public class DomainGroup {
	private static final Logger logger = LoggerFactory.getLogger(DomainGroup.class);
	private long m_lOffset = -1;
	private String m_sDomainName;
	private String m_sMailFrom;
	private Vector<DomainGroupItem> m_vecItems;
	private DomainGroupFile m_parent;
	private long m_lLastTime = -1;
	private int m_iCurrentIndex = 0;
	private String id; // 그룹이 생성된 시간

	private int m_iBindIPIndex = 0;
	private String m_sBindIp;

	/**
	 * 그룹생성시 DomainGroup를 초기화합니다.
	 */
	public void init() {
		m_iCurrentIndex = 0;
		// Resets the item cursor; id is a yyyyMMddHHmmssSSS timestamp of this call.
		id = DateUtil.dateToString("yyyyMMddHHmmssSSS", new Date());
	}

	/**
	 * parent property setter
	 * 
	 */
	public void setParent(DomainGroupFile _parent) {
		m_parent = _parent;
	}

	/**
	 * parent property getter
	 * 
	 */
	public DomainGroupFile getParent() {
		return m_parent;
	}

	/**
	 * 그룹이 가지고 있는 아이템 중 완료되지 않은 다음번째 아이템을 리턴합니다. 남은 아이템이 모두 완료된 경우 null 리턴
	 * 
	 * @return 다음 아이템, null 이 리턴되면 더이상 남은 아이템 없음을 의미.
	 */
	public DomainGroupItem getNext() {
		DomainGroupItem item = null;

		if (m_vecItems == null) {
			logger.error("m_vecItems is null ");
			return null;
		}

		int size = m_vecItems.size();
		// The cursor moves past completed items for good; only init or setCurrentIndex rewinds it.
		// Returns null once it reaches the size read at entry.
		while (true) {
			if (m_iCurrentIndex >= size)
				return null;

			item = m_vecItems.elementAt(m_iCurrentIndex++);
			if (!item.isComplete())
				break;
		}

		return item;
	}

	@Override
	public String toString() {
		StringBuffer sbRtn = new StringBuffer();
		for (int i = 0; i < m_vecItems.size(); i++) {
			DomainGroupItem item = m_vecItems.elementAt(i);
			// Each item is reparented to this group before it is serialized.
			item.setParent(this);
			if (Config.useSqlloader()) { // SqlLoader 사용 시 아이템의 현재 상태 문자열을 사용한다.
				sbRtn.append(item.toCurrentString());
			} else {
				sbRtn.append(item.toString());
			}

			item = null;
		}

		return sbRtn.toString();

	}

	/**
	 * 아이템의 messageID 를 이용해 부모 DomainGroupFile에서 컨텐츠를 가져와 리턴합니다. 아이템에는 컨텐츠에 대한 정보만 가지고 있습니다.
	 * 그러므로 컨텐츠는 부모 DomainGroupFile에서 가져오게 됩니다.
	 * 
	 * @param msgID
	 *            아이템의 messageID 값
	 * @return 컨텐츠의 string value
	 */
	public String getMessage(String msgID) {
		String rtn = null;
		// Requires setParent first; with no parent this throws NullPointerException, as do the put
		// methods.
		rtn = m_parent.getMessage(msgID);
		return rtn;
	}

	/**
	 * 그룹의 모든 아이템의 재시도 횟수를 감소시킵니다.
	 */
	public void decreaseRetryCount() {
		for (int i = 0; i < m_vecItems.size(); i++) {
			DomainGroupItem item = m_vecItems.elementAt(i);
			item.decreaseRetryCount();
		}
	}

	/**
	 * 그룹이 Complete 상태인지 반환 첫 아이템의 전송 코드가 601, 602, 610 중 하나이거나, 그룹의 모든 아이템이 Send 상태,
	 * 혹은 그룹의 Retry Count가 다 됐을 경우만 true를 반환
	 * 
	 * @return 그룹의 Complete 상태
	 */
	public boolean isComplete() {
		boolean isComplete = true;
		/**
		 * 전송 코드 601, 602, 610 은 재전송하지 않는다.
		 */
		if ("601,602,610".indexOf(m_vecItems.elementAt(0).getSendCode()) != -1) {
			return true;
		}

		if (this.getRetryCount() <= 0) {
			return true;
		}
		int size = m_vecItems.size();

		// Otherwise complete only when every item is; returns false at the first incomplete one.
		for (int i = 0; i < size; i++) {
			DomainGroupItem item = m_vecItems.elementAt(i);
			isComplete = isComplete && item.isComplete();

			if (!isComplete) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 사용이 끝난 후 메모리 정리시 호출됩니다.
	 */
	public void close() {
		CollectionUtil.clear(m_vecItems);
		// After close, most methods throw NullPointerException because the item vector and parent
		// are null.
		m_vecItems = null;

		m_parent = null;

		m_sDomainName = null;

		m_sMailFrom = null;

	}

	/**
	 * 파일에 도메인 그룹을 씁니다.
	 * 
	 * @throws Exception
	 *             파일 write 수행중 발생할 수 있는 exception
	 */
	public void putDomainGroup() throws Exception {
		m_parent.putDomainGroup(this);
	}

	/**
	 * 아이템을 부모 파일의 이 그룹의 마지막에 씁니다. 이 메소드를 사용하려면 setParent() 메소드로 그룹의 부모를
	 * 셋팅해야 합니다.
	 * 
	 * @param item
	 *            쓸 item
	 * @throws Exception
	 *             파일을 write 중 발생할 수 있는 exception
	 */
	public void putDomainGroupItem(DomainGroupItem item) throws Exception {
		m_parent.putItem(item);
	}

	/**
	 * 현재 그룹의 아이템 개수를 반환합니다.
	 * 
	 * @return 그룹의 아이템 개수
	 */
	public int counter() {
		return m_vecItems.size();
	}

	/**
	 * property getter
	 * 
	 * @return The m_lOffset value.
	 */
	public long getOffset() {
		return m_lOffset;
	}

	/**
	 * property setter
	 * 
	 * @param _Offset
	 *            The m_lOffset to set.
	 */
	public void setOffset(long _Offset) {
		m_lOffset = _Offset;
	}

	/**
	 * @return Returns the m_sDomainName.
	 */
	public String getDomainName() {
		return m_sDomainName;
	}

	/**
	 * @param name
	 *            The m_sDomainName to set.
	 */
	public void setDomainName(String name) {
		m_sDomainName = name;
	}

	/**
	 * @return Returns the m_sMailFrom.
	 */
	public String getMailFrom() {
		return m_sMailFrom;
	}

	/**
	 * @param from
	 *            The m_sMailFrom to set.
	 */
	public void setMailFrom(String from) {
		m_sMailFrom = from;
	}

	/**
	 * @return Returns the m_vecItems.
	 */
	public Vector<DomainGroupItem> getVecItems() {
		return m_vecItems;
	}

	/**
	 * @param items
	 *            The m_vecItems to set.
	 */
	public void setVecItems(Vector<DomainGroupItem> items) {
		m_vecItems = items;
	}

	/**
	 * @return Returns the m_iCurrentIndex.
	 */
	public int getCurrentIndex() {
		return m_iCurrentIndex;
	}

	/**
	 * @param currentIndex
	 *            The m_iCurrentIndex to set.
	 */
	public void setCurrentIndex(int currentIndex) {
		m_iCurrentIndex = currentIndex;
	}

	/**
	 * 그룹의 재시도 횟수를 반환
	 * 
	 * @return 재시도 횟수
	 */
	public int getRetryCount() {
		// The first item's count is taken as the group's; decreaseRetryCount lowers every item's
		// count, the first included.
		return m_vecItems.elementAt(0).getRetryCount();
	}

	/**
	 * @return Returns the m_lLastTime.
	 */
	public long getLastTime() {
		return m_lLastTime;
	}

	/**
	 * @param lastTime
	 *            The m_lLastTime to set.
	 */
	public void setLastTime(long lastTime) {
		m_lLastTime = lastTime;
	}

	public String getBindIp() {
		return m_sBindIp;
	}

	public void setBindIp(String _ip) {
		m_sBindIp = _ip;
	}

	public int getBindIpIndex() {
		return m_iBindIPIndex;
	}

	public void setBindIpIndex(int _index) {
		m_iBindIPIndex = _index;
	}
}

package com.ralbefen.mts.push;

/**
 * <code>PushSendCodeDTO</code>클래스는 HUMMINGBIRD 결과 처리를 위해 사용되는 객체이다. 
 *
 */
public class PushSendCodeDTO {
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String m_sDomain = null;
	/**
	 * Counters start at zero. Each Cnt_ field is named after the result code it tallies, and
	 * Cnt_Total holds the target count computed by the system.
	 */
	public int Cnt_Total = 0;       // 산출된 전체 타겟 수 : 시스템
	public int Cnt_250 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : success(Device에서 수신)
	public int Cnt_550 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : nosuchuser(Device ID invalid)
	public int Cnt_554 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : user not found(Map이 없는 device인 경우)
	public int Cnt_700 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : reliable queue에 저장(다시 보냄)
	public int Cnt_701 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : socket time out error(다시 보냄)
	public int Cnt_702 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : socket error(다시 보냄)
	public int Cnt_703 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : 기타 connection error(다시 보냄)
	public int Cnt_704 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : cr infail
	public int Cnt_800 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : bad request error(Hummingbird의 결과 처리에서 삽입)
	public int Cnt_888 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : 기타 Hummingbird에서 create error(Unknown)
	public int Cnt_999 = 0;      // HUMMINGBIRD 에서 넘어오는 Arguement : Local Transfer error(Device가 Hummingbird에게 보냄)

	/**
	 * <code>PushSendCodeDTO</code>생성자
	 * 
	 * @param _domain
	 */
	public PushSendCodeDTO(String _domain) {
		m_sDomain = _domain;
	}

	public void updateSendResult() {
	}

	/**
	 * 도메인을 리턴한다.
	 * 
	 * @return String
	 */
	public String getDomain() {
		return m_sDomain;
	}
}// end class

package com.ralbefen.mts.util.dto;

import java.util.Hashtable;

/**
 * Ints left at -1 mean the value was never set; the mime seq instead starts at 1.
 */
public class ResendJob {
	private int iServiceNo = -1;
	private int iReseultSeq = -1;
	private int iHandlerIndex = -1;
	private int iMimeSeq = 1;
	private int iEndOffset = -1;
	private int iStartOffset = -1;

	private String sUserId = null;

	private Hashtable m_htCommand = null;

	public ResendJob() {
		super();
	}
	/**
	 * Keeps the given table, then reads "_MESSAGE_THREAD_NUM" from it. That entry must be a String
	 * holding an int: a missing entry throws NumberFormatException, and a non-String value throws
	 * ClassCastException.
	 */
	public void setJob(Hashtable htCommand) {
		this.m_htCommand = htCommand;
		int MessageThreadNum = Integer.parseInt((String)(m_htCommand.get("_MESSAGE_THREAD_NUM")));
	}

	/**
	 * @param iServiceNo
	 */
	public void setServiceNo(int iServiceNo) {
		this.iServiceNo = iServiceNo;
	}

	/**
	 * @param iReseultSeq
	 */
	public void setReseultSeq(int iReseultSeq) {
		this.iReseultSeq = iReseultSeq;
	}

	
	/**
	 * @param iHandlerIndex
	 */
	public void setHandlerIndex(int iHandlerIndex) {
		this.iHandlerIndex = iHandlerIndex;
	}

	/**
	 * @param iMimeSeq
	 */
	public void setMimeSeq(int iMimeSeq) {
		this.iMimeSeq = iMimeSeq;
	}

	/**
	 * @param iEndOffset
	 */
	public void setEndOffset(int iEndOffset) {
		this.iEndOffset = iEndOffset;
	}

	/**
	 * @param iStartOffset
	 */
	public void setStartOffset(int iStartOffset) {
		this.iStartOffset = iStartOffset;
	}

	/**
	 * @return Returns the iServiceNo.
	 */
	public int getServiceNo() {
		return iServiceNo;
	}
	/**
	 * @return Returns the iReseultSeq.
	 */
	public int getReseultSeq() {
		return iReseultSeq;
	}
	/**
	 * @return Returns the iHandlerIndex.
	 */
	public int getHandlerIndex() {
		return iHandlerIndex;
	}
	/**
	 * @return Returns the iMimeSeq.
	 */
	public int getMimeSeq() {
		return iMimeSeq;
	}
	/**
	 * @return Returns the iEndOffset.
	 */
	public int getEndOffset() {
		return iEndOffset;
	}
	/**
	 * @return Returns the iStartOffset.
	 */
	public int getStartOffset() {
		return iStartOffset;
	}
}

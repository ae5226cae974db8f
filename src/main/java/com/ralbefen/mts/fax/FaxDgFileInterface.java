package com.ralbefen.mts.fax;

import com.ralbefen.ASE.agent.faxagent.FaxData;

import java.io.IOException;

/**
 * This interface used for fax dg file
 *
 *
 */
public interface FaxDgFileInterface {
	
	/**
	 * @return
	 */
	public Exception getException();
	
	/**
	 * @param _iMaxRetry
	 */
	public void setMaxRetry(int _iMaxRetry);
	
	/**
	 * @param _bUndeleteSpool
	 */
	public void setUndeleteSpool(boolean _bUndeleteSpool);
	/**
	 * @throws IOException
	 */
	public void commit() throws IOException;
	/**
	 * @param _seq
	 * @param _sRecvFaxNo
	 * @param _userId
	 * @param _userName
	 * @param _sMsg
	 * @param slot1
	 * @param slot2
	 * @param reqDeptId
	 * @param reqUserId
	 * @throws Exception
	 */
	public void send(String _seq, String _sRecvFaxNo, String _userId, String _userName, String _sMsg
							, String slot1, String slot2, String reqDeptId, String reqUserId) throws Exception;
	
	/**
	 * @param fd
	 * @throws Exception
	 */
	public void send(FaxData fd) throws Exception;
	/**
	 * @return
	 * @throws IOException
	 */
	public FaxItem nextItem() throws IOException;
	/**
	 * @return
	 * @throws IOException
	 */
	public FaxData nextFaxData() throws IOException;
	/**
	 * @param item
	 * @return
	 */
	public String getMessage(FaxItem item);
	
	/**
	 * @param item
	 * @param _bFirstTry
	 */
	public void updateSendResult(FaxItem item, boolean _bFirstTry);
	
	/**
	 * This ends the file's use. In FaxDgFile it closes the files, clears the queue and nulls all
	 * fields, so it must be the last call on the object.
	 */
	public void close();
	
	/**
	 * @param phoneNo
	 * @return
	 */
	public boolean isCorrect(String phoneNo);
	
	/**
	 * @param _bMimeSave
	 * @throws Exception
	 */
	public void setMimeSave(boolean _bMimeSave)throws Exception;
}

/*
 * Script-facing mail sender that passes settings and messages to the SendManager stored in the
 * context under _SENDMANAGER. When _PREVIEW_YN is Y, every SendManager call is skipped and send
 * writes the message to a preview file instead. A script sets options such as send mode, retry,
 * HELO and MAIL FROM, then calls setRcpt followed by send for each recipient, and finishes with
 * commit or close. send uses the recipient fields left by the last setRcpt.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.SendManager;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MailAgent3
{
	private SendManager m_smtpServer;
	private ScrProperties m_scrContext;

	private String m_sUserEmail;
	private String m_sUserID;
	private String m_sUserName;
	private String m_sSlot1;
	private String m_sSlot2;
	private Map<String,Object> additionalDataMap = new HashMap<String, Object>();

	private String m_sHandlerID;
	private boolean m_bSmtpRealSend;
	private boolean m_bCommit = false;
	private boolean m_bPreviewYN = false;

	public MailAgent3(ScrProperties scrProperties)
	{
		m_scrContext = scrProperties;
		m_sHandlerID = (String)m_scrContext.get("_HANDLER_ID");
		m_smtpServer = (SendManager)m_scrContext.get("_SENDMANAGER");

		// _PREVIEW_YN must be present in the context, or this line throws NullPointerException.
		m_bPreviewYN = ((String)m_scrContext.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
	}
	
	public void undeleteSpool()
	{
		if (m_bPreviewYN) return;
		m_smtpServer.setUndeleteSpool(true);
	}

	public void setSmtpSendMode(String mode) throws ASEException
	{
		// Mode is trimmed and case-insensitive, so " Real " is accepted; it is checked even in
		// preview mode, before the preview return.
		mode = mode.trim().toUpperCase();
		if (mode.equals("REAL")) m_bSmtpRealSend = true;
		else if (mode.equals("TEST")) m_bSmtpRealSend = false;
		else throw new ASEException("Usage: setSendMode(\"real\" or \"test\")");

		if (m_bPreviewYN) return;
		m_smtpServer.setSmtpSendMode(m_bSmtpRealSend);
	}

	public synchronized void setRetry(int count)
	{
		if (m_bPreviewYN) return;
		m_smtpServer.setRetry(count);
	}


	public synchronized void setMimeSave(String sMimeSave) throws Exception
	{
		boolean bMimeSave = false;
		// Only the exact, case-sensitive string TRUE turns MIME saving on; "true" leaves it off.
		if(sMimeSave.equals("TRUE")) bMimeSave = true; else bMimeSave = false;
		if (m_bPreviewYN) return;
		m_smtpServer.setMimeSave(bMimeSave);
	}


	public synchronized void setRetry(String count)
	{
		if (m_bPreviewYN) return;
		// The count is trimmed and parsed; a non-numeric value throws NumberFormatException.
		m_smtpServer.setRetry(Integer.parseInt(count.trim()));
	}

	public void setHelo(String domain)
	{
		if (m_bPreviewYN) return;
		m_smtpServer.setHelo(domain);
	}
	
	public void setMailFrom(String sMailFrom)
	{
		if (m_bPreviewYN) return;
		m_smtpServer.setMailFrom(sMailFrom);
	}	

	public void setRcpt(String email, String id, String name)
	{
		setRcpt(email, id, name, "", "");
	}

	public void setRcpt(String email, String id, String name, String slot1)
	{
		setRcpt(email, id, name, slot1, "");
	}

	/**
	 * A null or blank value becomes a single space, so no field is left empty. Only email, id and
	 * name are copied into the context as _CUSTOMER_EMAIL, _CUSTOMER_ID and _CUSTOMER_NM; the
	 * slots stay in fields for send.
	 */
	public void setRcpt(String email, String id, String name, String slot1, String slot2)
	{
		if (email == null) email = "";
		email = email.trim();
		if (email.equals("")) email = " ";

		if (id == null) id = "";
		id = id.trim();
		if (id.equals("")) id = " ";

		if (name == null) name = "";
		name = name.trim();
		if (name.equals("")) name = " ";

		if (slot1 == null) slot1 = "";
		slot1 = slot1.trim();
		if(slot1.equals("")) slot1 = " ";

		if (slot2 == null) slot2 = "";
		slot2 = slot2.trim();
		if(slot2.equals("")) slot2 = " ";

		m_sUserEmail = email;
		m_sUserID = id;
		m_sUserName = name;
		m_sSlot1 = slot1;
		m_sSlot2 = slot2;

		m_scrContext.put("_CUSTOMER_EMAIL", email);
		m_scrContext.put("_CUSTOMER_ID", id);
		m_scrContext.put("_CUSTOMER_NM", name);

	}

	public void send(String sMessageEmail, String content, String subject) throws Exception
	{
		if (m_bPreviewYN) { previewSend(content); return; }

		TextReader trReader;
		try
		{
			// With a TextReader as record, its sequence and send code go to the SendManager, and
			// nothing is sent when its sequence is null. Without one, fixed sequence and code
			// values are passed.
			if(m_scrContext.get("record") instanceof TextReader)
			{
				trReader = (TextReader)m_scrContext.get("record");
				if(trReader != null && trReader.getSeq() != null)
				{
					// In subject-save mode, slot1 is replaced by the subject and stays that way
					// until the next setRcpt.
					if (Config.isSubjectSaveMode()) m_sSlot1 = subject;	// subject 기록
					m_smtpServer.send(sMessageEmail, content,
					trReader.getSeq(), "0", trReader.getSendCode(),
					m_sUserEmail, m_sUserID, m_sUserName,
					m_sSlot1, m_sSlot2, "", "", "", this.additionalDataMap);
					trReader = null;
				}
			}
			else
			{
				if (Config.isSubjectSaveMode()) m_sSlot1 = subject;	// subject 기록
				m_smtpServer.send(sMessageEmail, content,
				"0000000001", "0", "701",
				m_sUserEmail, m_sUserID, m_sUserName,
				m_sSlot1, m_sSlot2, "", "", "", this.additionalDataMap);
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and rethrown, so the calling script still sees the failure.
			MtsStart.logger.error("", ex);
			throw ex;
		}
	}

	public void send(MailBody body) throws Exception
	{
		send(body.getRcpt(), body.toString(), body.getOriSubject());
	}
	
	public void send(MailBody2 body) throws Exception
	{
		try
		{
			send(body.getRcpt(), body.toString(), body.getOriSubject());
		}
		catch(Exception ex)
		{
			MtsStart.logger.error("", ex);
			throw ex;
		}
	}

	public void commit() throws Exception {
		m_bCommit = true;
		// m_bCommit is set even in preview mode, where no commit reaches the SendManager.
		if (m_bPreviewYN) return;
		m_smtpServer.commit();
	}

	public void open() throws Exception{
	}
	public void close() throws Exception
	{
		// close only commits, so calling both commit and close commits twice.
		commit();
	}

	public void previewSend(String msg) throws Exception
	{
		FileOutputStream fos = null;
		StringBuffer	  bfFileFullPathName = new StringBuffer();
		StringBuffer FileName = new StringBuffer();
		try
		{
			// The file name is _TID and _CUSTOMER_NIC joined by an underscore, so T1 and kim give
			// {spool}/preview/T1_kim.mime. An existing file is overwritten, and the message is
			// written in the platform default charset.
			FileName.append(m_scrContext.get("_TID")).append("_").append((String)m_scrContext.get("_CUSTOMER_NIC"));
			bfFileFullPathName.append(Config.getSpool()).append("/preview/").append(FileName.toString());

			fos = new FileOutputStream(new StringBuilder(bfFileFullPathName.toString()).append(".mime").toString(), false);
			fos.write(msg.getBytes());
		}
		catch(Exception ex)
		{
			MtsStart.logger.error("", ex);
			throw ex;
		} finally {
			IOUtil.closeQuietly(fos);
		}
	}

	/**
	 * The same map object is handed to every send, so entries put into it apply to all later
	 * sends.
	 */
	public Map<String,Object> getAdditionalDataMap() {
		return this.additionalDataMap;
	}

	public void setAdditionalDataMap(Map<String,Object> additionalDataMap) {
		this.additionalDataMap = additionalDataMap;
	}
}

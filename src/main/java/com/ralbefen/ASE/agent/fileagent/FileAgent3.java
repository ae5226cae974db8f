/*
 * Writes each message to a file as a line ending in CRLF. The path constructor truncates the file
 * when it opens it.
 */
package com.ralbefen.ASE.agent.fileagent;

import com.ralbefen.common.io.IOUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileAgent3 {

	private String m_sFilepath      = null;
	private int m_iDivideCount   = -1;

	private int m_iCount = 0;

	private PrintWriter m_pwOut = null; 


	public FileAgent3(){
	}

	/**
	 * The no-argument constructor leaves the writer null, so writeContents needs this constructor.
	 */
	public FileAgent3(String _path) throws IOException{
		m_sFilepath = _path;
		File f = new File(m_sFilepath);

		m_pwOut = new PrintWriter(new FileWriter(f, false), true);
	}

	public void setDivideCount(String _sCount){
		// A non-numeric string throws NumberFormatException.
		setDivideCount(Integer.parseInt(_sCount));
	}

	private void setDivideCount(int _iCount){
		m_iDivideCount = _iCount;
	}

	public void writeContents(String _msg){
		//내용 뒤에 CRLF 개행문자를 붙여 기록한다.
		m_pwOut.write(_msg);
		m_pwOut.write("\r\n");
		// An explicit flush is needed here because the writer's auto-flush runs on println, not on
		// write.
		m_pwOut.flush();

	}

	public void close(){
		IOUtil.closeQuietly(m_pwOut);
		m_pwOut = null;
	}

}

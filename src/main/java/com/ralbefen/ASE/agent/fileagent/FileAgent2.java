/*
 * Appends text to a file through an auto-flushing writer and keeps a running byte offset that
 * marks where the next printMime text will start.
 */
package com.ralbefen.ASE.agent.fileagent;

import com.ralbefen.common.io.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class FileAgent2 {

    private PrintWriter m_pw = null;
    private long lStartOffset = 0L;

    public FileAgent2(String name) throws IOException {
        FileOutputStream fos = null;
        try {
        	File fl = new File(name);
        	// The offset starts at the existing file length. For a 100-byte file, printMime("abc")
        	// starts at 100 and leaves the offset at 103.
        	lStartOffset = fl.length();
        	System.out.println("File Size: " + lStartOffset);
        	
        	// A non-empty file is opened for append, while an empty or missing file is created
        	// fresh.
        	if ( fl.length() > 0){
        		fos = new FileOutputStream(name, true);
        	} else {
        		fos = new FileOutputStream(name);
        	}
            
            m_pw = new PrintWriter(fos, true);
            
        } catch (IOException ioe){
        	IOUtil.closeQuietly(m_pw);
      		IOUtil.closeQuietly(fos);
        	throw ioe;
        }
    }

	public void printMime(String s){
		// Counts bytes in the platform default charset. Only this method moves the offset, so text
		// written by the other print methods is not counted.
		int iSize = s.getBytes().length;
		System.out.println(lStartOffset +"=>" + iSize);
		m_pw.print(s);
		lStartOffset += iSize;
	}

	public void close()
	{
	  IOUtil.closeQuietly(m_pw);
      m_pw = null;
	}

	public void printTab(){
		m_pw.print("\t");
	}

	public void printComma(){
		m_pw.print(",");
	}

	public void print(long l){
		m_pw.print(l);
	}

	public void println(long l){
		m_pw.println(l);
	}

	public void print(int i){
		m_pw.print(i);
	}

	public void println(int i){
		m_pw.println(i);
	}

	public void print(String s){
		m_pw.print(s);
	}

	public void println(String s){
		m_pw.println(s);
	}
}

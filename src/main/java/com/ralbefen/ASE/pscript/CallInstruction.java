/*
 * Compiles one tokenized script line into a call instruction. The constructor keeps the joined
 * source text, splits the callee into an object or class name and a method name, and collects the
 * argument tokens, which the getters expose to the code that runs the instruction. A malformed
 * line becomes an ASECompileException that carries the source row.
 */
package com.ralbefen.ASE.pscript;

import java.lang.reflect.Method;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script 를 수행시 메소드의 호출부분을 처리하기 위한 Class
 */
public class CallInstruction
  implements Instruction {
	
	private final static Logger logger = LoggerFactory.getLogger(CallInstruction.class);
	
  private String m_strObjectName, m_strMethodName;
  private String[] m_astrPrmt;
  private StringBuffer m_strSource;

  public Method m_mtdMethod;

  private int m_iSrcRow = -1;

  public CallInstruction (int _iRow, Vector line, int start)
    throws ASECompileException
  {
    m_iSrcRow = _iRow;

    m_strSource = new StringBuffer();
    for (int i = 0; i < line.size(); i++) {
      m_strSource.append(line.elementAt(i));
    }

    String strToken = null;
    int iPos = -1, iStartArg = 0;
    try {
      strToken = (String) line.elementAt(start);
      // The tokens "new","Foo","(","a",")" with start 0 give object "Foo", a null method and the
      // arguments ["a"].
      if (strToken.equals("new")) {
    	  	m_strObjectName = (String) line.elementAt(start + 1);
    	  	m_strMethodName = null;
    	  	iStartArg = start + 3;
      }
      else {
    	  	// The split is at the last dot, so the object part can itself contain dots. The tokens
    	  	// "x.foo","(","a",",","b",")" give object "x", method "foo" and the arguments
    	  	// ["a","b"].
    	  	iPos = strToken.lastIndexOf('.');
    	  	if (iPos == -1)
    	  		throw new ASECompileException("[" + m_iSrcRow + " row] Invalid method format: " + m_strSource.toString());
    	  
    	  	m_strObjectName = strToken.substring(0, iPos);
    	  	m_strMethodName = strToken.substring(iPos + 1);
    	  	iStartArg = start + 2;
      }

      // Stops before the final token and skips comma tokens; with no arguments, m_astrPrmt stays
      // null and getParameter returns null.
      for (int i = iStartArg; i < line.size() - 1; i++) {
    	  	if (((String) line.elementAt(i)).equals(","))
    	  	  continue;

    	  	if (m_astrPrmt == null) {
    	  		m_astrPrmt = new String[1];
    	  		m_astrPrmt[0] = (String) line.elementAt(i);
    	  	}
    	  	else {
    	  		String[] new_prmt = new String[m_astrPrmt.length + 1];
    	  		System.arraycopy(m_astrPrmt, 0, new_prmt, 0, m_astrPrmt.length);
    	  		new_prmt[m_astrPrmt.length] = (String) line.elementAt(i);
    	  		m_astrPrmt = new_prmt;
    	  	}
      }
    }
    catch (ASECompileException e) {
      throw e;
    }
    catch (Exception e) {
      // Index or cast failures from a short list or a non-string token become a compile error with
      // the row and joined source.
      throw new ASECompileException("[" + m_iSrcRow + " row] " + m_strSource.toString());
    }
  }

  /**
   * Stays -1 unless the four-argument constructor supplies it.
   */
  public int iFirstPodeIndexOfSrcRow = -1; 
  public int getFirstCodeIndexOfSrcRow(){return iFirstPodeIndexOfSrcRow; }
  public CallInstruction (int _iRow, int _FirstPodeIndexOfSrcRow, Vector line, int start)
  	throws ASECompileException
  {
  	this(_iRow, line, start);
  	iFirstPodeIndexOfSrcRow = _FirstPodeIndexOfSrcRow;
  }

  
  public int getAct() {
    return 1;
  }

  public String getMethod() {
    return m_strMethodName;
  }

  public String getInstanceName() {
    return m_strObjectName;
  }

  public String [] getParameter() {
    return m_astrPrmt;
  }

  public void view() {
    logger.info("call " + m_strObjectName + "." + m_strMethodName);
  }

  public String toString() {
    return m_strSource.toString();
  }

  public int getSrcRow() {
    return m_iSrcRow;
  }


}

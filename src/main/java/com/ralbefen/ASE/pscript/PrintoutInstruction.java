/*
 * Holds a literal text chunk with its source row; the VM writes it unchanged to output on act 6,
 * and PCode.optimize merges adjacent chunks through append.
 */
package com.ralbefen.ASE.pscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * PrintoutInstruction
 *   Html을 그대로 출력하는 instruction이다
 *   script내의 main body(즉, template내의 html부분)을 인식시키는 데 사용된다
 *   print statement를 인식시키는 데 사용된다
 * </pre>
 */
public class PrintoutInstruction implements Instruction {
	
	private static final Logger logger = LoggerFactory.getLogger(PrintoutInstruction.class);

	private String m_strHtml;
	public PrintoutInstruction( int _iRow, String _strHtml ) {
		m_iSrcRow = _iRow;
		m_strHtml = _strHtml;
	}
	
	/**
	 * Stays -1 unless the three-argument constructor sets it.
	 */
	public int iFirstPodeIndexOfSrcRow = -1;
	public int getFirstCodeIndexOfSrcRow() { return iFirstPodeIndexOfSrcRow; }
	public PrintoutInstruction( int _iRow,int _FirstPodeIndexOfSrcRow, String _strHtml ) {
		this( _iRow, _strHtml );
		iFirstPodeIndexOfSrcRow = _FirstPodeIndexOfSrcRow;
	}
	
	/**
	 * PscriptVM and PCode.optimize test for 6 to recognise this type.
	 */
	public int getAct() {
		return 6;
	}

	public void view() {
		logger.info(m_strHtml);
	}
	public String toString( ) {
		return m_strHtml;
	}
	
	private int m_iSrcRow = -1;
	public int getSrcRow() {
		return m_iSrcRow;
	}
	/**
	 * The other chunk's row is dropped, so a merged instruction reports the first chunk's row.
	 */
	public void append( PrintoutInstruction _pinst ) {
		m_strHtml += _pinst.m_strHtml;
	}
}

/*
 * Represents one parsed assignment instruction. From a tokenized source row it keeps the target
 * ID, the assigned value text and a numeric type code; the two-argument form instead records an
 * assignment whose value is the literal "pop()". The four-argument constructors delegate to these
 * and then record the first code index of the source row. Getters expose the parts, and view and
 * toString render them as "set ID=value".
 */
package com.ralbefen.ASE.pscript;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetInstruction implements Instruction {
    private static final Logger logger = LoggerFactory.getLogger(SetInstruction.class);
	
    private String m_strId;
    private int m_iType = 0;
    private String m_strValue;
    private StringBuffer m_strSource;

    /**
     * Expects the ID at index 0 and the value at index 2. Too few tokens, a non-String token or an
     * empty value all surface as ASECompileException carrying the row and the joined tokens, e.g.
     * "[5 row] x=" for row 5.
     */
    public SetInstruction(int _iRow, Vector line) throws ASECompileException {
    	String strRValue = null;

    	m_iSrcRow = _iRow;
        m_strSource = new StringBuffer();
        for (int i = 0; i < line.size(); i++) {
            m_strSource.append(line.elementAt(i));
        }

        try {
        	// SET 명령의 형태는 "set ID = RValue"이다.
            m_strId = (String)line.elementAt(0); // ID
            strRValue = (String)line.elementAt(2); // RValue

            // A lone quote token passes both checks, but substring(1, 0) then throws, so it is
            // reported as a compile error.
            if (strRValue.charAt(0) == '"' && strRValue.charAt(strRValue.length() - 1) == '"') {
            	// RValue가 "string"의 형태인 경우에는 type은 string
                m_iType = 2;
                m_strValue = strRValue.substring(1, strRValue.length() - 1);
            } else {
            	// 일련의 숫자인 경우는 integer
                try {
                	// The type is set to 7 before decoding and replaced by 4 if decoding fails.
                	// Integer.decode also accepts a sign and hex or octal forms such as "0x1F" or
                	// "010", and the value is kept as written, not converted.
                	m_iType = 7;
                    Integer.decode(strRValue);
                    m_strValue = strRValue;
                } catch (NumberFormatException ne) {
                	// 나머지는 변수
                	m_iType = 4;
                    m_strValue = strRValue;
                }
            }
        } catch (Exception e) {
            throw new ASECompileException("[" + m_iSrcRow + " row] " + m_strSource.toString());
        }
    }

    /**
     * No source tokens are kept here, so m_strSource stays null.
     */
    public SetInstruction(int _iRow, String _strId) {
    	m_iSrcRow = _iRow;
        m_strId = _strId;
        m_iType = 5;
        m_strValue = "pop()";
    }

	/**
	 * Stays -1 unless one of the four-argument constructors sets it after delegating.
	 */
	public int iFirstPodeIndexOfSrcRow = -1;
	public int getFirstCodeIndexOfSrcRow() { return iFirstPodeIndexOfSrcRow; }

    public SetInstruction(int _iRow, int _FirstPodeIndexOfSrcRow, Vector line) throws ASECompileException {
		this(_iRow, line);

        iFirstPodeIndexOfSrcRow = _FirstPodeIndexOfSrcRow;
    }

    public SetInstruction(int _iRow, int _FirstPodeIndexOfSrcRow, String _strId) {
		this(_iRow, _strId);

        iFirstPodeIndexOfSrcRow = _FirstPodeIndexOfSrcRow;
    }

    /**
     *	PscriptVM에서 실행되는 경우이다.
     */
    public int getAct() {
        return 0;
    }

    public String getID() {
        return m_strId;
    }

    public String getValue() {
        return m_strValue;
    }

    public int getType() {
        return m_iType;
    }

    public void view() {
        logger.info("set " + m_strId + "=" + m_strValue);
    }

    public String toString() {
        return "set " + m_strId + "=" + m_strValue;
    }

	/**
	 * Declared after the constructors, but its -1 initializer runs before any constructor body, so
	 * the row passed in is what getSrcRow returns.
	 */
	private int m_iSrcRow = -1;
	public int getSrcRow() { return m_iSrcRow; }
}

/*
 * Holds one jump step of a script instruction list: a target position, an optional condition
 * string and a command code. The target can be changed after construction through setPoint. The
 * command code only affects toString, where codes 7, 12 and 4 render as jumps taken when the
 * condition is false, 11, 8 and 5 as unconditional jumps, and any other value, including the
 * default -1, as a plain jump. Source row and first code index stay -1 when a constructor does not
 * set them.
 */
package com.ralbefen.ASE.pscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JumpInstruction implements Instruction 
{
	private static final Logger logger = LoggerFactory.getLogger(JumpInstruction.class);
	private int m_iPoint;
	private String m_strCondition;
	
	public JumpInstruction(int _iRow, int _iPoint)
	{
		this.m_iSrcRow = _iRow;	
		this.m_iPoint = _iPoint;		
	}
	
	public JumpInstruction(int _iRow, int _iPoint, String _strCondition)
	{		
		this.m_iSrcRow = _iRow;	
		this.m_iPoint = _iPoint;
		this.m_strCondition = _strCondition;
	}

	public JumpInstruction(int _iRow, int iPoint, String  _strCondition, int iCmd) {
		this.m_iSrcRow = _iRow;	
		this.m_iPoint = iPoint;	
		this.m_strCondition = _strCondition;
		this.m_iCmd = iCmd;
	}
	/**
	 * Stays -1 unless one of the constructors taking a first code index sets it.
	 */
	public int iFirstPodeIndexOfSrcRow = -1; 
	public int getFirstCodeIndexOfSrcRow(){
		return this.iFirstPodeIndexOfSrcRow;
	}
	/**
	 * Delegates to the four-argument constructor, so the command code is set too, then records the
	 * first code index.
	 */
	public JumpInstruction(int _iRow, int _iFirstPodeIndexOfSrcRow, int iPoint, String  _strCondition, int iCmd) {
		this(_iRow, iPoint, _strCondition, iCmd);
		this.iFirstPodeIndexOfSrcRow =  _iFirstPodeIndexOfSrcRow;
	}
	public JumpInstruction(int _iRow, int _iFirstPodeIndexOfSrcRow, int iPoint, String  _strCondition) {
		this(_iRow, iPoint, _strCondition);
		this.iFirstPodeIndexOfSrcRow =  _iFirstPodeIndexOfSrcRow;
	}
	public JumpInstruction(int _iRow, int _iFirstPodeIndexOfSrcRow, int iPoint) {
		this(_iRow, iPoint);
		this.iFirstPodeIndexOfSrcRow =  _iFirstPodeIndexOfSrcRow;
	}
	public int getAct()
	{
		return Instruction.ACT_JUMP;
	}
	
	public String getCondition()
	{
		return this.m_strCondition;
	}
	
	public int getPosition()
	{
		return this.m_iPoint;
	}
	
	public void view()
	{
		logger.info("jump to " + this.m_iPoint);
	}

	public String toString() {
		if(7 == this.m_iCmd)
			return "if( " + this.m_strCondition + " ) => true: next line, false: jump to " + this.m_iPoint;
		else if(11 == this.m_iCmd)
			return "else => jump to " + this.m_iPoint;
		else if(12 == this.m_iCmd)
			return "else if( " + this.m_strCondition + " ) => true => next line, false: jump to " + this.m_iPoint;
		else if(8 == this.m_iCmd)
			return "end if => jump to " + this.m_iPoint;
		else if (4 == this.m_iCmd)
			return "while( " + this.m_strCondition + " ) => true: next line, false: jump to " + this.m_iPoint;
		else if(5 == this.m_iCmd)
			return "end while => jump to " + this.m_iPoint;
		else
			return "jump to " + this.m_iPoint;		
	}
	//用来区分if, else if, else, end if, while, end while
	int m_iCmd = -1;
	
	public int getCmd(){
		return this.m_iCmd;
	}

	/**
	 * Lets the target be patched after the instruction exists; getPosition then returns the new
	 * value.
	 */
	public void setPoint(int iPoint) {
		this.m_iPoint = iPoint;
	}
	private int m_iSrcRow = -1;	
	public int getSrcRow(){
		return this.m_iSrcRow;
	}

}

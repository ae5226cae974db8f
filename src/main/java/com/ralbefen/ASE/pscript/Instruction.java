package com.ralbefen.ASE.pscript;

/**
 * Script Engine Instruction Interface
 * The Instruction include
 *  1. member access(_target._name = value;)
 *  2. variable set(i = value;) 
 *  3. function or method call( func(); )
 *  4. jump( jump to iNextRow) 
 */
public interface Instruction {
	// action type
	static final int ACT_SET = 0;   
	static final int ACT_CALL = 1;
	static final int ACT_PRINTOUT = 6;
	static final int ACT_JUMP = 7;
	
	// literal's type of set action
	static final int LITERAL_STRING = 2;
	static final int LITERAL_NUMERIC = 3;
	static final int LITERAL_OBJECT = 4;
	static final int INTERNAL_FUNCTION = 5;
	
	/**
	 * MEMBER and LITERAL_INTEGER reuse the values of ACT_PRINTOUT and ACT_JUMP, so compare a code
	 * only against constants of its own group.
	 */
	static final int MEMBER = 6;
	static final int LITERAL_INTEGER = 7;

	// get action type
	public int getAct();
	
	public void view();
	
	public String toString();
	
	public int getSrcRow();
	// index of the first code of the source row
	public int getFirstCodeIndexOfSrcRow();
}

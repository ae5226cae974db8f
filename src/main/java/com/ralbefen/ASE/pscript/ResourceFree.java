package com.ralbefen.ASE.pscript;

/**
 * 자원 해제를 위한 interface
 */
public interface ResourceFree {
	/**
	 * ScrProperties.freeAllResource casts each added resource to this type, so anything else added
	 * there fails with ClassCastException.
	 */
	void free();
}

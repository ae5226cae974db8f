/*
 * Holds a mutable int counter that starts at 0 or a given value and is stepped by Inc and Dec. lt,
 * le, gt, ge and eq compare it with strings parsed by Integer.parseInt without trimming, so " 5"
 * throws NumberFormatException.
 */
package com.ralbefen.ASE.agent.util;

public class IntCounter {
	private int iNum;

	public IntCounter()
	{

	}
	public IntCounter(String sStart)
	{
		this.iNum = Integer.parseInt(sStart);
	}

	public IntCounter(int iStart)
	{
		this.iNum = iStart;
	}

	/**
	 * Returns the value before incrementing: at 5 it returns "5" and leaves 6.
	 */
	public String Inc()
	{
		return String.valueOf(iNum++);
	}

	public String Dec()
	{

        return String.valueOf(iNum--);
	}

	public String toTitle(String sTitle)
	{
		return sTitle + String.valueOf(iNum);
	}

    public String toString()
	{
		return String.valueOf(iNum);
	}

	public boolean lt(String sValue)
	{
		if(this.iNum < Integer.parseInt(sValue)) return true;
		else return false;
	}

	public boolean le(String sValue)
	{
		if(this.iNum <= Integer.parseInt(sValue)) return true;
		else return false;
	}

	public boolean gt(String sValue)
	{
		if(this.iNum > Integer.parseInt(sValue)) return true;
		else return false;
	}

	public boolean ge(String sValue)
	{
		if(this.iNum >= Integer.parseInt(sValue)) return true;
		else return false;
	}

	public boolean eq(String sValue)
	{
		if (this.iNum == Integer.parseInt(sValue)) return true;
		else return false;
	}

}

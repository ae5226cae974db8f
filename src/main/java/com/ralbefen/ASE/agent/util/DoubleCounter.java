/*
 * Holds a mutable double counter that starts at 0.0 or a given value, steps by 1 with Inc and Dec,
 * and compares itself against numeric strings parsed with Double.parseDouble.
 */
package com.ralbefen.ASE.agent.util;

public class DoubleCounter {
	private double dNum;

	public DoubleCounter()
	{

	}
	public DoubleCounter(String sStart)
	{
		this.dNum = Double.parseDouble(sStart);
	}

	public DoubleCounter(double sStart)
	{
		this.dNum = sStart;
	}

	/**
	 * Post-increment: returns the value before the step, so a counter at 5.0 returns "5.0" and
	 * then holds 6.0. Dec works the same way downward.
	 */
	public String Inc()
	{
		return String.valueOf(dNum++);
	}

	public String Dec()
	{
        return String.valueOf(dNum--);
	}

	public String toTitle(String sTitle)
	{
		return sTitle + String.valueOf(dNum);
	}

    public String toString()
	{
		return String.valueOf(dNum);
	}

	public boolean lt(String sValue)
	{
		if(this.dNum < Double.parseDouble(sValue)) return true;
		else return false;
	}

	public boolean le(String sValue)
	{
		if(this.dNum <= Double.parseDouble(sValue)) return true;
		else return false;
	}

	public boolean gt(String sValue)
	{
		if(this.dNum > Double.parseDouble(sValue)) return true;
		else return false;
	}

	public boolean ge(String sValue)
	{
		if(this.dNum >= Double.parseDouble(sValue)) return true;
		else return false;
	}


}

/*
 * Holds a Date that starts at the current time and shifts by fixed 86,400,000 ms days, so go(-1)
 * moves back exactly 24 hours.
 */
package com.ralbefen.ASE.agent.util;

import java.util.Date;

public class iMASDate {

	private Date date = null;

	public iMASDate() {
		date = new Date();
	}

	/**
	 * move "iDays" (be minus)
	 */
	public void go(int iDays) {
		date = new Date(date.getTime() + (86400000L * iDays));
	}

	public Date getDate() {
		return date;
	}
}

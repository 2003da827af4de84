package com.renvilia.jdk.lang;

/**
 * Months of the year in calendar order.
 */
public enum Month
{
	JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC;

	/**
	 * @return the 1-based month number (JAN = 1), as used by cron expressions.
	 */
	public int getMonthOrdinal()
	{
		return ordinal() + 1;
	}
}

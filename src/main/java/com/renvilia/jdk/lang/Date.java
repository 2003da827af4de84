package com.renvilia.jdk.lang;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A calendar day in the JVM default time zone. The value is held as the milliseconds of the day's
 * local midnight. {@link DateTime} extends this class and keeps the exact instant instead.
 */
public class Date implements Comparable<Date>, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final DateFormat DATE_FORMAT = new DateFormat("yyyy-MM-dd");

	private final long mMillis;

	/**
	 * The day that contains the given instant.
	 */
	public Date(long millis)
	{
		this(millis, true);
	}

	/**
	 * @param month the month
	 * @param dayOfMonth 1-based day of the month
	 */
	public Date(int year, Month month, int dayOfMonth)
	{
		this(new GregorianCalendar(year, month.ordinal(), dayOfMonth).getTimeInMillis(), false);
	}

	/**
	 * @param toDay true to cut the instant down to its local midnight
	 */
	Date(long millis, boolean toDay)
	{
		mMillis = toDay ? startOfDay(millis) : millis;
	}

	private static long startOfDay(long millis)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public long getMillis()
	{
		return mMillis;
	}

	/**
	 * @return a new calendar set to this value; changing it does not change this object.
	 */
	public GregorianCalendar getCalendar()
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(mMillis);
		return cal;
	}

	@Override
	public int compareTo(Date o)
	{
		return Long.compare(mMillis, o.mMillis);
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass().equals(getClass()) && ((Date)o).mMillis == mMillis;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(mMillis);
	}

	@Override
	public String toString()
	{
		return DATE_FORMAT.format(this);
	}
}

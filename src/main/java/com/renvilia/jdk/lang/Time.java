package com.renvilia.jdk.lang;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A time of day (hour, minute, second) without a date. Immutable.
 */
public class Time implements Comparable<Time>, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int SECONDS_PER_DAY = 24 * 60 * 60;

	/**
	 * Text form of a Time: toString() writes it and valueOf() reads it.
	 */
	public static final DateFormat TIME_FORMAT = new DateFormat("HH:mm:ss");

	public static final Time MIDNIGHT = new Time(0, 0, 0);

	/** seconds since midnight */
	private final int mSeconds;

	public Time(int hour, int minute, int second)
	{
		mSeconds = hour * 3600 + minute * 60 + second;
	}

	/**
	 * The time of day of the given date (midnight for a plain {@link Date}).
	 */
	public Time(Date date)
	{
		this(secondsOfDay(date.getCalendar()));
	}

	private static int secondsOfDay(Calendar cal)
	{
		return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
	}

	private Time(int secondsOfDay)
	{
		mSeconds = secondsOfDay;
	}

	/**
	 * Parses the {@link #TIME_FORMAT} text written by toString().
	 */
	public static Time valueOf(String text) throws DateFormat.ParseException
	{
		return new Time(TIME_FORMAT.parse(text));
	}

	public int getHour()
	{
		return mSeconds / 3600;
	}

	public int getMinute()
	{
		return mSeconds / 60 % 60;
	}

	public int getSecond()
	{
		return mSeconds % 60;
	}

	/**
	 * Wraps around midnight: MIDNIGHT.addMinutes(-1) is 23:59:00.
	 */
	public Time addMinutes(int minutes)
	{
		return new Time(Math.floorMod(mSeconds + minutes * 60, SECONDS_PER_DAY));
	}

	@Override
	public int compareTo(Time o)
	{
		return Integer.compare(mSeconds, o.mSeconds);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Time && ((Time)o).mSeconds == mSeconds;
	}

	@Override
	public int hashCode()
	{
		return mSeconds;
	}

	@Override
	public String toString()
	{
		return String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond());
	}
}

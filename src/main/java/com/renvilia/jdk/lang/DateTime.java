package com.renvilia.jdk.lang;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An instant in time, read in the JVM default time zone. Immutable: every add, clear and
 * lastDay call returns a new instance.
 */
public class DateTime extends Date
{
	private static final long serialVersionUID = 1L;

	/**
	 * Full precision with zone, used to write date values into XML.
	 */
	public static final DateFormat DATETIME_FORMAT = new DateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * The current time.
	 */
	public DateTime()
	{
		this(System.currentTimeMillis());
	}

	public DateTime(long millis)
	{
		super(millis, false);
	}

	public DateTime(Calendar cal)
	{
		this(cal.getTimeInMillis());
	}

	/**
	 * The day of the given date at the given time of day.
	 */
	public DateTime(Date date, Time time)
	{
		this(atTime(date, time));
	}

	private static long atTime(Date date, Time time)
	{
		GregorianCalendar cal = date.getCalendar();
		cal.set(Calendar.HOUR_OF_DAY, time.getHour());
		cal.set(Calendar.MINUTE, time.getMinute());
		cal.set(Calendar.SECOND, time.getSecond());
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * @return the earlier of the two.
	 */
	public static DateTime min(DateTime a, DateTime b)
	{
		return a.compareTo(b) <= 0 ? a : b;
	}

	/**
	 * @return the calendar day of this instant.
	 */
	public Date getDate()
	{
		return new Date(getMillis());
	}

	public DateTime addMillis(long millis)
	{
		return new DateTime(getMillis() + millis);
	}

	public DateTime addSeconds(long seconds)
	{
		return addMillis(seconds * 1000L);
	}

	public DateTime addMinutes(long minutes)
	{
		return addMillis(minutes * 60000L);
	}

	public DateTime addHours(long hours)
	{
		return addMillis(hours * 3600000L);
	}

	/**
	 * Calendar days: the local time of day is kept across daylight saving changes.
	 */
	public DateTime addDays(long days)
	{
		return add(Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * Calendar months; the day is clamped to the length of the target month.
	 */
	public DateTime addMonths(long months)
	{
		return add(Calendar.MONTH, months);
	}

	private DateTime add(int field, long amount)
	{
		GregorianCalendar cal = getCalendar();
		cal.add(field, Math.toIntExact(amount));
		return new DateTime(cal);
	}

	public DateTime clearMillis()
	{
		return clear(Calendar.MILLISECOND);
	}

	/**
	 * Clears seconds and milliseconds.
	 */
	public DateTime clearSeconds()
	{
		return clear(Calendar.SECOND, Calendar.MILLISECOND);
	}

	/**
	 * Clears minutes, seconds and milliseconds.
	 */
	public DateTime clearMinutes()
	{
		return clear(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
	}

	private DateTime clear(int... fields)
	{
		GregorianCalendar cal = getCalendar();
		for (int field : fields)
		{
			cal.set(field, 0);
		}
		return new DateTime(cal);
	}

	/**
	 * @return the same time of day on the last day of this month.
	 */
	public DateTime lastDay()
	{
		GregorianCalendar cal = getCalendar();
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new DateTime(cal);
	}

	/**
	 * Inclusive at both ends; a null bound is open.
	 */
	public boolean between(DateTime start, DateTime end)
	{
		return (start == null || compareTo(start) >= 0) && (end == null || compareTo(end) <= 0);
	}

	public int getYear()
	{
		return getCalendar().get(Calendar.YEAR);
	}

	public Month getMonth()
	{
		return Month.values()[getCalendar().get(Calendar.MONTH)];
	}

	public int getDayOfMonth()
	{
		return getCalendar().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return the hour of the day, 0-23.
	 */
	public int getHour()
	{
		return getCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute()
	{
		return getCalendar().get(Calendar.MINUTE);
	}

	public int getSecond()
	{
		return getCalendar().get(Calendar.SECOND);
	}

	public DayOfWeek getDayOfWeek()
	{
		// Calendar.SUNDAY is 1
		return DayOfWeek.values()[getCalendar().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

	/**
	 * @return which occurrence of its weekday this day is within the month, 1-based (the first
	 *         Wednesday is 1).
	 */
	public int getDayOfWeekOrdinal()
	{
		return (getDayOfMonth() - 1) / 7 + 1;
	}

	/**
	 * @return whether no later day of this month falls on the same weekday.
	 */
	public boolean isLastOccurenceOfDayOfWeekInMonth()
	{
		GregorianCalendar cal = getCalendar();
		return cal.get(Calendar.DAY_OF_MONTH) + 7 > cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public String toString()
	{
		return DATETIME_FORMAT.format(this);
	}
}

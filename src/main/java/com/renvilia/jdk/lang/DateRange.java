package com.renvilia.jdk.lang;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * A range of date-times, inclusive at both ends. Ranges sort by start, then by end.
 */
public class DateRange implements Comparable<DateRange>
{
	private final DateTime mStart;
	private final DateTime mEnd;

	/**
	 * @throws DateRangeException if a bound is missing or the start is after the end
	 */
	public DateRange(DateTime start, DateTime end) throws DateRangeException
	{
		if (start == null || end == null)
		{
			throw new DateRangeException("A date range needs both a start and an end.");
		}
		if (start.compareTo(end) > 0)
		{
			throw new DateRangeException("Date range start " + start + " is after its end " + end + ".");
		}
		mStart = start;
		mEnd = end;
	}

	public DateTime getStart()
	{
		return mStart;
	}

	public DateTime getEnd()
	{
		return mEnd;
	}

	/**
	 * Lays this range over the existing ones, which it takes precedence over. The granularity
	 * (e.g. 1 minute) is the gap left between a trimmed range and this one.
	 *
	 * @return every resulting range, keyed and sorted by range: this range itself; each existing
	 *         range that does not overlap this one, as the same instance (its value is itself);
	 *         and for each existing range that is partly overlapped, the pieces before and/or after
	 *         this range, as new plain DateRanges whose value is the existing range they were cut
	 *         from. Existing ranges that this one covers completely are dropped.
	 */
	public SortedMap<DateRange, DateRange> getAdjustedDateRanges(List<? extends DateRange> existing, int amount, TimeUnit unit)
			throws DateRangeException
	{
		long step = unit.toMillis(amount);
		SortedMap<DateRange, DateRange> retVal = new TreeMap<>();
		retVal.put(this, this);
		for (DateRange old : existing)
		{
			if (old.mEnd.compareTo(mStart) < 0 || old.mStart.compareTo(mEnd) > 0)
			{
				retVal.put(old, old);
				continue;
			}
			DateTime beforeEnd = mStart.addMillis(-step);
			if (old.mStart.compareTo(beforeEnd) <= 0)
			{
				retVal.put(new DateRange(old.mStart, beforeEnd), old);
			}
			DateTime afterStart = mEnd.addMillis(step);
			if (old.mEnd.compareTo(afterStart) >= 0)
			{
				retVal.put(new DateRange(afterStart, old.mEnd), old);
			}
		}
		return retVal;
	}

	@Override
	public int compareTo(DateRange o)
	{
		int c = mStart.compareTo(o.mStart);
		return c != 0 ? c : mEnd.compareTo(o.mEnd);
	}

	@Override
	public String toString()
	{
		return "[" + mStart + " - " + mEnd + "]";
	}

	/**
	 * An invalid date range.
	 */
	public static class DateRangeException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public DateRangeException(String message)
		{
			super(message);
		}
	}
}

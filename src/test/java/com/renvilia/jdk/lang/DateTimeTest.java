/*
 * Builds DateTime values from calendar fields and checks its arithmetic, its calendar queries, its
 * split into Date and Time, and inclusive range checks.
 */
package com.renvilia.jdk.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeTest
{
	private static DateTime at(int year, int month, int day, int hour, int minute, int second, int millis)
	{
		// The month is taken 1-based here and shifted to the calendar's zero-based index;
		// milliseconds are added afterwards because this constructor has no field for them.
		GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		return new DateTime(cal.getTimeInMillis() + millis);
	}

	@Test
	public void arithmeticReturnsNewValuesAndKeepsTimeOfDay()
	{
		DateTime dt = at(2024, 1, 31, 10, 15, 42, 123);
		// Day 31 plus one month clamps to day 29, the last day of the following month in this leap
		// year, and the time of day and milliseconds are kept.
		assertEquals(at(2024, 2, 29, 10, 15, 42, 123), dt.addMonths(1));
		assertEquals(at(2024, 2, 1, 10, 15, 42, 123), dt.addDays(1));
		assertEquals(at(2024, 1, 31, 10, 15, 0, 0), dt.clearSeconds());
		assertEquals(at(2024, 1, 31, 10, 0, 0, 0), dt.clearMinutes());
		// 10:15:42 minus 16 minutes crosses the hour and gives 9:59:42.
		assertEquals(at(2024, 1, 31, 9, 59, 42, 123), dt.addMinutes(Long.valueOf(-16)));
		// dt is unchanged after all the calls above, so each call returns a new value.
		assertEquals(at(2024, 1, 31, 10, 15, 42, 123), dt);
	}

	@Test
	public void cronFields()
	{
		// 1 and 29 May 2024 are the first and last Wednesdays of the month
		DateTime first = at(2024, 5, 1, 8, 30, 0, 0);
		DateTime last = at(2024, 5, 29, 8, 30, 0, 0);
		assertEquals(DayOfWeek.WEDNESDAY, first.getDayOfWeek());
		assertEquals(3, first.getDayOfWeek().ordinal());
		assertEquals(5, first.getMonth().getMonthOrdinal());
		assertEquals(1, first.getDayOfWeekOrdinal());
		assertFalse(first.isLastOccurenceOfDayOfWeekInMonth());
		// Day 29 is the fifth Wednesday, since (29 - 1) / 7 + 1 = 5, and a week later falls in the
		// next month.
		assertEquals(5, last.getDayOfWeekOrdinal());
		assertTrue(last.isLastOccurenceOfDayOfWeekInMonth());
		assertEquals(at(2024, 5, 31, 8, 30, 0, 0), first.lastDay());
	}

	@Test
	public void dayAndTimeOfDay()
	{
		DateTime end = new DateTime(new Date(2999, Month.DEC, 31), new Time(23, 59, 0));
		assertEquals(at(2999, 12, 31, 23, 59, 0, 0), end);
		// Subtracting a minute from midnight wraps within the day to 23:59:00.
		assertEquals(new Time(23, 59, 0), Time.MIDNIGHT.addMinutes(-1));
		// Only the day of the first argument is kept; its time, milliseconds included, is
		// replaced.
		assertEquals(at(2024, 3, 5, 0, 0, 0, 0), new DateTime(at(2024, 3, 5, 17, 1, 2, 3), Time.MIDNIGHT));

		// a Date is the calendar day: equal for any time on that day, never equal to a DateTime
		Date day = at(2024, 3, 5, 1, 0, 0, 0).getDate();
		assertEquals(day, at(2024, 3, 5, 23, 0, 0, 0).getDate());
		assertEquals(day.hashCode(), at(2024, 3, 5, 23, 0, 0, 0).getDate().hashCode());
		assertNotEquals(day, at(2024, 3, 6, 1, 0, 0, 0).getDate());
		assertNotEquals(day, at(2024, 3, 5, 0, 0, 0, 0));
	}

	@Test
	public void betweenIsInclusive()
	{
		DateTime start = at(2024, 3, 5, 10, 0, 0, 0);
		DateTime end = at(2024, 3, 5, 11, 0, 0, 0);
		assertTrue(start.between(start, end));
		assertTrue(end.between(start, end));
		assertFalse(end.addMillis(1).between(start, end));
		assertFalse(start.addSeconds(-1).between(start, end));
	}
}

/*
 * Builds ranges on one fixed day and checks how getAdjustedDateRanges, with a one-minute buffer,
 * reshapes existing ranges around a new one, and that a range ending before it starts is refused.
 * The returned sorted map is keyed by the resulting ranges in start order, and trimmed pieces map
 * to the existing range they were cut from.
 */
package com.renvilia.jdk.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DateRangeTest
{
	private static DateTime at(int hour, int minute)
	{
		// GregorianCalendar months are zero-based, so 2 is the third month; only the hour and
		// minute vary.
		return new DateTime(new GregorianCalendar(2024, 2, 5, hour, minute).getTimeInMillis());
	}

	@Test
	public void newRangeTrimsOverlappedRanges() throws Exception
	{
		DateRange before = new DateRange(at(6, 0), at(7, 0));
		DateRange covered = new DateRange(at(8, 30), at(9, 0));
		DateRange buffer = new DateRange(at(9, 59), at(11, 59));
		DateRange enclosing = new DateRange(at(5, 0), at(20, 0));
		DateRange newRange = new DateRange(at(8, 0), at(10, 0));

		// With the new range running 8:00 to 10:00, before ends earlier and stays as it is,
		// covered lies wholly inside and is dropped, and buffer is overlapped at its start.
		SortedMap<DateRange, DateRange> result = newRange.getAdjustedDateRanges(Arrays.asList(before, covered, buffer), 1, TimeUnit.MINUTES);
		List<Map.Entry<DateRange, DateRange>> entries = new ArrayList<>(result.entrySet());
		assertEquals(3, entries.size());
		assertSame(before, entries.get(0).getKey());
		assertSame(newRange, entries.get(1).getKey());
		// The trimmed piece starts at 10:00 plus the one-minute buffer, which gives 10:01, and
		// keeps its own end.
		assertEquals(at(10, 1), entries.get(2).getKey().getStart());
		assertEquals(at(11, 59), entries.get(2).getKey().getEnd());
		assertSame(buffer, entries.get(2).getValue());

		// a range around the new one is cut into the piece before and the piece after it
		entries = new ArrayList<>(newRange.getAdjustedDateRanges(Arrays.asList(enclosing), 1, TimeUnit.MINUTES).entrySet());
		assertEquals(3, entries.size());
		// 8:00 minus the one-minute buffer gives 7:59 as the end of the earlier piece.
		assertEquals(at(7, 59), entries.get(0).getKey().getEnd());
		assertSame(enclosing, entries.get(0).getValue());
		assertEquals(at(10, 1), entries.get(2).getKey().getStart());
	}

	@Test(expected = DateRange.DateRangeException.class)
	public void startAfterEndIsRejected() throws Exception
	{
		new DateRange(at(10, 0), at(9, 59));
	}
}

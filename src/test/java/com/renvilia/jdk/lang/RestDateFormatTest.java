/*
 * Checks the REST text forms of DateTime, Date and Time through Json, and that out-of-range time
 * text is refused.
 */
package com.renvilia.jdk.lang;

import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;

import com.renvilia.jdk.text.Json;

public class RestDateFormatTest
{
	@Test
	public void restDatesRoundTrip() throws Exception
	{
		long utc = Instant.parse("2024-03-05T13:30:00Z").toEpochMilli();
		DateTime dt = Json.fromRestJson(DateTime.class, "\"2024-03-05T14:30:00+0100\"");
		// 14:30 at +0100 is 13:30 UTC, so the parsed instant equals utc.
		assertEquals(utc, dt.getMillis());
		assertEquals(dt, Json.REST_DATETIME_FORMAT.parse(Json.REST_DATETIME_FORMAT.format(dt)));

		Date day = new Date(2024, Month.MAR, 5);
		StringBuilder sb = new StringBuilder();
		Json.toRestJson(day, Date.class, sb);
		// A Date is written as the day alone, quoted, with a two-digit month and day.
		assertEquals("\"2024-03-05\"", sb.toString());
		assertEquals(day, Json.fromRestJson(Date.class, "\"2024-03-05\""));
	}

	@Test
	public void timeRoundTripsThroughItsText() throws Exception
	{
		Time t = Time.MIDNIGHT.addMinutes(-1);
		assertEquals("23:59:00", t.toString());
		assertEquals(t, Json.fromRestJson(Time.class, "\"23:59:00\""));
	}

	@Test(expected = DateFormat.ParseException.class)
	public void badTimeTextIsRejected() throws Exception
	{
		// Hour 25 and minute 61 are both outside their ranges.
		Time.valueOf("25:61:00");
	}
}

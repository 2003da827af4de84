/*
 * Converts between text and the library's date values with a strict SimpleDateFormat, wrapping
 * text parse failures in a checked nested exception. Parsing and formatting are synchronized
 * because the wrapped formatter keeps mutable state between calls.
 */
package com.renvilia.jdk.lang;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat
{
	private SimpleDateFormat mDF;

	public DateFormat(String format)
	{
		mDF = new SimpleDateFormat(format);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		mDF.setLenient(false);
	}
	
	public DateFormat(String format, Locale locale)
	{
		mDF = new SimpleDateFormat(format, locale);
		mDF.setLenient(false);
	}

	public DateFormat(String format, TimeZone timezone)
	{
		// Uses the default locale; the zone is set afterwards.
		this(format);
		mDF.setTimeZone(timezone);
	}
	
	public synchronized DateTime parse(String string)
		throws DateFormat.ParseException
	{
		java.util.Date date;
		try
		{
			date = mDF.parse(string);
		}
		catch (java.text.ParseException e)
		{
			throw new ParseException(e);
		}
		// The result is built from epoch milliseconds.
		return new DateTime(date.getTime());
	}
	
	public synchronized String format(Date dt)
	{
		return mDF.format(new java.util.Date(dt.getMillis()));
	}
	
	public String toString()
	{ return mDF.toPattern(); }

	public TimeZone getTimeZone()
	{ return mDF.getTimeZone(); }
	
	public int hashCode()
	{ return mDF.toPattern().hashCode(); }
	
	public boolean equals(Object obj)
	{
		boolean equal = false;
		if (obj != null && obj.getClass().equals(getClass()))
		{
			DateFormat df = (DateFormat)obj;
			// Only patterns are compared, so differing zones or locales still count as equal.
			equal = df.mDF.toPattern().equals(mDF.toPattern());
		}
		return equal;
	}
	
	public static final class ParseException extends Exception
	{
		private static final long serialVersionUID = 3834309514391532596L;

		private ParseException(java.text.ParseException e)
		{ super(e); }
	}
}

package com.renvilia.jdk.lang;

/**
 * Days of the week. The order matters: ordinal() is the cron day-of-week number (SUNDAY = 0).
 */
public enum DayOfWeek
{
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;
}

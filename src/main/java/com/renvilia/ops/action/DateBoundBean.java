package com.renvilia.ops.action;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Time;
import com.renvilia.suite.action.Validator;

import java.io.Serializable;

/**
 * A bean that allows a from and to date to be defaulted to somewhat intuitive values.
 * 
 * Example: The current time is 3/1/2001,13:00. The from date is defaulted to 3/1/2001,00:00 and the to date is defaulted to 3/1/2001,23:59.
 * Before noon the from date starts on the previous day instead.
 * 
 */
public abstract class DateBoundBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/** 
	 * How many hours back the creation time is checked against. Package protected for testing visibility 
	 * This value is arbitrary. The actual value is not important. What is important is that this
	 * is less than 24 because any larger and you could leave the page active for more than 1 day,
	 * and add it to your original creation date, which would allow the defaults to be re-set.
	 */
	static final int RESET_HOURS = -6;
	
	/**
	 * Stamped at construction. setCreationTime lets marshalled state restore it, so the reset
	 * check measures from the first creation and not from the latest request.
	 */
	private long mCreationTime = new DateTime().getMillis();
	
	@Validator.FieldProperty(displayName = "From Date", maxLength = 0, required = false)
	private DateTime mFromDate;
	
	@Validator.FieldProperty(displayName = "To Date", maxLength = 0, required = false)
	private DateTime mToDate;
	
	public DateTime getFromDate()
	{
		return mFromDate;
	}

	public void setFromDate(DateTime fromDate)
	{
		mFromDate = fromDate;
	}

	public DateTime getToDate()
	{
		return mToDate;
	}

	public void setToDate(DateTime toDate)
	{
		mToDate = toDate;
	}
	
	/* Property must be accessible for marshalling the state. */
	public long getCreationTime()
	{
		return mCreationTime;
	}

	public void setCreationTime(long dt)
	{
		this.mCreationTime = dt;
	}

	/**
	 * Set the default values of a {@link DateTime} from and to date based on certain conditions.
	 * This assumes that the implementing class will pass in additional validation/logic
	 * in order to persist the values, i.e. none of this will be automatically persisted.
	 * 
	 * Each subclass is responsible for handling the to date is before from date error.
	 * 
	 * @return true if the dates were defaulted due to the from date occurring after the
	 * 		to date, were not initialized or required a reset.
	 */
	public boolean defaultDatesAndTimes()
	{
		final DateTime currTime = currentTime();
		final DateTime today = new DateTime(currTime.getDate(), Time.MIDNIGHT);
		// A missing bound, an inverted range or a stale range replaces both bounds at once.
		final boolean defaulted =
			getFromDate() == null || getToDate() == null ||
				getFromDate().compareTo(getToDate()) > 0 ||
				dateResetRequired(today);

		if (defaulted)
		{
			// At 13:00 on 3/1 the range is 3/1 00:00 to 3/1 23:59. At 09:00 on the same day it
			// starts at 2/28 00:00 instead.
			setFromDate(currTime.getHour() >= 12 ? today : today.addDays(-1));
			setToDate(today.addDays(1).addMinutes(-1));
		}
		
		// this is two seperate checks to make more sense of the logic.
		final boolean sameDate = getFromDate().getDate().equals(getToDate().getDate());
		if (sameDate && getFromDate().compareTo(getToDate()) > 0)
		{
			setFromDate(new DateTime(getFromDate(), Time.MIDNIGHT));
			setToDate(new DateTime(getToDate(), Time.MIDNIGHT.addMinutes(-1)));
		}
		
		// Reports only whether the first defaulting happened. The same-day adjustment above does
		// not change the result.
		return defaulted;
	}
	
	/** Provide a DateTime that represents the current time. Subclasses may override this. */
	protected DateTime currentTime()
	{
		return new DateTime();
	}
	
	/** Should the date range be reset because they last accessed it yesterday? */
	private boolean dateResetRequired(final DateTime today)
	{
		// the to date is already in the past and the bean was created
		// at least RESET_HOURS hours before the current time
		return getToDate().compareTo(today) <= 0 &&
				new DateTime(getCreationTime()).compareTo(currentTime().addHours(RESET_HOURS)) <= 0;
	}
}

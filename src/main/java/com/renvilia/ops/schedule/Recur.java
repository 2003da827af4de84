package com.renvilia.ops.schedule;

import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;

import java.util.Collections;
import java.util.List;

/**
 * Provides a recurrence pattern for a job. Patterns should have the format:
 * <p/>
 * @recur <#> <min/minute/minutes>
 * <p/>
 * @recur <#> <h/hour/hours>
 * <p/>
 * @recur <#> <d/day/days>
 * <p/>
 * @recur <#> <w/week/weeks>
 * <p/>
 * @recur <#> <mon/month/months>
 * <p/>
 * Optionally a recur-specific effective date (yyyy-MM-dd HH:mm) may follow the unit. Without it, the first
 * execution time of the job is the job's effective date/time set in the config.
 */
public class Recur {

    /**
     * Filled with the pattern as parsed at the point of failure. A pattern that passed the trim
     * step shows without surrounding whitespace.
     */
    static final String INVALID_PATTERN = "[%s] is not a valid @recur pattern.";

    public static final String RECUR = "@recur";

    private String mPattern;
    private List<Date> mDatesToExclude;
    private int mFrequency;
    private Unit mUnit;

    private DateTime mEffectiveDate;
    private DateTime mEndDate;

    private DateTime mRecurEffectiveDate;

    private static final DateFormat EFFECTIVE_DATE_FORMAT = new DateFormat("yyyy-MM-dd HH:mm");

    public static final String RECUR_CANNOT_MIX_WITH_DELIMITED = "Recurrence (@recur) patterns cannot be used in delimited scheduling expressions.";

    public Recur(String schedule, DateTime effectiveDate, DateTime endDate, List<Date> datesToExclude) {
        mPattern = schedule;
        mEffectiveDate = effectiveDate;
        mEndDate = endDate;
        // A null exclusion list becomes empty so the contains() checks in addRecurrence and
        // getNextDateTime need no null guard.
        mDatesToExclude = datesToExclude == null ? Collections.<Date>emptyList() : datesToExclude;
        parsePattern();
    }

    /**
     * Parses the pattern and store parsed values as class data.
     */
    private void parsePattern() {
        // This test only needs "@recur" somewhere in the text, in any case. The startsWith check
        // below still rejects text with anything before it, such as "x @recur 5 min".
        if (isRecurPattern(mPattern)) {
            // Trimmed first so leading whitespace does not defeat the startsWith check.
            mPattern = this.mPattern.trim();

            if (this.mPattern.toLowerCase().startsWith(RECUR)) {
                String recurrence = this.mPattern.substring(RECUR.length()).trim();

                // parse frequency
                String number = "";
                // Collects the leading run of digits one character at a time. "15min" gives number
                // "15" and pos 2, and so does "15 minutes".
                int pos = 0;
                for (int i = 0; i < recurrence.length(); i++) {
                    // will break at first non-integer
                    try {
                        String value = recurrence.substring(i, i + 1);
                        Integer.parseInt(value);
                        number += value;
                        pos = i + 1;
                    } catch (NumberFormatException nfe) {
                        // Forcing i to the length ends the loop at the first non-digit. Later
                        // digits, as in "5x3 h", are not read.
                        i = recurrence.length();
                    }
                }

                // check if we have anything left to parse
                if (number.length() > 0) {
                    // No leading digit (e.g. "@recur min") skips this block and throws below.
                    String remaining = recurrence.substring(pos).trim();

                    // check for space (should have left <unit> <date>
                    int idx = remaining.indexOf(" ");
                    // The unit is the text before the first space, lower-cased. Everything after
                    // that space is the date, which itself holds a space ("yyyy-MM-dd HH:mm") and
                    // keeps its case. For "2 h 2020-01-01 08:00" the unit is "h" and the date is
                    // "2020-01-01 08:00".
                    String unitString = (idx == -1) ? remaining.toLowerCase().trim() : remaining.substring(0,
                            idx).toLowerCase().trim();
                    String effectiveDate = idx == -1 ? null : remaining.substring(idx + 1).trim();

                    // validate the unit
                    Unit unit = null;
                    // Units must match a spelling exactly after lower-casing. "mins" or "m"
                    // matches none and the pattern is rejected.
                    if (Unit.MINUTE.isPattern(unitString)) {
                        unit = Unit.MINUTE;
                    } else if (Unit.HOUR.isPattern(unitString)) {
                        unit = Unit.HOUR;
                    } else if (Unit.DAY.isPattern(unitString)) {
                        unit = Unit.DAY;
                    } else if (Unit.WEEK.isPattern(unitString)) {
                        unit = Unit.WEEK;
                    } else if (Unit.MONTH.isPattern(unitString)) {
                        unit = Unit.MONTH;
                    }

                    if (unit != null) {
                        // A digit run too large for an int makes parseInt throw
                        // NumberFormatException here, without the INVALID_PATTERN message.
                        this.mFrequency = Integer.parseInt(number);
                        // A frequency of 0 leaves mUnit unset and falls through to the exception
                        // at the end.
                        if (mFrequency > 0) {
                            mUnit = unit;
                            if (effectiveDate == null) {
                                return;
                            }
                            try {
                                // effective date was added and looks like it may be valid, try to parse it
                                mRecurEffectiveDate = EFFECTIVE_DATE_FORMAT.parse(effectiveDate);
                                return;
                            } catch (Exception e) {
                                // A date that does not fit yyyy-MM-dd HH:mm fails the whole
                                // pattern, keeping the parse error as the cause.
                                throw new IllegalArgumentException(String.format(INVALID_PATTERN, mPattern),
                                        e);
                            }
                        }
                    }
                }
            }
        }

        // Every rejected shape ends here, so a constructed Recur always has a unit and a frequency
        // of at least 1.
        throw new IllegalArgumentException(String.format(INVALID_PATTERN, mPattern));
    }

    /**
     * Gets the recur-specific effective date
     *
     * @return The recur-specific effective date
     */
    public DateTime getRecurEffectiveDate() {
        return mRecurEffectiveDate;
    }

    /**
     * Determines whether the pattern is a valid recurrence pattern.
     *
     * @param pattern The pattern to check.
     * @return True if the pattern is a recurrence pattern (contains @recur).
     */
    public static boolean isRecurPattern(String pattern) {
        // Case-insensitive substring test, not a full validation. Passing it does not guarantee
        // the constructor will accept the pattern.
        return pattern != null && pattern.toLowerCase().trim().contains(RECUR);
    }


    /**
     * The units for a recurring pattern.
     */
    public enum Unit {

        /**
         * Represents a recurrence pattern of minute(s)
         */
        MINUTE {
            @Override
            public boolean isPattern(String unitPattern) {
                return "min".equals(unitPattern) || "minute".equals(unitPattern)
                        || "minutes".equals(unitPattern);
            }
        },
        /**
         * Represents a recurrence pattern of hour(s)
         */
        HOUR {
            @Override
            public boolean isPattern(String unitPattern) {
                return "h".equals(unitPattern) || "hour".equals(unitPattern) || "hours".equals(unitPattern);
            }
        },
        /**
         * Represents a recurrence pattern of day(s)
         */
        DAY {
            @Override
            public boolean isPattern(String unitPattern) {
                return "d".equals(unitPattern) || "day".equals(unitPattern) || "days".equals(unitPattern);
            }
        },
        /**
         * Represents a recurrence pattern of week(s)
         */
        WEEK {
            @Override
            public boolean isPattern(String unitPattern) {
                return "w".equals(unitPattern) || "week".equals(unitPattern) || "weeks".equals(unitPattern);
            }
        },
        /**
         * Represents a recurrence pattern of month(s)
         */
        MONTH {
            @Override
            public boolean isPattern(String unitPattern) {
                return "mon".equals(unitPattern) || "month".equals(unitPattern)
                        || "months".equals(unitPattern);
            }
        };

        /**
         * Determines whether the passed in string matches the unit.
         *
         * @param unitPattern The pattern to evaluate.
         * @return True if the pattern matches the unit.
         */
        public abstract boolean isPattern(String unitPattern);
    }

    /**
     * Adds the recurrence frequency and unit to the passed in date/time.
     *
     * @param dateTime The date/time to add the recurrence to.
     * @return The new recurrence start date/time or null if invalid.
     */
    public DateTime addRecurrence(DateTime dateTime) {
        DateTime retVal = null;

        // mUnit is never null once the constructor returns, since parsePattern throws instead.
        switch (mUnit) {
            case MINUTE:
                retVal = dateTime.addMinutes(mFrequency);
                break;
            case HOUR:
                retVal = dateTime.addHours(mFrequency);
                break;
            case DAY:
                retVal = dateTime.addDays(mFrequency);
                break;
            case WEEK:
                // A week is taken as exactly 7 days. "3 w" adds 21 days.
                retVal = dateTime.addDays(mFrequency * 7);
                break;
            case MONTH:
                retVal = dateTime.addMonths(mFrequency);
                break;
            default:
                throw new RuntimeException("Unit not supported: " + mUnit.name());
        }

        // The end date is inclusive. A result on an excluded calendar day is returned as null
        // rather than skipped past.
        return retVal.compareTo(mEndDate) <= 0 && !mDatesToExclude.contains(retVal.getDate()) ? retVal : null;
    }

    /**
     * Gets the frequency for the recurrence.
     *
     * @return The recurrence frequency.
     */
    int getFrequency() {
        return mFrequency;
    }

    /**
     * Gets the unit for the recurrence.
     *
     * @return The recurrence unit.
     */
    Unit getUnit() {
        return mUnit;
    }

    /**
     * Calculates the next date/time for the job based on:
     * <p/>
     * - the effective date for the job
     * - the lastExecution date if not null
     * - the recurrence pattern.
     *
     * @param lastExecution The last execution of the job.
     * @return The next date/time the job should execute.
     */
    public DateTime getNextDateTime(DateTime lastExecution) {
        DateTime retVal = null;

        // Without a recur-specific anchor, the first run is the state's effective date. After
        // that, each run is the last execution plus one interval.
        if (mRecurEffectiveDate == null) {
            if (lastExecution != null && lastExecution.compareTo(mEffectiveDate) >= 0) {
                retVal = returnLastWithRecurrenceAdded(lastExecution);
            } else {
                retVal = mEffectiveDate;
            }
        } else {
            if (lastExecution != null && lastExecution.compareTo(mEffectiveDate) >= 0) {
                retVal = returnLastWithRecurrenceAdded(lastExecution);
            } else {
                // With an anchor, runs are counted from it and stepped forward until they reach
                // the effective date. With anchor 08:00, every 2 h, and effective 11:30, the steps
                // are 08:00, 10:00, 12:00, giving 12:00.
                retVal = mRecurEffectiveDate.compareTo(mEndDate) > 0 ? null : mRecurEffectiveDate;
                // Ends with null if a step passes the end date. Excluded days are checked only on
                // the final result below.
                Recur stepper = new Recur(mPattern, mEffectiveDate, mEndDate, null);
                while (retVal != null && retVal.compareTo(mEffectiveDate) < 0) {
                    retVal = stepper.addRecurrence(retVal);
                }
            }
        }

        // Neither the effective date nor the anchor has been checked against the exclusion list
        // yet, so the check is repeated here.
        return retVal != null && !mDatesToExclude.contains(retVal.getDate()) ? retVal : null;
    }

    // adds the recurrence to the last execution date and returns
    // next execution date or null if > end date for rule
    private DateTime returnLastWithRecurrenceAdded(DateTime lastExecution) {
        DateTime recurrence = addRecurrence(lastExecution);

        return recurrence != null && recurrence.compareTo(mEndDate) > 0 ? null : recurrence;
    }
}

package com.renvilia.ops.schedule;

import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.DayOfWeek;
import com.renvilia.jdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Allows easy creation of dates matching a cron pattern. For more info about cron, read up
 * <a href="http://en.wikipedia.org/wiki/Cron">here</a>.
 * <p>
 * Quick explanation of a cron pattern to get you started.. 5 fields representing: minute (from
 * 0-59), hour(from 0-23), day of the month(from 1 to 31), month of the year(from 1 to 12, or named
 * by the first 3 upper case letters of the month), day of the week(from 0 to 6, starting at
 * Sunday, or named by the first 3 upper case letters of the week). For example,
 *
 * <pre>
 *   * * * * *       - indicates every minute
 *   2,10,15 * * * * - 2, 10 and 15 minutes after every hour
 *   1 12 1 JAN,APR SUN - one minute after noon on the first day of the month, only in January and April, but only if the 1st day of the month is Sunday
 * </pre>
 *
 * Supported characters are as follows:
 * <table border="1" >
 * <tr>
 * <td>*</td>
 * <td>All values</td>
 * </tr>
 * <tr>
 * <td>/#</td>
 * <td>Specified increment (ie. a cron entry of *&#47;5 6-8 * * * would represent every 5 minutes
 * starting from the 6th hour up until the 8th hour.. so 06:00, 06:05, 06:10, ...., 07:50, 07:55,
 * etc)
 * </td>
 * </tr>
 *
 * <tr>
 * <td>&#35;1,2,3</td>
 * <td>Same as a comma except valid for a specific week spacing (ie. to specify the second monday in
 * the first 3 months of the year only, a cron of 14 0 * 1,2,3 1#2 would represent "14 minutes
 * after midnight every Monday but only in January, February and March AND if the day of the month
 * falls on the 8th-14th)</td>
 * </tr>
 *
 * <tr>
 * <td>W</td>
 * <td>Only valid for day of month field. Indicates the nearest weekday</td>
 * </tr>
 *
 * <tr>
 * <td>L</td>
 * <td>Represents last in the data type (such as last day of the month, last Monday).
 * </td>
 * </tr>
 *
 * <tr>
 * <td>-</td>
 * <td>Range of values (ie. * 0-5 * * * would represent every minute from either 12:00, 1:00, 2:00,
 * 3:00, 4:00 or 5:00)</td>
 * </tr>
 *
 * <tr>
 * <td>,</td>
 * <td>A list of values to represent (ie. 12,27 * * * * - "at 12 and 27 minutes after the hour
 * every day of every month")</td>
 *
 * </tr>
 *
 * </table>
 *
 * And for your convenience, there are shortcuts as well:
 *
 * <table border="1">
 * <tr>
 * <td>@yearly, @annually</td>
 * <td>0 0 1 1 *</td>
 * </tr>
 * <tr>
 * <td>@monthly</td>
 * <td>0 0 1 * *</td>
 * </tr>
 * <tr>
 * <td>@weekly</td>
 * <td>0 0 * * 0</td>
 * </tr>
 * <tr>
 * <td>@daily, @midnight</td>
 * <td>0 0 * * *</td>
 * </tr>
 *
 * <tr>
 * <td>@hourly</td>
 * <td>0 * * * *</td>
 * </tr>
 * </table>
 *
 */
public class Cron {

  public static final String SCHEDULE_DELIMITER = ";";

  /**
   * Tells whether a schedule holds several patterns; a null schedule yields false.
   */
  public static boolean containsDelimiter(String schedule) {
    return (schedule != null && schedule.contains(Cron.SCHEDULE_DELIMITER));
  }

  private static final Map<String, String> SPECIAL_CHAR_SUBSTITUTES = new HashMap<String, String>();
  static {
    SPECIAL_CHAR_SUBSTITUTES.put("JAN", "1");
    SPECIAL_CHAR_SUBSTITUTES.put("FEB", "2");
    SPECIAL_CHAR_SUBSTITUTES.put("MAR", "3");
    SPECIAL_CHAR_SUBSTITUTES.put("APR", "4");
    SPECIAL_CHAR_SUBSTITUTES.put("MAY", "5");
    SPECIAL_CHAR_SUBSTITUTES.put("JUN", "6");
    SPECIAL_CHAR_SUBSTITUTES.put("JUL", "7");
    SPECIAL_CHAR_SUBSTITUTES.put("AUG", "8");
    SPECIAL_CHAR_SUBSTITUTES.put("SEP", "9");
    SPECIAL_CHAR_SUBSTITUTES.put("OCT", "10");
    SPECIAL_CHAR_SUBSTITUTES.put("NOV", "11");
    SPECIAL_CHAR_SUBSTITUTES.put("DEC", "12");
    SPECIAL_CHAR_SUBSTITUTES.put("SUN", "0");
    SPECIAL_CHAR_SUBSTITUTES.put("MON", "1");
    SPECIAL_CHAR_SUBSTITUTES.put("TUE", "2");
    SPECIAL_CHAR_SUBSTITUTES.put("WED", "3");
    SPECIAL_CHAR_SUBSTITUTES.put("THU", "4");
    SPECIAL_CHAR_SUBSTITUTES.put("FRI", "5");
    SPECIAL_CHAR_SUBSTITUTES.put("SAT", "6");
    // This key is a regular expression for a literal "?", which is read as "*".
    SPECIAL_CHAR_SUBSTITUTES.put("\\?", "*");
  }

  private static final String YEARLY = "@yearly";
  public static final String ANNUAL = "@annually";
  public static final String MONTHLY = "@monthly";
  public static final String WEEKLY = "@weekly";
  public static final String MIDNIGHT = "@midnight";
  public static final String DAILY = "@daily";
  public static final String HOURLY = "@hourly";

  private static final Map<String, String> SPECIAL_INTERVALS = new HashMap<String, String>();

  static {
    SPECIAL_INTERVALS.put(YEARLY, "0 0 1 1 *");
    SPECIAL_INTERVALS.put(ANNUAL, "0 0 1 1 *");
    SPECIAL_INTERVALS.put(MONTHLY, "0 0 1 * *");
    SPECIAL_INTERVALS.put(WEEKLY, "0 0 * * 0");
    SPECIAL_INTERVALS.put(MIDNIGHT, "0 0 * * *");
    SPECIAL_INTERVALS.put(DAILY, "0 0 * * *");
    SPECIAL_INTERVALS.put(HOURLY, "0 * * * *");
  }

  private List<Integer> mMinutes = new ArrayList<Integer>();
  private List<Integer> mHours = new ArrayList<Integer>();
  private boolean mLastDayOfMonth;
  private List<Integer> mDaysOfMonth = new ArrayList<Integer>();
  private List<Integer> mDaysOfMonthClosestToWeekday = new ArrayList<Integer>();
  private List<Integer> mMonths = new ArrayList<Integer>();
  private List<Integer> mDaysOfWeek = new ArrayList<Integer>();
  private Map<Integer, List<Integer>> mOrdinalDayOfWeek = new TreeMap<Integer, List<Integer>>();
  private List<Integer> mLastDaysOfWeekWithinMonth = new ArrayList<Integer>();
  /**
   * Without a sixth field, years 2010 to 2099 apply. Past the last listed year, bumpYear returns
   * null and the search ends.
   */
  private List<Integer> mYears = valuesBetween(2010, 2099);
  private String mPattern;
  private List<Date> mDatesToExclude = Collections.emptyList();
  private DateTime mEffectiveDate;
  private DateTime mEndDate;
  private List<Cron> mCrons;

  public boolean isLastDayOfMonth() {
    return mLastDayOfMonth;
  }

  public List<Integer> getDaysOfMonthClosestToWeekday() {
    return mDaysOfMonthClosestToWeekday;
  }

  public Map<Integer, List<Integer>> getOrdinalDayOfWeek() {
    return Collections.unmodifiableMap(mOrdinalDayOfWeek);
  }

  public List<Integer> getLastDaysOfWeekWithinMonth() {
    return mLastDaysOfWeekWithinMonth;
  }

  public List<Integer> getMinutes() {
    return mMinutes;
  }

  public List<Integer> getHours() {
    return mHours;
  }

  public List<Integer> getDaysOfMonth() {
    return mDaysOfMonth;
  }

  public List<Integer> getMonths() {
    return mMonths;
  }

  public List<Integer> getDaysOfWeek() {
    return mDaysOfWeek;
  }

  public List<Integer> getYears() {
    return mYears;
  }

  public DateTime getEffectiveDate() {
    return mEffectiveDate;
  }

  public DateTime getEndDate() {
    return mEndDate;
  }

  /**
   * For the pattern passed in, use its rules to generate dates via {@link Cron#getNextMatch(DateTime)}
   *
   * @param pattern the pattern to parse. If the pattern is one of the special intervals (ie.
   *        {@link Cron#HOURLY}, {@link Cron#DAILY} etc), the 5 chars specified for the special
   *        interval will be the actual pattern used
   * @param effectiveDate The date to begin generating cron dates from
   * @param endDate The date to end generating cron dates from
   * @throws IllegalArgumentException on invalid cron patterns
   */
  public Cron(String pattern, DateTime effectiveDate, DateTime endDate) {
    this(pattern, effectiveDate, endDate, Collections.<Date> emptyList());
  }

  /**
   * For the pattern passed in, use its rules to generate dates via {@link Cron#getNextMatch(DateTime)}
   *
   * @param pattern the pattern to parse. If the pattern is one of the special intervals (ie.
   *        {@link Cron#HOURLY}, {@link Cron#DAILY} etc), the 5 chars specified for the special
   *        interval will be the actual pattern used
   * @param effectiveDate The date in which the pattern passed in takes effect from
   * @param endDate The date to end searching for cron-matching dates from
   * @param datesToExclude dates to exclude (ie. holidays and other non-business days, when
   *        applicable)
   * @throws IllegalArgumentException on invalid cron patterns
   */
  public Cron(String pattern, DateTime effectiveDate, DateTime endDate, List<Date> datesToExclude) {
    mEffectiveDate = effectiveDate;
    mEndDate = endDate;
    // Several patterns joined by ";" become child crons that share the dates and exclusions. This
    // parent then keeps only mCrons, and its own field lists and mPattern stay unset.
    if (pattern.contains(SCHEDULE_DELIMITER)) {
      mCrons = new ArrayList<Cron>();
      for (String patt : pattern.split(SCHEDULE_DELIMITER)) {
        mCrons.add(new Cron(patt, effectiveDate, endDate, datesToExclude));
      }
    }
    else {
      // An empty pattern passes through untrimmed and is rejected by the field-count check below.
      mPattern = StringUtil.isEmpty(pattern) ? pattern : pattern.trim();
      pattern = StringUtil.isEmpty(pattern) ? pattern : pattern.trim();
      mDatesToExclude = (datesToExclude == null) ? Collections.<Date> emptyList()
        : new ArrayList<Date>(datesToExclude);

      // Names are replaced across the whole string before it is split, so month and weekday names
      // are accepted in any field. JAN and MON both become 1, and the field decides the meaning.
      for (Map.Entry<String, String> entry : SPECIAL_CHAR_SUBSTITUTES.entrySet()) {
        pattern = pattern.replaceAll(entry.getKey(), entry.getValue());
      }
      String[] patternPieces = pattern.split(" ");
      // A shortcut such as @daily is recognised only as the whole trimmed pattern.
      if (patternPieces.length == 1 && SPECIAL_INTERVALS.keySet().contains(pattern)) {
        patternPieces = SPECIAL_INTERVALS.get(pattern).split(" ");
      }

      // Fields must be separated by single spaces. Exactly 5 fields, or 6 with years, are
      // accepted.
      if (patternPieces.length != 5 && patternPieces.length != 6) { //NOPMD
        throw new IllegalArgumentException(pattern + " is an invalid cron pattern");
      }
      mMinutes = handlePattern(patternPieces[0], 0, 59, null, null, null, false, false);
      mHours = handlePattern(patternPieces[1], 0, 23, null, null, null, false, false);
      mDaysOfMonth = handlePattern(patternPieces[2], 1, 31, mDaysOfMonthClosestToWeekday, null, null, true, true);
      // L here means the last day of the month. handlePattern adds no value for it.
      mLastDayOfMonth = patternPieces[2].contains("L");
      mMonths = handlePattern(patternPieces[3], 1, 12, null, null, null, false, false);
      String cleanedUpDaysOfWeek = patternPieces[4];
      // A range ending at 7 is rewritten so 7 means Sunday: "5-7" becomes "5-6,0", giving Friday,
      // Saturday and Sunday. Any other 7 becomes 0, but only when no "-7" is present.
      if (cleanedUpDaysOfWeek.contains("-7")) {
        cleanedUpDaysOfWeek = cleanedUpDaysOfWeek.replace("-7", "-6,0");
      }
      // protection against having 7's in range defs. treat as valid day of week
      else if (cleanedUpDaysOfWeek.contains("7")) {
        cleanedUpDaysOfWeek = cleanedUpDaysOfWeek.replace("7", "0");
      }

      mDaysOfWeek = handlePattern(cleanedUpDaysOfWeek, 0, 6, null, mOrdinalDayOfWeek, mLastDaysOfWeekWithinMonth, false, false);

      if (patternPieces.length == 6) {
        mYears = handlePattern(patternPieces[5], 2010, 2099, null, null, null, false, false);
      }
      // Each field must allow something. A day field may be satisfied by its special forms alone,
      // as in "0 0 L * *".
      if (mMinutes.isEmpty()
          || mHours.isEmpty()
          || mMonths.isEmpty()
          || (mDaysOfWeek.isEmpty() && mLastDaysOfWeekWithinMonth.isEmpty() && mOrdinalDayOfWeek.isEmpty())
          || (mDaysOfMonth.isEmpty() && mDaysOfMonthClosestToWeekday.isEmpty() && !mLastDayOfMonth)) {
        throw new IllegalArgumentException(
          "Pattern does not specify any matching minutes, hours, months, daysOfWeek or daysOfMonth");
      }
    }
  }

  /**
   * Builds an instance with no pattern, no dates, empty field lists and the default years.
   */
  public static Cron testInstance() {
    return new Cron();
  }

  private Cron() {
    // test only
  }

  static final String W_INVALID_USE = "W is only supported for DAY OF MONTH.";
  static final String NUMBER_INVALID_USE = "# indicator is only supported for DAY OF WEEK.";
  static final String L_INVALID_USE = "L is only supported for DAY OF MONTH or DAY OF WEEK.";

  /**
   * Returns a list of integers representing the value passed in
   *
   * @param rangeInfo The text representation of the range/value
   * @param min the minimum value allowed
   * @param max the maximum value allowed
   * @param closestWeekdayList a reference to a list used for keeping track of closest weekday day
   *        of month values (ie. 3W, 9W, etc).
   * @throws IllegalArgumentException if the range isn't parse-able
   */
  private List<Integer> handlePattern(String rangeInfo, int min, int max, List<Integer> closestWeekdayList,
      Map<Integer, List<Integer>> ordinalInstanceMap, List<Integer> lastDaysOfWeekWithinMonth, boolean supportsWeekdayIndicator,
      boolean ignoreLastIndicator) {
    List<Integer> values = new ArrayList<Integer>();
    String[] pieces = rangeInfo.split(",");
    for (String piece : pieces) {
      if ("*".equals(piece)) {
        values.addAll(valuesBetween(min, max));
      }
      else if (piece.contains("-") && piece.contains("/")) // 3-6/5
      {
        // "a-b/s" steps from a, bounded by b: "0-30/10" gives 0, 10, 20, 30. The bounds are
        // checked here on the range ends, and the final check below covers the rest.
        String[] subPieces = piece.split("-");
        Integer start = Integer.valueOf(subPieces[0]);
        subPieces = subPieces[1].split("/");
        Integer end = Integer.valueOf(subPieces[0]);
        if (end > max || start < min) {
          throw new IllegalArgumentException(rangeInfo + " is outside the minimum/maximum values of " + min + " and " + max);
        }
        handleSlash(rangeInfo, start, end, values, start + "/" + subPieces[1]);
      }
      else if (piece.contains("-")) // 5-10
      {
        String[] subPieces = piece.split("-");
        Integer start = Integer.valueOf(subPieces[0]);
        Integer end = Integer.valueOf(subPieces[1]);
        if (end > max || start < min) {
          throw new IllegalArgumentException(rangeInfo + " is outside the minimum/maximum values of " + min + " and " + max);
        }
        for (int i = start; i <= end; i++) {
          values.add(Integer.valueOf(i));
        }
      }
      else if (piece.contains("/")) // */5
      {
        handleSlash(rangeInfo, min, max, values, piece);
      }
      else if (piece.contains("W")) {
        if (!supportsWeekdayIndicator) {
          throw new IllegalArgumentException(W_INVALID_USE);
        }
        closestWeekdayList.add(Integer.valueOf(piece.substring(0, piece.length() - 1)));
      }
      else if (piece.contains("#")) {
        if (ordinalInstanceMap == null) {
          throw new IllegalArgumentException(NUMBER_INVALID_USE);
        }
        else if (ordinalInstanceMap != null) {
          // The weekday is the single character before "#", and the ordinal is everything after
          // it. "1#2" means the second Monday, so the weekday must be one digit.
          Integer day = Integer.valueOf(piece.substring(0, 1));
          Integer ordinal = Integer.valueOf(piece.substring(2));
          List<Integer> list = ordinalInstanceMap.get(day);
          if (list == null) {
            list = new ArrayList<Integer>();
          }
          else {
            list = new ArrayList<Integer>(list);
          }
          list.add(ordinal);
          Collections.sort(list);
          // Each update stores a fresh sorted, unmodifiable list. Repeated entries for one weekday
          // accumulate, as in "1#1,1#3".
          ordinalInstanceMap.put(day, Collections.unmodifiableList(list));
        }
      }
      else if (piece.contains("L")) {
        // L is rejected in the minute, hour, month and year fields. The day-of-month field passes
        // ignoreLastIndicator, and its L is recorded by the constructor instead.
        if (lastDaysOfWeekWithinMonth == null && !ignoreLastIndicator) {
          throw new IllegalArgumentException(L_INVALID_USE);
        }
        if (lastDaysOfWeekWithinMonth != null) // only the day of week field keeps track of L values
        {
          // "5L" records weekday 5, meaning the last Friday of the month.
          lastDaysOfWeekWithinMonth.add(Integer.valueOf(piece.substring(0, piece.length() - 1)));
          Collections.sort(lastDaysOfWeekWithinMonth);
        }
      }
      else {
        values.add(Integer.valueOf(piece));
      }
    }
    // The TreeSet removes duplicates and sorts ascending. The bump methods depend on this order
    // because they pick the first value greater than the current one.
    Set<Integer> set = new TreeSet<Integer>(values);
    values.clear();
    values.addAll(set);
    if (!values.isEmpty() && (values.get(0) < min || values.get(values.size() - 1) > max)) {
      throw new IllegalArgumentException(rangeInfo + " is outside the minimum/maximum values of " + min + " and " + max);
    }
    return Collections.unmodifiableList(values);
  }

  private void handleSlash(String rangeInfo, int min, int max, List<Integer> retVal, String piece) {
    String[] subPieces = piece.split("/");
    Integer start = null;
    if (subPieces[0].equals("*")) {
      start = Integer.valueOf(min);
    }
    else {
      start = Integer.valueOf(subPieces[0]);
    }
    Integer step = Integer.valueOf(subPieces[1]);
    if (start < min) {
      throw new IllegalArgumentException(rangeInfo + " is outside the minimum/maximum values of " + min + " and " + max);
    }
    for (int i = start; i <= max; i += step) {
      retVal.add(Integer.valueOf(i));
    }
  }

  /**
   * @return The range of integers representing all integers between <code>min</code> and
   *         <code>max</code>, inclusive
   */
  static List<Integer> valuesBetween(int min, int max) {
    // Inclusive of both ends: (1, 3) gives 1, 2, 3. The result is unmodifiable.
    List<Integer> retVal = new ArrayList<Integer>();
    for (int i = min; i <= max; i++) {
      retVal.add(Integer.valueOf(i));
    }
    return Collections.unmodifiableList(retVal);
  }

  /**
   * @return a {@link DateTime} representing the next time a date matches for this cron pattern,
   *         starting from <code>compareTime</code>, or null if no next match
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  public DateTime getNextMatch(DateTime compareTime) throws DateFormat.ParseException {
    // A search that starts before the effective date starts from it instead. The effective date
    // itself is never returned, since a match must come strictly after the start.
    if (compareTime.compareTo(getEffectiveDate()) < 0) {
      compareTime = getEffectiveDate();
    }
    DateTime retVal = null;
    if (mCrons == null) {
      compareTime = bumpDateTime(compareTime);
      while (compareTime != null) {
        boolean meetsCron = doesDateTimeMeetCron(compareTime);
        if (!meetsCron) {
          compareTime = bumpDateTime(compareTime);
        }
        else {
          break;
        }
      }
      retVal = compareTime;
    }
    else {
      // The earliest next match among the child crons wins. A child with no match (null) is
      // ignored.
      DateTime nextMatch = null;
      for (Cron cron : mCrons) {
        DateTime next = cron.getNextMatch(compareTime);
        if (nextMatch == null && next != null) {
          nextMatch = next;
          continue;
        }
        if (next != null && next.compareTo(nextMatch) < 0) {
          nextMatch = next;
        }
      }
      retVal = nextMatch;
    }

    // The end date is inclusive: a match equal to it is still returned.
    if (retVal == null || getEndDate().compareTo(retVal) < 0) {
      return null;
    }
    return retVal;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that 'bumps' this object to the next date it should
   *         go through in moving to the next date matching this pattern
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpDateTime(DateTime compareTime) throws DateFormat.ParseException {
    boolean adjusted = false;
    if (!getYears().contains(compareTime.getYear())) {
      adjusted = true;
      compareTime = bumpYear(compareTime);
    }
    if (compareTime != null && !getMonths().contains(compareTime.getMonth().getMonthOrdinal())) {
      adjusted = true;
      compareTime = bumpMonth(compareTime);
    }

    // The fields are checked from coarse to fine. The first one that fails jumps to its next
    // allowed value and resets the finer fields to their start. The result is only a candidate, so
    // getNextMatch keeps looping until doesDateTimeMeetCron accepts it.
    if (compareTime != null && !getDaysOfMonth().contains(compareTime.getDayOfMonth())
        && !daysOfMonthClosestWeekdayAndLastDayMatch(compareTime, isLastDayOfMonth(), getDaysOfMonthClosestToWeekday())) {
      adjusted = true;
      compareTime = bumpDate(compareTime);
    }

    if (compareTime != null && !getHours().contains(compareTime.getHour())) {
      adjusted = true;
      compareTime = bumpHour(compareTime);
    }
    // The minute moves only when no coarser field was adjusted. Every call therefore returns a
    // time strictly later than its input, or null, which keeps the search loop moving forward.
    if (compareTime != null && (!adjusted)) {
      adjusted = true;
      compareTime = bumpMinute(compareTime);
    }
    return compareTime;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that bumps the hour-of-day to the next hour that it
   *         should too
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpHour(DateTime compareTime) throws DateFormat.ParseException {
    Integer nextHour = null;
    for (Integer hr : mHours) {
      if (nextHour == null && hr > compareTime.getHour()) {
        nextHour = hr;
      }
    }
    // With no later hour today, move to the first allowed day after today.
    if (nextHour == null) {
      compareTime = bumpDate(compareTime);
    }
    else {
      GregorianCalendar cal = compareTime.getCalendar();
      cal.set(Calendar.HOUR_OF_DAY, nextHour.intValue());
      cal.set(Calendar.MINUTE, 0);
      compareTime = new DateTime(cal);
    }
    return compareTime;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that bumps the minute-of-hour to the next occurence
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpMinute(DateTime compareTime) throws DateFormat.ParseException {
    Integer nextMinute = null;
    for (Integer min : mMinutes) {
      if (nextMinute == null && min > compareTime.getMinute()) {
        nextMinute = min;
      }
    }
    // With no later minute in this hour, move to the next allowed hour.
    if (nextMinute == null) {
      compareTime = bumpHour(compareTime);
    }
    else {
      GregorianCalendar cal = compareTime.getCalendar();
      cal.set(Calendar.MINUTE, nextMinute.intValue());
      compareTime = new DateTime(cal);
    }
    return compareTime;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that bumps the day-of-month to the next day-of-month
   *         that it should too
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpDate(DateTime compareTime) throws DateFormat.ParseException {
    if (mDaysOfMonth.isEmpty()) {
      // With no plain days of month (only W or L), the search steps one day at a time to the next
      // midnight, with minutes cleared. At 05:30 it adds 19 hours, reaching 00:00 the next day; at
      // hour 0 it adds 24.
      return compareTime.clearMinutes().addHours((compareTime.getHour() == 0) ? 24 : (24 - compareTime.getHour()));
    }
    Integer nextDate = null;
    for (Integer dt : mDaysOfMonth) {
      if (nextDate == null && dt > compareTime.getDayOfMonth()) {
        nextDate = dt;
      }
    }
    // For L, when no listed day remains later in this month and today is not the last day, jump
    // straight to the last day.
    if (nextDate == null && isLastDayOfMonth() && compareTime.lastDay().getDayOfMonth() != compareTime.getDayOfMonth()) {
      nextDate = compareTime.lastDay().getDayOfMonth();
    }

    if (nextDate == null) {
      compareTime = bumpMonth(compareTime);
    }
    else if (nextDate > compareTime.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH)) {
      compareTime = bumpMonth(compareTime);
    }
    else {
      GregorianCalendar cal = compareTime.getCalendar();
      cal.set(Calendar.DAY_OF_MONTH, nextDate.intValue());
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      compareTime = new DateTime(cal);
    }
    return compareTime;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that bumps the month to the next day-of-month that
   *         it should too
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpMonth(DateTime compareTime) throws DateFormat.ParseException {
    Integer nextMonth = null;
    for (Integer mon : mMonths) {
      if (nextMonth == null && mon > compareTime.getMonth().getMonthOrdinal()) {
        nextMonth = mon;
      }
    }

    if (nextMonth == null) {
      compareTime = bumpYear(compareTime);
    }
    else {
      GregorianCalendar cal = compareTime.getCalendar();
      // Month values are 1-based, while Calendar.MONTH is 0-based. The day is reset to the 1st at
      // 00:00.
      cal.set(Calendar.MONTH, nextMonth.intValue() - 1);
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      compareTime = new DateTime(cal);
    }
    return compareTime;
  }

  /**
   * @param compareTime A date to compare against
   * @return Returns the date after a given date that bumps the year to the next year that it should
   *         too
   * @throws DateFormat.ParseException if the date cannot be parsed
   */
  private DateTime bumpYear(DateTime compareTime) throws DateFormat.ParseException {
    Integer nextYear = null;
    for (Integer yr : mYears) {
      if (nextYear == null && yr > compareTime.getYear()) {
        nextYear = yr;
      }
    }
    // There is no later allowed year, so no match exists.
    if (nextYear == null) {
      return null;
    }
    else {
      GregorianCalendar cal = compareTime.getCalendar();
      cal.set(Calendar.YEAR, nextYear.intValue());
      cal.set(Calendar.MONTH, 0);
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      compareTime = new DateTime(cal);
    }
    return compareTime;
  }

  /**
   * Checks if the passed in date meets this cron.
   *
   * @param compareTime the date to compare against
   * @return true if this Cron represents an occurence on compareTime, false otherwise
   */
  public boolean doesDateTimeMeetCron(DateTime compareTime) {
    if (mCrons == null) {
      // Excluded dates remove whole days, whatever the time.
      boolean matches = !mDatesToExclude.contains(compareTime.getDate());
      matches &= ((getMonths().contains(compareTime.getMonth().getMonthOrdinal()))
          && (getHours().contains(compareTime.getHour())) && (getYears().contains(compareTime.getYear()))
          && (getMinutes().contains(compareTime.getMinute()))
          && (getDaysOfWeek().contains(compareTime.getDayOfWeek().ordinal()) || ordinalAndLastDayMatch(compareTime,
            getOrdinalDayOfWeek(), getLastDaysOfWeekWithinMonth())) && (getDaysOfMonth().contains(compareTime.getDayOfMonth()) || daysOfMonthClosestWeekdayAndLastDayMatch(
        compareTime, isLastDayOfMonth(), getDaysOfMonthClosestToWeekday())));
      return matches;
    }

    boolean matchFound = false;
    // A composite cron matches when any child matches. The loop stops at the first one that does.
    for (Iterator<Cron> iter = mCrons.iterator(); !matchFound && iter.hasNext();) {
      matchFound = iter.next().doesDateTimeMeetCron(compareTime);
    }
    return matchFound;
  }

  /**
   * @return true if the {@link DateTime} represented by <code>compareTime</code> matches the one
   *         holding <code>W</code> (nearest weekday) {@link Cron} indicator.
   */
  static boolean daysOfMonthClosestWeekdayAndLastDayMatch(DateTime compareTime, boolean lastDayOfMonth, List<Integer> daysOfMonthClosestToWeekday) {
    DayOfWeek dayOfWeek = compareTime.getDayOfWeek();
    boolean isWeekday = !(dayOfWeek.equals(DayOfWeek.SATURDAY) || dayOfWeek.equals(DayOfWeek.SUNDAY));
    boolean isClosestWeekday = false;
    // For nW: the day itself matches if it is a weekday. If the day falls on a Saturday, the
    // Friday before matches; if on a Sunday, the Monday after. For 15W with the 15th a Saturday,
    // the 14th matches.
    if (isWeekday) {
      isClosestWeekday = compareTime.getDayOfWeek().equals(DayOfWeek.FRIDAY)
          && daysOfMonthClosestToWeekday.contains(compareTime.getDayOfMonth() + 1);
      if (!isClosestWeekday) {
        isClosestWeekday = compareTime.getDayOfWeek().equals(DayOfWeek.MONDAY)
            && daysOfMonthClosestToWeekday.contains(compareTime.getDayOfMonth() - 1);
      }
    }

    return (lastDayOfMonth && compareTime.lastDay().equals(compareTime))
        || ((isWeekday && daysOfMonthClosestToWeekday.contains(compareTime.getDayOfMonth())) || isClosestWeekday);
  }

  /**
   * @return true if the supplied {@link DateTime} represents an instance that matches the ordinal
   *         occurrence rule specified in a day-of-week pattern (3#1, ie. the first Wednesday).
   */
  static boolean ordinalAndLastDayMatch(DateTime compareTime, Map<Integer, List<Integer>> ordinalDayOfWeek,
      List<Integer> lastDaysOfWeekWithinMonth) {
    List<Integer> ordinals = ordinalDayOfWeek.get(Integer.valueOf(compareTime.getDayOfWeek().ordinal()));

    // "3#1" matches when the date is the first Wednesday of its month. An L entry for a weekday
    // matches only its last occurrence in the month.
    return ((ordinals != null && ordinals.contains(compareTime.getDayOfWeekOrdinal())) || (compareTime
        .isLastOccurenceOfDayOfWeekInMonth() && lastDaysOfWeekWithinMonth.contains(Integer.valueOf(compareTime
        .getDayOfWeek().ordinal()))));
  }

  /**
   * @return The text representation of the pattern used to construct this object.
   */
  @Override
  public String toString() {
    return mPattern;
  }

  public String getPattern() {
    return mPattern;
  }
}

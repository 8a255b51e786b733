/*
 * Moves a Calendar to the first or last date of a week, month, quarter, half year, year or run of
 * past months, and formats and parses yyyy-MM-dd dates. Every move changes the given calendar and
 * returns that same object. Quarter, half year and year share gotoFirstDateOfPeriod and
 * gotoLastDateOfPeriod with 3, 6 and 12 months, which build on the month methods. Only clearTime
 * changes the time of day.
 */
package nl.zenvaro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Moves calendars to the start or end of a period; each method changes and returns the given
 * calendar.
 */
public class CalendarUtil
{
   private final static String QUICK_FORMAT = "yyyy-MM-dd";

   public static Calendar clearTime(Calendar calendar)
   {
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar;
   }

   /**
    * The calendar's first day of the week on or before its date.
    */
   public static Calendar gotoFirstDateOfWeek(Calendar calendar)
   {
      // Counts days back to the first day of the week; adding 7 keeps the value non-negative
      // before the modulo. Wednesday (4) with Monday (2) first gives (4 - 2 + 7) % 7 = 2, so two
      // days back; Sunday (1) with Monday first gives 6.
      int lDaysAfterFirst = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
      calendar.add(Calendar.DAY_OF_MONTH, -lDaysAfterFirst);
      return calendar;
   }

   public static Calendar gotoLastDateOfWeek(Calendar calendar)
   {
      gotoFirstDateOfWeek(calendar).add(Calendar.DAY_OF_MONTH, 6);
      return calendar;
   }

   public static Calendar gotoFirstDateOfMonth(Calendar calendar)
   {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      return calendar;
   }

   public static Calendar gotoLastDateOfMonth(Calendar calendar)
   {
      // getActualMaximum follows the calendar's own month and year, so February 2024 ends on the
      // 29th and February 2023 on the 28th.
      calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      return calendar;
   }

   public static Calendar gotoFirstDateOfQuarter(Calendar calendar)
   {
      return gotoFirstDateOfPeriod(calendar, 3);
   }

   public static Calendar gotoLastDateOfQuarter(Calendar calendar)
   {
      return gotoLastDateOfPeriod(calendar, 3);
   }

   public static Calendar gotoFirstDateOfHalfyear(Calendar calendar)
   {
      return gotoFirstDateOfPeriod(calendar, 6);
   }

   public static Calendar gotoLastDateOfHalfyear(Calendar calendar)
   {
      return gotoLastDateOfPeriod(calendar, 6);
   }

   public static Calendar gotoFirstDateOfYear(Calendar calendar)
   {
      return gotoFirstDateOfPeriod(calendar, 12);
   }

   public static Calendar gotoLastDateOfYear(Calendar calendar)
   {
      return gotoLastDateOfPeriod(calendar, 12);
   }

   /**
    * The first date of the months whole months before the calendar's month.
    */
   public static Calendar gotoFirstDateOfLastFewMonths(Calendar calendar, int months)
   {
      // From 2024-02-29 with months 3: first 2024-02-01, then three months back to 2023-11-01.
      gotoFirstDateOfMonth(calendar).add(Calendar.MONTH, -months);
      return calendar;
   }

   /**
    * The last date of the month before the calendar's month.
    */
   public static Calendar gotoLastDateOfLastFewMonths(Calendar calendar, int months)
   {
      // From 2024-03-15: 2024-03-01, a month back to 2024-02-01, then that month's end,
      // 2024-02-29.
      gotoFirstDateOfMonth(calendar).add(Calendar.MONTH, -1);
      return gotoLastDateOfMonth(calendar);
   }

   private static Calendar gotoFirstDateOfPeriod(Calendar calendar, int months)
   {
      // The day is set to 1 before the month so a lenient calendar cannot roll past the new
      // month's end. Integer division rounds the zero-based month down to the period's start: May
      // is 4, so 4 / 3 * 3 = 3 (April) and 4 / 6 * 6 = 0 (January).
      gotoFirstDateOfMonth(calendar).set(Calendar.MONTH, calendar.get(Calendar.MONTH) / months * months);
      return calendar;
   }

   private static Calendar gotoLastDateOfPeriod(Calendar calendar, int months)
   {
      // From the period's first month, months - 1 more reaches its last month: April + 2 = June,
      // whose end is the 30th.
      gotoFirstDateOfPeriod(calendar, months).add(Calendar.MONTH, months - 1);
      return gotoLastDateOfMonth(calendar);
   }

   /**
    * @return the date as "yyyy-MM-dd"
    */
   public static String quickFormatCalendar(Calendar calendar)
   {
      // A new format each call, since SimpleDateFormat is not thread-safe; the calendar's own time
      // zone makes the text show its date, not the default zone's.
      SimpleDateFormat lFormat = new SimpleDateFormat(QUICK_FORMAT);
      lFormat.setTimeZone(calendar.getTimeZone());
      return lFormat.format(calendar.getTime());
   }

   /**
    * @param text a date as "yyyy-MM-dd"
    * @return that date, at midnight
    */
   public static java.util.GregorianCalendar quickParseGregorianCalendar(String text)
   {
      SimpleDateFormat lFormat = new SimpleDateFormat(QUICK_FORMAT);
      // Non-lenient parsing refuses dates such as 2024-02-30 instead of rolling them into March.
      lFormat.setLenient(false);
      java.util.GregorianCalendar lCalendar = new java.util.GregorianCalendar();
      try
      {
         lCalendar.setTime(lFormat.parse(text));
      }
      catch (ParseException e)
      {
         throw new IllegalArgumentException("Not a yyyy-MM-dd date: " + text, e);
      }
      return lCalendar;
   }
}

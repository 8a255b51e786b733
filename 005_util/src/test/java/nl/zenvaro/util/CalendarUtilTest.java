/*
 * Checks CalendarUtil by parsing yyyy-MM-dd dates, moving them and formatting the results, mostly
 * as a "from to" pair built by range. Each move gets a freshly parsed calendar, because the
 * methods change the calendar they are given.
 */
package nl.zenvaro.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class CalendarUtilTest
{
   private static String range(Calendar from, Calendar to)
   {
      return CalendarUtil.quickFormatCalendar(from) + " " + CalendarUtil.quickFormatCalendar(to);
   }

   private static Calendar day(String text)
   {
      return CalendarUtil.quickParseGregorianCalendar(text);
   }

   @Test
   public void quartersHalfYearsAndYears()
   {
      // Each row holds a date, its quarter and its half year; the dates sit inside and on the
      // edges of periods, such as the first day of the second half and the last day of the year.
      String[][] lCases = {
            {"2023-02-14", "2023-01-01 2023-03-31", "2023-01-01 2023-06-30"},
            {"2023-05-31", "2023-04-01 2023-06-30", "2023-01-01 2023-06-30"},
            {"2023-07-01", "2023-07-01 2023-09-30", "2023-07-01 2023-12-31"},
            {"2023-12-31", "2023-10-01 2023-12-31", "2023-07-01 2023-12-31"}};
      for (String[] lCase : lCases)
      {
         // The date is the assertion message, so a failure names its case.
         assertEquals(lCase[0], lCase[1], range(CalendarUtil.gotoFirstDateOfQuarter(day(lCase[0])), CalendarUtil.gotoLastDateOfQuarter(day(lCase[0]))));
         assertEquals(lCase[0], lCase[2], range(CalendarUtil.gotoFirstDateOfHalfyear(day(lCase[0])), CalendarUtil.gotoLastDateOfHalfyear(day(lCase[0]))));
         assertEquals(lCase[0], "2023-01-01 2023-12-31", range(CalendarUtil.gotoFirstDateOfYear(day(lCase[0])), CalendarUtil.gotoLastDateOfYear(day(lCase[0]))));
      }
   }

   @Test
   public void monthEndsAndLeapFebruary()
   {
      // 2024 is a leap year, so its February ends on the 29th, unlike 2023's; April has 30 days.
      assertEquals("2024-02-01 2024-02-29", range(CalendarUtil.gotoFirstDateOfMonth(day("2024-02-10")), CalendarUtil.gotoLastDateOfMonth(day("2024-02-10"))));
      assertEquals("2023-02-01 2023-02-28", range(CalendarUtil.gotoFirstDateOfMonth(day("2023-02-28")), CalendarUtil.gotoLastDateOfMonth(day("2023-02-28"))));
      assertEquals("2023-04-30", CalendarUtil.quickFormatCalendar(CalendarUtil.gotoLastDateOfMonth(day("2023-04-01"))));
   }

   @Test
   public void lastFewMonthsEndWithThePreviousMonthAcrossTheYear()
   {
      // One month back from January 2024 crosses into December 2023.
      assertEquals("2023-12-01 2023-12-31", range(CalendarUtil.gotoFirstDateOfLastFewMonths(day("2024-01-31"), 1), CalendarUtil.gotoLastDateOfLastFewMonths(day("2024-01-31"), 1)));
      assertEquals("2023-11-01 2024-01-31", range(CalendarUtil.gotoFirstDateOfLastFewMonths(day("2024-02-29"), 3), CalendarUtil.gotoLastDateOfLastFewMonths(day("2024-02-29"), 3)));
      assertEquals("2023-03-01 2024-02-29", range(CalendarUtil.gotoFirstDateOfLastFewMonths(day("2024-03-15"), 12), CalendarUtil.gotoLastDateOfLastFewMonths(day("2024-03-15"), 12)));
   }

   @Test
   public void weeksFollowTheFirstDayOfWeek()
   {
      // These three dates (a Monday, a Wednesday and a Sunday) lie in the one Monday-first week
      // from 2024-12-30 to 2025-01-05.
      for (String lDay : new String[]{"2024-12-30", "2025-01-01", "2025-01-05"})
      {
         Calendar lFrom = day(lDay);
         lFrom.setFirstDayOfWeek(Calendar.MONDAY);
         // A clone, because both moves change the calendar they are given.
         Calendar lTo = (Calendar) lFrom.clone();
         assertEquals(lDay, "2024-12-30 2025-01-05", range(CalendarUtil.gotoFirstDateOfWeek(lFrom), CalendarUtil.gotoLastDateOfWeek(lTo)));
      }
      // With Sunday first, Wednesday 2025-01-01 goes back three days to Sunday 2024-12-29.
      Calendar lSundayFirst = day("2025-01-01");
      lSundayFirst.setFirstDayOfWeek(Calendar.SUNDAY);
      assertEquals("2024-12-29", CalendarUtil.quickFormatCalendar(CalendarUtil.gotoFirstDateOfWeek(lSundayFirst)));
   }

   @Test
   public void formatAndParseRoundTrip()
   {
      Calendar lDay = day("2024-02-29");
      assertEquals(2024, lDay.get(Calendar.YEAR));
      assertEquals(Calendar.FEBRUARY, lDay.get(Calendar.MONTH));
      assertEquals(29, lDay.get(Calendar.DAY_OF_MONTH));
      assertEquals(0, lDay.get(Calendar.HOUR_OF_DAY));
      assertEquals("2024-02-29", CalendarUtil.quickFormatCalendar(lDay));
      Calendar lLate = day("2024-03-01");
      lLate.set(Calendar.HOUR_OF_DAY, 23);
      assertEquals(0, CalendarUtil.clearTime(lLate).get(Calendar.HOUR_OF_DAY));
   }

   @Test(expected = IllegalArgumentException.class)
   public void parseRefusesANonDate()
   {
      // February has no 30th, and the non-lenient parse refuses it.
      CalendarUtil.quickParseGregorianCalendar("2024-02-30");
   }
}

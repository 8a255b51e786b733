/*
 * A java.util.GregorianCalendar at midnight of the date; month is zero-based as in Calendar.
 */
package nl.zenvaro.util;

/**
 * A java.util.GregorianCalendar on a date.
 */
public class GregorianCalendar extends java.util.GregorianCalendar
{
   private static final long serialVersionUID = 1L;

   public GregorianCalendar(int year, int month, int dayOfMonth)
   {
      super(year, month, dayOfMonth);
   }
}

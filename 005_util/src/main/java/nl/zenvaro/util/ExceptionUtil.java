package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for throwables.
 */
public class ExceptionUtil
{
   /**
    * @return the stack trace, causes included, as text
    */
   public static String describe(Throwable throwable)
   {
      StringWriter lStringWriter = new StringWriter();
      throwable.printStackTrace(new PrintWriter(lStringWriter, true));
      return lStringWriter.toString();
   }

   /**
    * @return the first throwable of the class in the cause chain, or null
    */
   public static Throwable findThrowableInChain(Throwable throwable, Class throwableClass)
   {
      for (Throwable lThrowable = throwable; lThrowable != null; lThrowable = lThrowable.getCause())
      {
         if (throwableClass.isInstance(lThrowable))
         {
            return lThrowable;
         }
      }
      return null;
   }
}

package nl.zenvaro.util;

/**
 * Thread helpers.
 */
public class ThreadUtil
{
   /**
    * Sleeps the whole time, even when interrupted; the interrupt is kept for the caller.
    */
   public static void sleepForced(long millis)
   {
      long lEnd = System.currentTimeMillis() + millis;
      boolean lInterrupted = false;
      for (long lLeft = millis; lLeft > 0; lLeft = lEnd - System.currentTimeMillis())
      {
         try
         {
            Thread.sleep(lLeft);
         }
         catch (InterruptedException e)
         {
            lInterrupted = true;
         }
      }
      if (lInterrupted)
      {
         Thread.currentThread().interrupt();
      }
   }
}

// Stand-in for the Swing helper library's EDTExceptionHandler: hands exceptions that nothing caught
// on the event dispatch thread to the added listeners.
package org.welrito.swing;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EDTExceptionHandler
{
   private static final List<ThrowableListener> cListeners = new CopyOnWriteArrayList<ThrowableListener>();

   /**
    * Makes the event dispatch thread hand its uncaught exceptions to the listeners (or print them
    * while there are none).
    */
   public static void install()
   {
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
               public void uncaughtException(Thread thread, Throwable throwable)
               {
                  if (cListeners.isEmpty())
                  {
                     throwable.printStackTrace();
                  }
                  for (ThrowableListener lListener : cListeners)
                  {
                     lListener.throwableThrown(throwable);
                  }
               }
            });
         }
      });
   }

   public static void addThrowableListener(ThrowableListener listener)
   {
      cListeners.add(listener);
   }
}

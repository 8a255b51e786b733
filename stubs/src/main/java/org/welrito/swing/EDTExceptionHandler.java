// Stand-in for the Swing helper library's EDTExceptionHandler: hands exceptions that nothing caught
// on the event dispatch thread to the added listeners.
package org.welrito.swing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EDTExceptionHandler
{
   private static final List<ThrowableListener> cListeners = new CopyOnWriteArrayList<ThrowableListener>();

   public static void install()
   {
      final Thread.UncaughtExceptionHandler lDefault = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
      {
         public void uncaughtException(Thread thread, Throwable throwable)
         {
            if (!thread.getName().startsWith("AWT-EventQueue") || cListeners.isEmpty())
            {
               if (lDefault != null)
               {
                  lDefault.uncaughtException(thread, throwable);
               }
               else
               {
                  throwable.printStackTrace();
               }
               return;
            }
            for (ThrowableListener lListener : cListeners)
            {
               lListener.throwableThrown(throwable);
            }
         }
      });
   }

   public static void addThrowableListener(ThrowableListener listener)
   {
      cListeners.add(listener);
   }
}

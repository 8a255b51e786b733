package nl.zenvaro.dh.bootstrap;

import java.awt.Window;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import appletviewer.AppletViewer;

/**
 * Hosts the client as the applet host does, and answers its dialogs as a user would.
 */
public class ClientTesting
{
   /** The messages of the dialogs shown, in order; each dialog is closed once seen. */
   public static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<String>();

   static
   {
      Thread lCloser = new Thread(() -> {
         while (true)
         {
            for (Window lWindow : Window.getWindows())
            {
               if ((lWindow instanceof JDialog) && lWindow.isShowing())
               {
                  Object lPane = ((JDialog) lWindow).getContentPane().getComponent(0);
                  MESSAGES.add(String.valueOf(((JOptionPane) lPane).getMessage()));
                  lWindow.dispose();
               }
            }
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
               return;
            }
         }
      }, "dialog closer");
      lCloser.setDaemon(true);
      lCloser.start();
   }

   public static Bootstrap start(String codebase) throws Exception
   {
      Bootstrap lBootstrap = new Bootstrap();
      AppletViewer.start(lBootstrap, new URL(codebase));
      return lBootstrap;
   }

   /**
    * @return the message of the first dialog that starts with the text, waiting up to 20 seconds,
    *         or null
    */
   public static String awaitMessage(String start) throws InterruptedException
   {
      for (String lMessage; (lMessage = MESSAGES.poll(20, TimeUnit.SECONDS)) != null;)
      {
         if (lMessage.startsWith(start))
         {
            return lMessage;
         }
      }
      return null;
   }

   /**
    * Waits up to 20 seconds for the condition, which is tested on the event thread.
    */
   public static void waitFor(BooleanSupplier condition) throws Exception
   {
      boolean[] lMet = {false};
      for (int i = 0; (i < 200) && !lMet[0]; i++)
      {
         Thread.sleep(100);
         SwingUtilities.invokeAndWait(() -> lMet[0] = condition.getAsBoolean());
      }
   }
}

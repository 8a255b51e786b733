// Stand-in for the browser's applet host (nothing here hosts applets any more): the applet viewer's
// part and no more. It puts the applet in a window with a status line, gives it its code and
// document base, answers the server's BASIC sign-in and keeps cookies as a browser would.
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class AppletViewer implements AppletStub, AppletContext
{
   private final Applet iApplet;

   private final URL iBase;

   private final JLabel iStatus = new JLabel(" ");

   /**
    * @param args applet class name, codebase URL, user, password
    */
   public static void main(String[] args) throws Exception
   {
      final String lUser = args[2];
      final char[] lPassword = args[3].toCharArray();
      Authenticator.setDefault(new Authenticator()
      {
         protected PasswordAuthentication getPasswordAuthentication()
         {
            return new PasswordAuthentication(lUser, lPassword);
         }
      });
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
      Applet lApplet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      start(lApplet, new URL(args[1]));
   }

   /**
    * Shows the applet in a window, then calls its init() and start().
    */
   public static AppletViewer start(final Applet applet, URL base) throws Exception
   {
      final AppletViewer lViewer = new AppletViewer(applet, base);
      applet.setStub(lViewer);
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            JFrame lFrame = new JFrame(applet.getClass().getSimpleName() + " - " + lViewer.iBase);
            lFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            lFrame.getContentPane().add(applet, BorderLayout.CENTER);
            lFrame.getContentPane().add(lViewer.iStatus, BorderLayout.SOUTH);
            lFrame.setSize(1000, 700);
            lFrame.setVisible(true);
         }
      });
      applet.init();
      applet.start();
      return lViewer;
   }

   private AppletViewer(Applet applet, URL base)
   {
      iApplet = applet;
      iBase = base;
   }

   // AppletStub

   public boolean isActive()
   {
      return true;
   }

   public URL getDocumentBase()
   {
      return iBase;
   }

   public URL getCodeBase()
   {
      return iBase;
   }

   public String getParameter(String name)
   {
      return null;
   }

   public AppletContext getAppletContext()
   {
      return this;
   }

   public void appletResize(int width, int height)
   {
   }

   // AppletContext

   public AudioClip getAudioClip(URL url)
   {
      return null;
   }

   public Image getImage(URL url)
   {
      return Toolkit.getDefaultToolkit().createImage(url);
   }

   public Applet getApplet(String name)
   {
      return null;
   }

   public Enumeration<Applet> getApplets()
   {
      return Collections.enumeration(Collections.singletonList(iApplet));
   }

   public void showDocument(URL url)
   {
      showDocument(url, "_self");
   }

   /**
    * No browser to show it in: the address goes to the status line.
    */
   public void showDocument(URL url, String target)
   {
      showStatus(url.toString());
   }

   public void showStatus(final String status)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            iStatus.setText(status);
         }
      });
   }

   public void setStream(String key, InputStream stream)
   {
   }

   public InputStream getStream(String key)
   {
      return null;
   }

   public Iterator<String> getStreamKeys()
   {
      return Collections.<String>emptyIterator();
   }
}

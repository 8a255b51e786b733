/*
 * Boots the real web app in an embedded Jetty on a free port, with a GreenMail SMTP server
 * catching its mail, and calls it as a signed-in user. The database is loaded only once, in start,
 * so hours written by one test stay visible to the others. Tests reach the app in two ways:
 * through service, which builds a Burlap proxy of the hours service, or through request and read,
 * which send plain BASIC-authenticated requests and require status 200.
 */
package nl.zenvaro.dh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import nl.zenvaro.dh.service.entry.EntryService;
import nl.zenvaro.dh.service.entry.Hour;
import nl.zenvaro.util.ConfigurationProperties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caucho.burlap.client.BurlapProxyFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The web app as web.xml joins it, in an embedded Jetty with the realm file's BASIC sign-in.
 */
public class WebAppTest
{
   static Server cServer;
   /**
    * Base URL ending in /dh/. It is known only after the server has started, because the port is
    * chosen when the server binds.
    */
   static String cBase;
   static GreenMail cGreenMail;

   @BeforeClass
   public static void start() throws Exception
   {
      TestDatabase.load();
      int lSmtpPort;
      // Binding port 0 and then closing the socket gives a port that was free a moment ago. The
      // port is passed to the app through mail.smtp.port and also used by GreenMail, so the app's
      // mail lands in cGreenMail.
      try (ServerSocket lSocket = new ServerSocket(0))
      {
         lSmtpPort = lSocket.getLocalPort();
      }
      System.setProperty("mail.smtp.port", "" + lSmtpPort);
      cGreenMail = new GreenMail(new ServerSetup(lSmtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
      cGreenMail.start();

      // A JVM-wide cookie store that accepts all cookies lets the HTTP connections opened here
      // keep the session cookie from one call to the next.
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
      cServer = new Server(0);
      WebAppContext lContext = new WebAppContext();
      lContext.setContextPath("/dh");
      lContext.setDescriptor("src/main/webapp/WEB-INF/web.xml");
      // Resources are looked up in src/main/webapp and then in target/report, so the report files
      // are served as if they were part of the web app.
      lContext.setBaseResource(new ResourceCollection(new String[]{"src/main/webapp", "target/report"}));
      // The parent class loader is asked first, so the app uses the test JVM's classes. That
      // includes the ConfigurationProperties whose static field
      // errorServletSendsNothingWithoutASubject swaps.
      lContext.setParentLoaderPriority(true);
      // BASIC sign-in is checked against the realm named DH2, whose users are read from
      // realm.properties.
      lContext.getSecurityHandler().setLoginService(new HashLoginService("DH2", "src/main/jetty/realm.properties"));
      cServer.setHandler(lContext);
      cServer.start();
      // Server(0) binds to any free port, so the real port is read from the first connector after
      // start.
      cBase = "http://localhost:" + ((ServerConnector) cServer.getConnectors()[0]).getLocalPort() + "/dh/";
   }

   @AfterClass
   public static void stop() throws Exception
   {
      cServer.stop();
      cGreenMail.stop();
   }

   /**
    * Builds a Burlap proxy that signs in with the given name as both user and password. The
    * servlet path carries the entry form's class name.
    */
   static EntryService service(String user) throws Exception
   {
      BurlapProxyFactory lFactory = new BurlapProxyFactory();
      lFactory.setUser(user);
      lFactory.setPassword(user);
      return (EntryService) lFactory.create(EntryService.class, cBase + "nl.zenvaro.dh.service.entry.EntryForm");
   }

   /**
    * Opens a connection as testuser. A non-null body is written at once, which turns the request
    * into a POST; a null body leaves it a GET. The response is not read here: callers use read, or
    * getResponseCode when they expect an error status.
    */
   static HttpURLConnection request(String path, String body) throws Exception
   {
      HttpURLConnection lConnection = (HttpURLConnection) new URL(cBase + path).openConnection();
      lConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("testuser:testuser".getBytes()));
      if (body != null)
      {
         lConnection.setDoOutput(true);
         try (OutputStream lOut = lConnection.getOutputStream())
         {
            lOut.write(body.getBytes());
         }
      }
      return lConnection;
   }

   /**
    * Checks for status 200 first, so a failing request fails the test with its status rather than
    * with the IOException that getInputStream would throw.
    */
   static byte[] read(HttpURLConnection connection) throws Exception
   {
      assertEquals(200, connection.getResponseCode());
      ByteArrayOutputStream lOut = new ByteArrayOutputStream();
      try (InputStream lIn = connection.getInputStream())
      {
         lIn.transferTo(lOut);
      }
      return lOut.toByteArray();
   }

   @Test
   public void entryServiceWorksForTheSignedInUser() throws Exception
   {
      EntryService lService = service("testuser");
      assertEquals("pong", lService.ping());
      assertEquals("testuser", lService.getUsername());
      assertTrue(lService.checkUserActive());
      // The first template holds projects 11 and 12, in that order.
      assertArrayEquals(new Long[]{11L, 12L}, lService.getTemplateProjectNrs(lService.getTemplateNames()[0]));
      assertEquals("Klant A", lService.getProjectChilderen(null)[0].name);
      assertEquals("Klant A/Project Y", lService.getProjectName(12));
      assertTrue(lService.isBookable(11, "2024-03-06"));
      lService.setHours("2024-03-06", new Hour[]{new Hour(0, 11, 1.5, "via web")});
      assertEquals("via web", lService.getHours("2024-03-06")[0].description);
      assertEquals(1, lService.getTimecartStatus("2024-03-06"));
      // Hours saved on Wednesday 2024-03-06 fall in the same week as the seeded hours of
      // 2024-03-05, so the query for that Friday lists both days.
      assertEquals("[2024-03-05, 2024-03-06]", lService.getDayTotals("2024-03-08").keySet().toString());
      // Project 11 sums to 4.0: the seeded 2.5 hours of 2024-03-05 plus the 1.5 hours just saved.
      assertEquals(4.0, lService.getProjectTotals("2024-03-08").get(11), 0.001);
      assertFalse(lService.changePassword("fout", "nieuw"));

      // olduser can still sign in, but is reported as inactive.
      EntryService lOldUser = service("olduser");
      assertEquals("olduser", lOldUser.getUsername());
      assertFalse(lOldUser.checkUserActive());
   }

   @Test
   public void reportAsHtmlWithItsImageAndAsPdf() throws Exception
   {
      String lHtml = new String(read(request("report?report=hours&yearnr=2024&monthnr=3&daynr=5&timeframe=M", null)));
      assertTrue(lHtml, lHtml.contains("Klant A/Project X") && lHtml.contains("2.50") && lHtml.contains("Uren van testuser"));
      // The HTML refers to its chart through a reportimage link, which is fetched in turn.
      Matcher lImage = Pattern.compile("reportimage\\?image=\\w+").matcher(lHtml);
      assertTrue(lImage.find());
      byte[] lPng = read(request(lImage.group(), null));
      // Bytes 1 to 3 of a PNG file spell PNG.
      assertEquals("PNG", new String(lPng, 1, 3));
      // April 2024 serves as a month without hours. The page still has its heading and an image
      // link.
      String lEmpty = new String(read(request("report?report=hours&yearnr=2024&monthnr=4&daynr=2&timeframe=M", null)));
      assertTrue(lEmpty, lEmpty.contains("Uren van testuser") && lEmpty.contains("reportimage?image="));

      HttpURLConnection lPdf = request("report?report=hours&yearnr=2024&monthnr=3&daynr=5&timeframe=Y&output=pdf", null);
      assertEquals("%PDF", new String(read(lPdf), 0, 4));
      assertEquals("application/pdf", lPdf.getContentType());
   }

   @Test
   public void reportRefusesAMissingOrOutsideReport() throws Exception
   {
      // The servlet answers 500 when the report parameter is missing, or when it climbs out of the
      // report directory.
      assertEquals(500, request("report?yearnr=2024&monthnr=3&daynr=5", null).getResponseCode());
      assertEquals(500, request("report?report=../report/hours&yearnr=2024&monthnr=3&daynr=5&timeframe=M", null).getResponseCode());
   }

   @Test
   public void reportImageFromAFile() throws Exception
   {
      assertEquals("GIF89a", new String(read(request("reportimage?image=px", null)), 0, 6));
      // An image name that reaches outside the image directory is refused with 500.
      assertEquals(500, request("reportimage?image=../web.xml", null).getResponseCode());
   }

   @Test
   public void errorServletMailsThePostedText() throws Exception
   {
      // The shared GreenMail server is emptied first, so mail from other tests cannot be counted.
      cGreenMail.reset();
      // The posted text contains a newline, and the mail body must carry it as <br>.
      read(request("error", "Fout in de client\nregel 2"));
      assertTrue(cGreenMail.waitForIncomingEmail(5000, 1));
      MimeMessage lMail = cGreenMail.getReceivedMessages()[0];
      assertEquals("DH2 client error", lMail.getSubject());
      assertTrue(GreenMailUtil.getBody(lMail).contains("Fout in de client<br>regel 2"));
   }

   @Test
   public void errorServletSendsNothingWithoutASubject() throws Exception
   {
      // The server configuration is a static field of ConfigurationProperties. It is swapped for
      // the noSubject configuration, under which the app must send no mail, and put back in
      // finally so later tests see the original.
      Field lServerConfiguration = ConfigurationProperties.class.getDeclaredField("cServerConfigurationProperties");
      lServerConfiguration.setAccessible(true);
      Object lSaved = lServerConfiguration.get(null);
      lServerConfiguration.set(null, new ConfigurationProperties("noSubject"));
      try
      {
         cGreenMail.reset();
         // The request must still answer 200, as read asserts; only the mail is left out.
         read(request("error", "zonder onderwerp"));
         // One second without mail is taken to mean that no mail was sent.
         assertFalse(cGreenMail.waitForIncomingEmail(1000, 1));
      }
      finally
      {
         lServerConfiguration.set(null, lSaved);
      }
   }
}

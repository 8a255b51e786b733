/*
 * Starts the whole client through ClientTesting and watches its screen and messages. A file:
 * codebase runs the hours service in-process over the test database, which is reloaded before each
 * test. An http codebase points the client either at a port where nothing listens or at a small
 * JDK HttpServer that fakes the server. The recorded messages are cleared before each test, so
 * dialogs from earlier tests do not linger.
 */
package nl.zenvaro.dh.bootstrap;

import static nl.zenvaro.dh.bootstrap.ClientTesting.awaitMessage;
import static nl.zenvaro.dh.bootstrap.ClientTesting.start;
import static nl.zenvaro.dh.bootstrap.ClientTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import nl.zenvaro.dh.TestDatabase;
import nl.zenvaro.dh.service.entry.EntryForm;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;
import nl.zenvaro.util.pool.ObjectPool;

import org.junit.Before;
import org.junit.Test;

import com.caucho.burlap.io.BurlapOutput;
import com.sun.net.httpserver.HttpServer;

/**
 * The client started as the applet host starts it: in-process (a file: codebase) over the test
 * database, or against a server.
 */
public class BootstrapTest
{
   @Before
   public void loadTestData() throws Exception
   {
      TestDatabase.load();
      ClientTesting.MESSAGES.clear();
   }

   @Test
   public void opensTheEntryFormForAnActiveUser() throws Exception
   {
      Bootstrap lBootstrap = start("file:/tmp/dh/");
      waitFor(() -> lBootstrap.getContentPane().getComponentCount() > 0 && lBootstrap.getContentPane().getComponent(0) instanceof EntryForm);
      assertTrue(lBootstrap.getContentPane().getComponent(0) instanceof EntryForm);
      // Form.startKeepSessionAliveTimer names its daemon thread DH2RIAKA- plus the form's class
      // name, so finding that thread shows the keep-alive was started.
      assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DH2RIAKA-EntryForm") && t.isDaemon()));
   }

   @Test
   public void refusesAnInactiveUser() throws Exception
   {
      ObjectPool lPool = JdbcConnectionPoolFactory.getConnectionPool("DH2", "dhServer");
      Connection lConnection = (Connection) lPool.borrowObject();
      // Marks testuser as inactive directly in the database, through the same pool TestDatabase
      // uses, before the client starts.
      JdbcUtil.execute(lConnection, "update P_PERSON set PERS_STAT = ? where INIT = ?", new Object[]{"inactief", "testuser"});
      JdbcUtil.commit(lConnection);
      lPool.returnObject(lConnection);

      Bootstrap lBootstrap = start("file:/tmp/dh/");
      assertEquals("Gebruiker is niet actief", awaitMessage("Gebruiker"));
      // The client stays on its first component, a label, instead of moving on to the entry form.
      assertTrue("the logo stays", lBootstrap.getContentPane().getComponent(0) instanceof JLabel);
   }

   @Test
   public void aRefusedConnectionDisablesTheScreen() throws Exception
   {
      int lPort;
      // The port was free and has been closed again, so the client's connection is refused.
      try (ServerSocket lSocket = new ServerSocket(0))
      {
         lPort = lSocket.getLocalPort();
      }
      Bootstrap lBootstrap = start("http://127.0.0.1:" + lPort + "/dh/");
      assertEquals("Er is een verbindingsfout opgetreden!", awaitMessage("Er is een verbindingsfout"));
      waitFor(() -> !lBootstrap.getContentPane().isEnabled());
      // Both the frame and the form end up disabled; that is the state in which EntryForm.guarded
      // drops later failures.
      assertFalse(lBootstrap.isEnabled());
      assertFalse(lBootstrap.getContentPane().getComponent(0).isEnabled());
   }

   @Test
   public void aServerFailureIsShownAndReportedWithTheCollectedLines() throws Exception
   {
      // Server threads add reports while the test thread reads them, hence a thread-safe list.
      List<String> lReports = new CopyOnWriteArrayList<String>();
      HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Every call on the service path gets a Burlap fault, so the client's first call fails with
      // the IllegalStateException it carries.
      lServer.createContext("/dh/nl.zenvaro.dh.service.entry.EntryForm", exchange -> {
         // Length 0 tells HttpServer that the body size is unknown, so the body is streamed in
         // chunks.
         exchange.sendResponseHeaders(200, 0);
         try (OutputStream lOut = exchange.getResponseBody())
         {
            BurlapOutput lBurlap = new BurlapOutput(lOut);
            lBurlap.startReply();
            lBurlap.writeFault("ServiceException", "database kapot", new IllegalStateException("database kapot"));
            lBurlap.completeReply();
         }
      });
      lServer.createContext("/dh/error", exchange -> {
         // The report arrives as the body of the POST to /dh/error; -1 sends an empty response.
         lReports.add(new String(exchange.getRequestBody().readAllBytes()));
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      lServer.start();
      try
      {
         start("http://127.0.0.1:" + lServer.getAddress().getPort() + "/dh/");
         String lMessage = awaitMessage("Er is een fout opgetreden: java.lang.IllegalStateException: database kapot");
         // The listener shows its dialog only after posting the report, so the report is already
         // in the list once the message appears.
         assertTrue(lMessage, lMessage.endsWith("De fout is gemeld."));
         String lReport = lReports.get(0);
         assertTrue(lReport, lReport.contains("IllegalStateException: database kapot\n\tat "));
         // After the stack trace come the lines collected for reports, such as the release
         // properties, the document base and the service URL.
         assertTrue(lReport, lReport.contains("\nrelease.properties = {}\nDocumentBase = http://127.0.0.1:"));
         assertTrue(lReport, lReport.contains("\nservice=http://127.0.0.1:" + lServer.getAddress().getPort() + "/dh/nl.zenvaro.dh.service.entry.EntryForm"));
      }
      finally
      {
         lServer.stop(0);
      }
   }
}

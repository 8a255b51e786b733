/*
 * Takes the POSTed request body as an error report, logs it, and mails it as an HTML message. Mail
 * settings are read through the shared configuration properties. Every failure inside the inner
 * try, including missing settings, SMTP errors and null values, is caught and only logged, so the
 * client never sees an error and gets an empty response either way.
 */
package nl.zenvaro.dh.service;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.StringPrintStream;
import nl.zenvaro.util.javamail.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * Servlet that mails error messages to designated recipient.
 * <p>Remember to setup smtpHost, emailFrom, emailTo, emailSubject in your configuration.</p>
 */
public class ErrorServlet extends HttpServlet
{
   private static final long serialVersionUID = 1L;
   static Logger log4j = Logger.getLogger(ErrorServlet.class);
   public final static String SOURCECODE_VERSION = "$Revision: 1.5 $";

   /**
    * No response content or status is set, so the caller cannot tell whether the mail was sent.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response)
   {
      try
      {
         try
         {
            // The whole body is read into memory as one string before anything else happens.
            StringPrintStream lMessageStringPrintStream = new StringPrintStream();

            IOUtil.copy(request.getInputStream(), lMessageStringPrintStream);

            String lMessage = lMessageStringPrintStream.getString();

            if (log4j.isInfoEnabled())
            {
               log4j.info("Client message:\n>>>>>>>>>>>>>>>>>");
            }

            if (log4j.isInfoEnabled())
            {
               log4j.info(lMessage);
            }

            if (log4j.isInfoEnabled())
            {
               log4j.info("<<<<<<<<<<<<<<<<<<");
            }

            ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();
            String                  lSmtpHost                = lConfigurationProperties.get2(this, "smtpHost");

            if (log4j.isInfoEnabled())
            {
               log4j.info("SmtpHost=" + lSmtpHost);
            }

            // A missing setting throws here, but the inner catch turns that into an error log
            // entry only.
            if (lSmtpHost == null)
            {
               throw new ServletException("No smtpHost");
            }

            String lEmailFrom = lConfigurationProperties.get2(this, "emailFrom");

            if (log4j.isInfoEnabled())
            {
               log4j.info("EmailFrom=" + lEmailFrom);
            }

            if (lEmailFrom == null)
            {
               throw new ServletException("No emailFrom");
            }

            String lEmailTo = lConfigurationProperties.get2(this, "emailTo");

            if (log4j.isInfoEnabled())
            {
               log4j.info("EmailTo=" + lEmailTo);
            }

            if (lEmailTo == null)
            {
               throw new ServletException("No emailTo");
            }

            String lEmailSubject = lConfigurationProperties.get2(this, "emailSubject");

            if (log4j.isInfoEnabled())
            {
               log4j.info("EmailSubject=" + lEmailSubject);
            }

            if (lEmailSubject == null)
            {
               throw new ServletException("No emailSubject");
            }

            if (log4j.isInfoEnabled())
            {
               log4j.info("Connecting to SMTP service...");
            }

            // create some properties and get the default Session
            Properties props = System.getProperties();
            // These entries are put into the JVM-wide system properties object, so they persist
            // across requests; mail.debug follows the log4j debug level at the time of the
            // request.
            props.put("mail.debug", log4j.isDebugEnabled() ? "true" : "false");
            props.put("mail.smtp.host", lSmtpHost);

            Session session = Session.getInstance(props, null);

            StringPrintStream lDebugStringPrintStream = null;

            // In debug mode the mail session's protocol trace is captured in memory and logged
            // after sending.
            if (log4j.isDebugEnabled())
            {
               lDebugStringPrintStream = new StringPrintStream();
               session.setDebugOut(lDebugStringPrintStream);
               session.setDebug(true);
            }

            if (log4j.isInfoEnabled())
            {
               log4j.info("Constructing mail...");
            }

            // create a message
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(lEmailFrom));
            // Strict parsing is off, and the value may hold a comma-separated list of recipients.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(lEmailTo, false));
            msg.setSubject(lEmailSubject);
            msg.setSentDate(new Date());

            if (log4j.isInfoEnabled())
            {
               log4j.info("Constructing mail content...");
            }

            // The body wraps the message in an HTML frame with the subject as title, converting
            // each newline to a <br> so line breaks survive in HTML.
            StringBuffer lStringBuffer = new StringBuffer();
            lStringBuffer.append("<HEAD>\n");
            lStringBuffer.append("<TITLE>\n");
            lStringBuffer.append(msg.getSubject() + "\n");
            lStringBuffer.append("</TITLE>\n");
            lStringBuffer.append("</HEAD>\n");
            lStringBuffer.append("<BODY>\n");
            lStringBuffer.append(lMessage.replace("\n", "<br>"));
            lStringBuffer.append("</BODY>\n");
            lStringBuffer.append("</HTML>\n");

            // The content is attached as "text/html" through the data handler instead of being set
            // as plain text.
            msg.setDataHandler(new DataHandler(new ByteArrayDataSource(lStringBuffer.toString(), "text/html")));

            if (log4j.isInfoEnabled())
            {
               log4j.info("Sending mail...");
            }

            // Sending uses the SMTP host put into the session properties above.
            Transport.send(msg);

            if (log4j.isInfoEnabled())
            {
               log4j.info("Mail send!");
            }

            // This only runs when the debug stream was created above under the same check.
            if (log4j.isDebugEnabled())
            {
               log4j.debug(lDebugStringPrintStream.getString());
            }
         }
         catch (Throwable e)
         {
            log4j.error("Error while trying to email:\n" + ExceptionUtil.describe(e));
         }
      }
      catch (Throwable e)
      {
         throw e;
      }
   }
}

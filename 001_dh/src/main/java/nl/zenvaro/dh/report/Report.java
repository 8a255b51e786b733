/*
 * Fills a compiled Jasper report with request parameters and a pooled JDBC connection, then
 * streams it as PDF or HTML. The request must carry a logged-in principal, a report name and
 * numeric yearnr, monthnr and daynr. An optional timeframe code turns that date into start and end
 * bounds, passed both as dates and as locale-formatted text. For HTML, the images the exporter
 * collects go into a session map that ReportImage later serves under the reportimage URI.
 */
package nl.zenvaro.dh.report;

import java.security.Principal;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

import nl.zenvaro.dh.service.ServiceImpl;
import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.GregorianCalendar;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * Servlet that renders a Jasper report according to supplied parameters.
 */
public class Report extends HttpServlet
{
   private static final long serialVersionUID = 1L;
   static Logger log4j = Logger.getLogger(Report.class.getName());
   public final static String SOURCECODE_VERSION = "$Revision: 1.16 $";

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
   {
      // Rejecting anonymous callers here stops the request before any parameter is read or any
      // connection is borrowed.
      Principal lPrincipal = request.getUserPrincipal();

      if (log4j.isDebugEnabled())
      {
         log4j.debug("getLoggedInPrincipal=" + lPrincipal);
      }

      if (lPrincipal == null)
      {
         throw new ServletException("no one is logged in");
      }

      ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();

      // The project number is stored on the shared configuration object before any lookup through
      // it, such as the reportLogo lookup further down.
      if (request.getParameter("projectnr") != null)
      {
         lConfigurationProperties.setIdentifier("projectnr", request.getParameter("projectnr"));
      }

      // Insertion order is kept, so the debug dump of the parameters lists them in the order they
      // were added.
      Map<String, Object> lParameters = new LinkedHashMap<String, Object>();

      String lReport = request.getParameter("report");

      if ((lReport == null) || (lReport.length() == 0))
      {
         throw new ServletException("report parameter is missing");
      }

      // only reports inside the report directory may be rendered
      if (lReport.contains(".."))
      {
         throw new ServletException("report parameter is invalid");
      }

      String lOutput = request.getParameter("output");

      if ((lOutput == null) || (lOutput.length() == 0))
      {
         // default output = html
         lOutput = "html";
      }

      String lLocaleName = request.getParameter("locale");

      if ((lLocaleName == null) || (lLocaleName.length() == 0))
      {
         // default locale = nederlands
         lLocaleName = "nl";
      }

      // A missing or non-numeric yearnr, monthnr or daynr throws NumberFormatException here,
      // outside the try block, so no connection is borrowed for a bad request.
      lParameters.put("yearnr", new Integer(request.getParameter("yearnr")));
      lParameters.put("monthnr", new Integer(request.getParameter("monthnr")));
      lParameters.put("daynr", new Integer(request.getParameter("daynr")));

      if (request.getParameter("timeframe") != null)
      {
         String lTimeframe = request.getParameter("timeframe");

         lParameters.put("timeframe", lTimeframe);

         // The month is passed minus one to the calendar constructor, so monthnr=3 becomes month
         // index 2.
         Calendar lBaseDate = new GregorianCalendar(Integer.parseInt(request.getParameter("yearnr")),
                 Integer.parseInt(request.getParameter("monthnr")) - 1,
                 Integer.parseInt(request.getParameter("daynr")));

         lParameters.put("date", lBaseDate);

         if ("M".equals(lTimeframe))
         {
            // Each CalendarUtil call gets its own clone, so the base date stored under "date" and
            // the other bound are not shared with it.
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfMonth((Calendar) lBaseDate.clone()));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfMonth((Calendar) lBaseDate.clone()));
         }

         if ("Q".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfQuarter((Calendar) lBaseDate.clone()));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfQuarter((Calendar) lBaseDate.clone()));
         }

         if ("H".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfHalfyear((Calendar) lBaseDate.clone()));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfHalfyear((Calendar) lBaseDate.clone()));
         }

         if ("Y".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfYear((Calendar) lBaseDate.clone()));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfYear((Calendar) lBaseDate.clone()));
         }

         if ("1M".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfLastFewMonths((Calendar) lBaseDate.clone(), 1));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfLastFewMonths((Calendar) lBaseDate.clone(), 1));
         }

         if ("3M".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfLastFewMonths((Calendar) lBaseDate.clone(), 3));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfLastFewMonths((Calendar) lBaseDate.clone(), 3));
         }

         if ("6M".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfLastFewMonths((Calendar) lBaseDate.clone(), 6));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfLastFewMonths((Calendar) lBaseDate.clone(), 6));
         }

         if ("12M".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", CalendarUtil.gotoFirstDateOfLastFewMonths((Calendar) lBaseDate.clone(), 12));
            lParameters.put("timeframe_end", CalendarUtil.gotoLastDateOfLastFewMonths((Calendar) lBaseDate.clone(), 12));
         }

         // "A" spans everything, using year 0 and year 9999 as open bounds.
         if ("A".equals(lTimeframe))
         {
            lParameters.put("timeframe_start", new GregorianCalendar(0, 0, 1));
            lParameters.put("timeframe_end", new GregorianCalendar(9999, 0, 1));
         }

         // Any timeframe code not matched above leaves timeframe_start unset, so this block is
         // skipped and only timeframe and date reach the report.
         if (lParameters.get("timeframe_start") != null)
         {
            // MEDIUM-style dates are formatted in the requested locale, which defaults to "nl".
            DateFormat lDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(lLocaleName));
            Calendar   lCalendar;

            // The Calendar is read before its key is overwritten with a Date, because the report
            // receives java.util.Date values and the text copies are formatted from the same
            // instant.
            lCalendar = (Calendar) lParameters.get("timeframe_start");
            lParameters.put("timeframe_start", lCalendar.getTime());
            lParameters.put("timeframe_start_astext", lDateFormat.format(lCalendar.getTime()));

            lCalendar = (Calendar) lParameters.get("timeframe_end");
            lParameters.put("timeframe_end", lCalendar.getTime());
            lParameters.put("timeframe_end_astext", lDateFormat.format(lCalendar.getTime()));
         }
      }

      if (request.getParameter("projectnr") != null)
      {
         lParameters.put("projectnr", new Integer(request.getParameter("projectnr")));
      }

      // The logo comes from configuration when set, with a fixed default file name otherwise.
      String lLogo = lConfigurationProperties.get2(this, "reportLogo");
      if (lLogo == null)
      {
         lLogo = "kp200x70.png";
      }

      lParameters.put("logo", lLogo);
      lParameters.put("login", lPrincipal.getName());

      if (log4j.isDebugEnabled())
      {
         log4j.debug("parameters=" + CollectionUtil.toString(lParameters));
      }

      // Both are declared outside the try so the finally block can return the connection, which
      // happens only if one was actually borrowed.
      ObjectPool  lConnectionPool = null;
      Connection  lConnection = null;

      try
      {
         lConnectionPool  = ServiceImpl.getConnectionPool(request);
         lConnection      = (Connection) lConnectionPool.borrowObject();

         // The report name becomes a path under WEB-INF/report with ".jasper" appended; for
         // example, report=sales resolves to WEB-INF/report/sales.jasper.
         String      lReportFilename = request.getSession().getServletContext().getRealPath("WEB-INF/report/" + lReport + ".jasper");
         JasperPrint lJasperPrint;

         if (log4j.isDebugEnabled())
         {
            log4j.debug("Report file = " + lReportFilename);
         }

         lJasperPrint = JasperFillManager.fillReport(lReportFilename, lParameters, lConnection);

         // Any output value other than "pdf" produces HTML.
         if ("pdf".equals(lOutput))
         {
            if (log4j.isDebugEnabled())
            {
               log4j.debug("Exporting PDF");
            }
            response.setContentType("application/pdf");
            // The whole PDF is built in memory first so the exact content length can be set before
            // writing.
            byte[] pdfBytes = JasperExportManager.exportReportToPdf(lJasperPrint);
            response.setContentLength(pdfBytes.length);
            response.getOutputStream().write(pdfBytes);
            response.getOutputStream().flush();
         }
         else
         {
            ServletUtil.setNoCache(response);

            if (log4j.isDebugEnabled())
            {
               log4j.debug("Exporting HTML");
            }
            response.setContentType("text/html");

            // The exporter fills this map with image bytes keyed by image name while it exports.
            Map<String, byte[]> lImagesMap = new HashMap<String, byte[]>();

            JRHtmlExporter exporter = new JRHtmlExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, lJasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, response.getWriter());
            exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
            // Image references in the HTML become "reportimage?image=" plus the image name, which
            // ReportImage looks up in the map.
            exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "reportimage?image=");
            exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, lImagesMap);

            // The map is put in the session before export and filled during export; each HTML
            // report replaces the previous map for the session.
            request.getSession().setAttribute("IMAGES_MAP", lImagesMap);

            exporter.exportReport();
         }
      }
      catch (JRException e)
      {
         log4j.error(ExceptionUtil.describe(e));
         throw new ServletException(e);
      }
      catch (Exception e)
      {
         log4j.error(ExceptionUtil.describe(e));
         // Both catch blocks log the failure and rethrow it wrapped in a ServletException.
         throw new ServletException(e);
      }
      finally
      {
         // A failure while returning the connection is only logged, so it does not replace an
         // exception already thrown from the try block.
         try
         {
            if (lConnection != null)
            {
               lConnectionPool.returnObject(lConnection);
            }
         }
         catch (Exception e)
         {
            log4j.error(ExceptionUtil.describe(e));
         }
      }

   }
}

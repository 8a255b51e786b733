/*
 * Serves the images referenced by an HTML Jasper report. An image name is first looked up in the
 * per-session map that Report fills during export, whose bytes are written unchanged. Otherwise
 * the name is read as a file under WEB-INF/report, with "px" aliased to "px.gif". Missing files
 * and I/O errors are rethrown as ServletException.
 */
package nl.zenvaro.dh.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.IOUtil;

import org.apache.log4j.Logger;

/**
 * Servlet that renders an image for a Jasper report.
 */
public class ReportImage extends HttpServlet
{
   private static final long serialVersionUID = 1L;
   static Logger log4j = Logger.getLogger(ReportImage.class.getName());
   public final static String SOURCECODE_VERSION = "$Revision: 1.5 $";

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
   {
      try
      {
         String lImage = request.getParameter("image");

         if ((lImage == null) || (lImage.length() == 0))
         {
            throw new ServletException("image parameter is missing");
         }

         if (log4j.isDebugEnabled())
         {
            log4j.debug("image = " + lImage);
         }

         // The map is the one Report stored under "IMAGES_MAP"; it is absent until an HTML report
         // has been exported in this session.
         Map lImageMap = (Map) request.getSession().getAttribute("IMAGES_MAP");

         if ((lImageMap != null) && (lImageMap.containsKey(lImage)))
         {
            if (log4j.isDebugEnabled())
            {
               log4j.debug("found in map " + lImage);
            }
            // Bytes are written as stored; no content type is set here.
            response.getOutputStream().write((byte[]) lImageMap.get(lImage));
         }
         else
         {
            if ("px".equals(lImage))
            {
               lImage = "px.gif";
            }

            // only files inside the report directory may be served
            if (lImage.contains(".."))
            {
               throw new ServletException("image parameter is invalid");
            }

            // For example, image=logo.png resolves to WEB-INF/report/logo.png under the web
            // application root.
            String lImageFilename = request.getSession().getServletContext().getRealPath("WEB-INF/report/" + lImage);

            if (log4j.isDebugEnabled())
            {
               log4j.debug("Image file = " + lImageFilename);
            }
            IOUtil.copy(new FileInputStream(new File(lImageFilename)), response.getOutputStream());
         }
      }
      catch (FileNotFoundException e)
      {
         throw new ServletException(e);
      }
      catch (IOException ioe)
      {
         throw new ServletException(ioe);
      }
   }
}

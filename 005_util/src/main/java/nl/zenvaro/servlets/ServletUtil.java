package nl.zenvaro.servlets;

import javax.servlet.http.HttpServletResponse;

/**
 * Servlet helpers.
 */
public class ServletUtil
{
   /**
    * Sets the headers that stop browsers and proxies from caching the response.
    */
   public static void setNoCache(HttpServletResponse response)
   {
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
      response.setHeader("Pragma", "no-cache");
      response.setDateHeader("Expires", 0);
   }
}

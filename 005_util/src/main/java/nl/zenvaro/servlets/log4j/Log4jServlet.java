package nl.zenvaro.servlets.log4j;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.NDC;

/**
 * Log4j helpers for servlets.
 */
public class Log4jServlet
{
   /**
    * Makes this thread's log4j NDC name the request: the remote user (or address) and the session.
    */
   public static void setNDC(HttpServletRequest request)
   {
      NDC.clear();
      String lWho = (request.getRemoteUser() != null) ? request.getRemoteUser() : request.getRemoteAddr();
      HttpSession lSession = request.getSession(false);
      NDC.push((lSession == null) ? lWho : lWho + " " + lSession.getId());
   }
}

/*
 * Exposes Service methods over Burlap and gives them access to the current HTTP request. Each
 * incoming call binds its request to a static per-thread slot for the duration of service() and
 * clears it afterwards. getRequest, getSession and getUsername read that slot. When no request is
 * bound, the class runs in a mock mode with a fixed user name and a connection pool built from
 * fixed names. checkUserActive combines the user name and a pooled connection to test whether that
 * user is an active person record.
 */
package nl.zenvaro.dh.service;

import com.caucho.burlap.server.BurlapServlet;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.servlets.log4j.Log4jServlet;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * Hessian Service.
 */
public class ServiceImpl extends BurlapServlet implements Service
{
   private static final long serialVersionUID = 1L;
   static Logger log4j = Logger.getLogger(ServiceImpl.class.getName());
   public final static String SOURCECODE_VERSION = "$Revision: 1.25 $";

   /**
    * A null request means the method was called outside an HTTP call handled by service(), which
    * is what selects mock behaviour.
    */
   public boolean useMockHessian()
   {
      return getRequest() == null;
   }

   public boolean useMockJdbc()
   {
      return false;
   }

   public String ping()
   {
      if (log4j.isDebugEnabled())
      {
         log4j.debug("pong");
      }

      return "pong";
   }

   /**
    * Passing true creates a session if none exists; this throws if no request is bound.
    */
   public HttpSession getSession()
   {
      return getRequest().getSession(true);
   }

   public HttpServletRequest getRequest()
   {
      return (HttpServletRequest) requestThreadLocal.get();
   }

   @Override
   public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException
   {
      // The logging context is set from the request before the call is dispatched.
      Log4jServlet.setNDC((HttpServletRequest) request);

      try
      {
         requestThreadLocal.set(request);

         super.service(request, response);
      }
      finally
      {
         // Clearing in finally keeps a reused container thread from carrying a stale request into
         // its next use.
         requestThreadLocal.set(null);
      }
   }

   /**
    * The slot is static, so it is shared by all instances but holds a separate value per thread.
    */
   static ThreadLocal requestThreadLocal = new ThreadLocal();

   public String getUsername()
   {
      if (useMockHessian())
      {
         return "testuser";
      }

      Principal lPrincipal = SecurityFilter.getLoggedInPrincipal(getRequest());

      if (log4j.isDebugEnabled())
      {
         log4j.debug("Principal = " + lPrincipal + " for sessionid = " + getSession().getId());
      }

      // Returning null instead of throwing leaves each caller to handle an unauthenticated
      // session.
      if (lPrincipal == null)
      {
         log4j.error("Hessian service has no authenticated user! Sessionid=" + getSession().getId());

         return null;
      }

      return lPrincipal.getName();
   }

   public boolean checkUserActive()
   {
      Connection lConnection = null;
      try
      {
         lConnection = (Connection) getConnectionPool().borrowObject();

         // The user name is bound as the query parameter, so the result is true only when at least
         // one person row with status 'actief' has init equal to it.
         return JdbcUtil.hasAtLeastOneRecord(lConnection, "select 1 from p_person where pers_stat = 'actief' and init = ?", getUsername());
      }
      catch (SQLException e)
      {
         // A database error is logged and reported as an inactive user.
         log4j.error(e);

         return false;
      }
      finally
      {
         try
         {
            if (lConnection != null)
            {
               getConnectionPool().returnObject(lConnection);
            }
         }
         catch (Exception e)
         {
            log4j.error(e);
         }
      }
   }

   /**
    * Synchronized on the servlet instance, so concurrent calls obtain the pool one at a time.
    */
   protected synchronized ObjectPool getConnectionPool()
   {
      // Since useMockJdbc always returns false, this branch is taken exactly when no request is
      // bound.
      if (useMockHessian() && !useMockJdbc())
      {
         return JdbcConnectionPoolFactory.getConnectionPool("DH2", "dhServer");
      }
      else
      {
         return JdbcConnectionPoolFactoryServletUtils.getConnectionPool(getSession().getServletContext(), "DH2", ConfigurationProperties.get());
      }
   }

   /**
    * Static variant for other servlets such as Report, which have the request at hand but no bound
    * thread slot.
    */
   public static ObjectPool getConnectionPool(HttpServletRequest request)
   {
      return JdbcConnectionPoolFactoryServletUtils.getConnectionPool(request.getSession().getServletContext(), "DH2", ConfigurationProperties.get());
   }
}

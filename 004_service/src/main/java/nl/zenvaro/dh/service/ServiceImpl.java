/*
 * Exposes service methods over Burlap and makes the HTTP request being handled reachable from them
 * through a static ThreadLocal. service() stores the request before dispatching and clears it
 * afterwards. The user, session and database pool are all read from that stored request. When no
 * request is stored, as outside the container, getUsername returns "mockuser" and the pool comes
 * from JdbcConnectionPoolFactory.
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
 * @see Service
 */
public class ServiceImpl extends BurlapServlet implements Service {

	private static final long serialVersionUID = 1L;

	public static final String SOURCECODE_VERSION = "$Revision: 1.24 $";

	static Logger log4j = Logger.getLogger(ServiceImpl.class.getName());

	/**
	 * Returns true when no request is being serviced on this thread (e.g.
	 * when called outside the servlet container), so that the mock values are
	 * used.
	 * 
	 * @see nl.zenvaro.dh.service.Service#useMockHessian()
	 */
	public boolean useMockHessian() {
		// The ThreadLocal is only non-null while service() is dispatching on this thread.
		return getRequest() == null;
	}

	/**
	 * When false and no request is being serviced, a connection pool from
	 * JdbcConnectionPoolFactory is used instead of the servlet context pool.
	 */
	public boolean useMockJdbc() {
		// Because this is false, the fallback branch in getConnectionPool is taken whenever
		// useMockHessian() is true.
		return false;
	}

	/**
	 * @see nl.zenvaro.dh.service.Service#ping()
	 */
	public String ping() {
		if (log4j.isDebugEnabled()) {
			log4j.debug("pong");
		}
		return "pong";
	}

	public HttpSession getSession() {
		// Creates a session if none exists; throws NullPointerException when no request is stored.
		return getRequest().getSession(true);
	}

	/**
	 * @return the HttpServletRequest
	 */
	public HttpServletRequest getRequest() {
		return (HttpServletRequest) requestThreadLocal.get();
	}

	@Override
	public void service(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		Log4jServlet.setNDC((HttpServletRequest) request);

		try {
			// Stored before dispatch so that service methods invoked by super.service on this
			// thread can reach the request.
			requestThreadLocal.set(request);
			super.service(request, response);
		} finally {
			// Cleared in finally, even when dispatch throws, so a reused thread never sees the
			// previous request.
			requestThreadLocal.set(null);
		}
	}

	/**
	 * The ServletRequest of the request being serviced
	 */
	static ThreadLocal requestThreadLocal = new ThreadLocal();

	public String getUsername() {
		if (useMockHessian()) {
			return "mockuser";
		}
		// Outside the mock case, the name comes from the principal that SecurityFilter reports for
		// this request.
		Principal principal = SecurityFilter
				.getLoggedInPrincipal(getRequest());
		if (log4j.isDebugEnabled()) {
			log4j.debug("Principal = " + principal + " for sessionid = "
					+ getSession().getId());
		}
		if (principal == null) {
			log4j
					.error("Hessian service has no authenticated user! Sessionid="
							+ getSession().getId());
			// A missing principal is logged with the session id and yields null rather than an
			// exception.
			return null;
		}
		return principal.getName();
	}

	public boolean checkUserActive() {
		Connection connection = null;
		try {
			connection = (Connection) getConnectionPool().borrowObject();
			// True only when some person row is 'actief' with init equal to the username; an
			// SQLException gives false.
			return JdbcUtil
					.hasAtLeastOneRecord(
							connection,
							"select 1 from p_person where pers_stat = 'actief' and init = ?",
							getUsername());
		} catch (SQLException e) {
			log4j.error(e);
			return false;
		} finally {
			try {
				if (connection != null) {
					// Returned in finally so the connection goes back whether the query succeeded
					// or failed.
					getConnectionPool().returnObject(connection);
				}
			} catch (Exception e) {
				log4j.error(e); // Possible connection leak!
			}
		}
	}

	/**
	 * Synchronized so that concurrent calls on this servlet instance resolve the pool one at a
	 * time.
	 */
	protected synchronized ObjectPool getConnectionPool() {
		if (useMockHessian() && !useMockJdbc()) {
			// Default values for unit test
			return JdbcConnectionPoolFactory.getConnectionPool("DH2",
					"dhServer");
		}
		return JdbcConnectionPoolFactoryServletUtils.getConnectionPool(
				getSession().getServletContext(), "DH2", ConfigurationProperties
						.get());
	}

	/**
	 * Static variant for callers holding a request: resolves the same "DH2" pool from that
	 * request's servlet context.
	 */
	public static ObjectPool getConnectionPool(HttpServletRequest request) {
		return JdbcConnectionPoolFactoryServletUtils.getConnectionPool(request
				.getSession().getServletContext(), "DH2",
				ConfigurationProperties.get());
	}

}

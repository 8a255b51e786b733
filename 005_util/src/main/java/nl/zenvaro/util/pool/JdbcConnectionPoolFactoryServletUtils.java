/*
 * Keeps one connection pool per name in each servlet context, as an attribute named after
 * ObjectPool's class and the pool name, so each web app builds and shares its own pools.
 */
package nl.zenvaro.util.pool;

import javax.servlet.ServletContext;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Keeps a web app's connection pools as attributes of its servlet context.
 */
public class JdbcConnectionPoolFactoryServletUtils
{
   public static ObjectPool getConnectionPool(ServletContext servletContext, String poolName, ConfigurationProperties configurationProperties)
   {
      String lAttribute = ObjectPool.class.getName() + "." + poolName;
      // Locking the context makes the lookup and store one step for callers of this method, so two
      // requests cannot both create a pool for one name.
      synchronized (servletContext)
      {
         ObjectPool lPool = (ObjectPool) servletContext.getAttribute(lAttribute);
         if (lPool == null)
         {
            lPool = JdbcConnectionPoolFactory.createConnectionPool(poolName, configurationProperties);
            servletContext.setAttribute(lAttribute, lPool);
         }
         return lPool;
      }
   }
}

package nl.zenvaro.util.pool;

import java.util.HashMap;
import java.util.Map;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Makes one connection pool per name, from the settings &lt;poolName&gt;.url, .user and .password.
 */
public class JdbcConnectionPoolFactory
{
   private static Map<String, ObjectPool> cPools = new HashMap<String, ObjectPool>();

   /**
    * @param poolName the pool, and the prefix of its settings
    * @param configurationName the configuration that holds the settings
    */
   public static synchronized ObjectPool getConnectionPool(String poolName, String configurationName)
   {
      ObjectPool lPool = cPools.get(poolName);
      if (lPool == null)
      {
         lPool = createConnectionPool(poolName, new ConfigurationProperties(configurationName));
         cPools.put(poolName, lPool);
      }
      return lPool;
   }

   static ObjectPool createConnectionPool(String poolName, ConfigurationProperties configurationProperties)
   {
      String lUrl = configurationProperties.get2(JdbcConnectionPoolFactory.class, poolName + ".url");
      if (lUrl == null)
      {
         throw new IllegalStateException("No setting " + poolName + ".url");
      }
      return new ObjectPool(lUrl, configurationProperties.get2(JdbcConnectionPoolFactory.class, poolName + ".user"),
            configurationProperties.get2(JdbcConnectionPoolFactory.class, poolName + ".password"));
   }
}

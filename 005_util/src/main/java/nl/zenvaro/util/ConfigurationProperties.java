package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration read from the classpath resource &lt;name&gt;.properties, with manual values that win
 * over the file's and ${identifier} replacement in the values.
 */
public class ConfigurationProperties
{
   public final static String SERVER_CONFIGURATION = "dhServer";

   private static ConfigurationProperties cServerConfigurationProperties = null;

   private java.util.Properties iFileProperties = new java.util.Properties();

   private java.util.Properties iManualProperties = new java.util.Properties();

   private Map<String, String> iIdentifiers = new HashMap<String, String>();

   public ConfigurationProperties(String name)
   {
      URL lURL = ResourceLoader.getResource(name + ".properties");
      if (lURL != null)
      {
         try
         {
            InputStream lInputStream = lURL.openStream();
            try
            {
               iFileProperties.load(lInputStream);
            }
            finally
            {
               lInputStream.close();
            }
         }
         catch (IOException e)
         {
            throw new RuntimeException("Cannot read " + lURL, e);
         }
      }
   }

   /**
    * The server's shared configuration (dhServer.properties).
    */
   public static synchronized ConfigurationProperties get()
   {
      if (cServerConfigurationProperties == null)
      {
         cServerConfigurationProperties = new ConfigurationProperties(SERVER_CONFIGURATION);
      }
      return cServerConfigurationProperties;
   }

   public synchronized void setManualProperties(java.util.Properties properties)
   {
      iManualProperties = properties;
   }

   public synchronized void setIdentifier(String name, String value)
   {
      iIdentifiers.put(name, value);
   }

   /**
    * @param owner the object asking
    * @param key the setting
    * @return the value with its identifiers replaced, or null when the setting is missing
    */
   public synchronized String get2(Object owner, String key)
   {
      String lValue = iManualProperties.getProperty(key, iFileProperties.getProperty(key));
      if (lValue == null)
      {
         return null;
      }
      for (Map.Entry<String, String> lIdentifier : iIdentifiers.entrySet())
      {
         lValue = lValue.replace("${" + lIdentifier.getKey() + "}", String.valueOf(lIdentifier.getValue()));
      }
      return lValue;
   }
}

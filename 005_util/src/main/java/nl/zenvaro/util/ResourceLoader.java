package nl.zenvaro.util;

import java.net.URL;

/**
 * Finds resources on the classpath.
 */
public class ResourceLoader
{
   /**
    * @return the URL of the classpath resource, or null when there is none
    */
   public static URL getResource(String name)
   {
      ClassLoader lClassLoader = Thread.currentThread().getContextClassLoader();
      URL lURL = (lClassLoader == null) ? null : lClassLoader.getResource(name);
      if (lURL == null)
      {
         lURL = ResourceLoader.class.getClassLoader().getResource(name);
      }
      return lURL;
   }
}

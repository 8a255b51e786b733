package nl.zenvaro.util;

import java.util.Map;

/**
 * Collection helpers.
 */
public class CollectionUtil
{
   /**
    * @return the entries, one "key=value" a line
    */
   public static String toString(Map map)
   {
      StringBuilder lStringBuilder = new StringBuilder();
      for (Object lEntry : map.entrySet())
      {
         lStringBuilder.append('\n').append(lEntry);
      }
      return lStringBuilder.toString();
   }
}

package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtil
{
   /**
    * Copies everything from in to out, then closes in.
    */
   public static void copy(InputStream in, OutputStream out) throws IOException
   {
      try
      {
         byte[] lBuffer = new byte[8192];
         int lRead;
         while ((lRead = in.read(lBuffer)) >= 0)
         {
            out.write(lBuffer, 0, lRead);
         }
         out.flush();
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Closes the stream, if any, ignoring failures.
    */
   public static void close(OutputStream out)
   {
      if (out == null)
      {
         return;
      }
      try
      {
         out.close();
      }
      catch (IOException e)
      {
         // nothing to be done
      }
   }
}

package nl.zenvaro.util.javamail;

import java.io.IOException;

/**
 * A mail data source over a string.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource
{
   public ByteArrayDataSource(String data, String type) throws IOException
   {
      super(data, type);
   }
}

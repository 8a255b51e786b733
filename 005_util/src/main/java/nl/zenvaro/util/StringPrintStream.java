package nl.zenvaro.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that collects what is written to it.
 */
public class StringPrintStream extends PrintStream
{
   public StringPrintStream()
   {
      super(new ByteArrayOutputStream(), true);
   }

   /**
    * @return everything written so far
    */
   public String getString()
   {
      flush();
      return out.toString();
   }
}

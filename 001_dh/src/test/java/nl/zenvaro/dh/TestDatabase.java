/*
 * Runs testdata.sql from the test classpath one statement at a time on a single pooled connection,
 * and commits once after the last statement, so every test starts from its rows.
 */
package nl.zenvaro.dh;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;
import nl.zenvaro.util.pool.ObjectPool;

/**
 * Loads testdata.sql into the dh2 database through the service's own pool.
 */
public class TestDatabase
{
   public static void load() throws Exception
   {
      InputStream lInputStream = TestDatabase.class.getResourceAsStream("/testdata.sql");
      // The \A delimiter makes the scanner return the whole stream as one token. The multiline
      // pattern then blanks each line that starts with --, so comments never reach the split.
      String lScript = new Scanner(lInputStream, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
      ObjectPool lPool = JdbcConnectionPoolFactory.getConnectionPool("DH2", "dhServer");
      Connection lConnection = (Connection) lPool.borrowObject();
      try (Statement lStmt = lConnection.createStatement())
      {
         // A statement ends at a semicolon followed by optional whitespace and a newline, so a
         // semicolon inside a line does not split it. Blank pieces left by removed comments are
         // skipped below.
         for (String lSql : lScript.split(";\\s*\n"))
         {
            if (lSql.trim().length() > 0)
            {
               lStmt.execute(lSql);
            }
         }
         lConnection.commit();
      }
      finally
      {
         lPool.returnObject(lConnection);
      }
   }
}

/*
 * Tests the pooled JDBC connections handed out by JdbcConnectionPoolFactory, and the JdbcUtil
 * helpers, against a live database. The factory gives back one shared pool for the same two names.
 * Connections come out with auto-commit off. Returning a connection ends its open transaction, and
 * a closed connection is not handed out again. JdbcUtil binds "?" parameters in order and returns
 * update counts, and its commit and rollback act on the connection's transaction.
 */
package nl.zenvaro.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import nl.zenvaro.util.JdbcUtil;

import org.junit.Test;

/**
 * Against the local dh2 database.
 */
public class JdbcConnectionPoolTest
{
   ObjectPool iPool = JdbcConnectionPoolFactory.getConnectionPool("TEST", "utilTest");

   @Test
   public void aReturnedConnectionIsHandedOutAgain() throws Exception
   {
      assertSame(iPool, JdbcConnectionPoolFactory.getConnectionPool("TEST", "utilTest"));
      Connection lFirst = (Connection) iPool.borrowObject();
      Connection lSecond = (Connection) iPool.borrowObject();
      assertNotSame(lFirst, lSecond);
      assertFalse(lFirst.getAutoCommit());
      JdbcUtil.execute(lFirst, "create temporary table POOL_TEST (N int)", null);
      JdbcUtil.execute(lFirst, "insert into POOL_TEST values (1)", null);
      iPool.returnObject(lFirst);
      assertSame(lFirst, iPool.borrowObject());
      // The insert was never committed, so finding no row shows the return rolled it back; the
      // select still runs because the temporary table lives as long as the connection.
      assertFalse("returning ends the open transaction", JdbcUtil.hasAtLeastOneRecord(lFirst, "select 1 from POOL_TEST"));
      lSecond.close();
      iPool.returnObject(lSecond);
      Connection lThird = (Connection) iPool.borrowObject();
      assertNotSame("a closed connection is not handed out", lSecond, lThird);
      iPool.returnObject(lFirst);
      iPool.returnObject(lThird);
   }

   @Test
   public void jdbcUtilRunsParameterisedStatements() throws Exception
   {
      Connection lConnection = (Connection) iPool.borrowObject();
      try
      {
         JdbcUtil.execute(lConnection, "create temporary table UTIL_TEST (NAME varchar(10))", null);
         assertEquals(1, JdbcUtil.execute(lConnection, "insert into UTIL_TEST values (?)", new Object[]{"a"}));
         assertEquals(1, JdbcUtil.execute(lConnection, "insert into UTIL_TEST values (?)", new Object[]{"b"}));
         assertTrue(JdbcUtil.hasAtLeastOneRecord(lConnection, "select 1 from UTIL_TEST where NAME = ?", "b"));
         assertFalse(JdbcUtil.hasAtLeastOneRecord(lConnection, "select 1 from UTIL_TEST where NAME = ?", "c"));
         JdbcUtil.rollback(lConnection);
         assertFalse("rolled back", JdbcUtil.hasAtLeastOneRecord(lConnection, "select 1 from UTIL_TEST"));
         assertEquals(1, JdbcUtil.execute(lConnection, "insert into UTIL_TEST values (?)", new Object[]{"d"}));
         JdbcUtil.commit(lConnection);
         // A rollback after the commit undoes nothing, so the row "d" must still be found.
         JdbcUtil.rollback(lConnection);
         assertTrue("committed", JdbcUtil.hasAtLeastOneRecord(lConnection, "select 1 from UTIL_TEST"));
         // The pool reuses connections, and a temporary table outlives the test on its connection,
         // so it is dropped here.
         JdbcUtil.execute(lConnection, "drop temporary table UTIL_TEST", null);
      }
      finally
      {
         // In the finally block, so a failed assertion does not keep the connection out of the
         // pool.
         iPool.returnObject(lConnection);
      }
   }
}

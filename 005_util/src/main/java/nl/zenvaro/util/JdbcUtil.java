/*
 * Shortens prepared-statement JDBC calls: parameters are bound in order by prepare, and every
 * statement and result set is closed in a finally block whether the call returns or throws. commit
 * and rollback pass straight to the connection.
 */
package nl.zenvaro.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Short forms of common JDBC calls.
 */
public class JdbcUtil
{
   /**
    * @return true if the query with these parameters returns a row
    */
   public static boolean hasAtLeastOneRecord(Connection connection, String sql, Object... params) throws SQLException
   {
      PreparedStatement lStmt = prepare(connection, sql, params);
      try
      {
         ResultSet lRs = lStmt.executeQuery();
         try
         {
            // Only the first row is fetched, so the answer is the same for one row or many.
            return lRs.next();
         }
         finally
         {
            lRs.close();
         }
      }
      finally
      {
         lStmt.close();
      }
   }

   /**
    * @return the update count
    */
   public static int execute(Connection connection, String sql, Object[] params) throws SQLException
   {
      PreparedStatement lStmt = prepare(connection, sql, params);
      try
      {
         return lStmt.executeUpdate();
      }
      finally
      {
         lStmt.close();
      }
   }

   public static void commit(Connection connection) throws SQLException
   {
      connection.commit();
   }

   public static void rollback(Connection connection) throws SQLException
   {
      connection.rollback();
   }

   private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException
   {
      PreparedStatement lStmt = connection.prepareStatement(sql);
      // A null params array binds nothing; JDBC indexes from 1, so params[0] fills the first
      // placeholder.
      for (int i = 0; (params != null) && (i < params.length); i++)
      {
         lStmt.setObject(i + 1, params[i]);
      }
      return lStmt;
   }
}

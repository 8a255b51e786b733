package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of JDBC connections with auto-commit off: borrowed ones are handed back with
 * returnObject.
 */
public class ObjectPool
{
   private final String iUrl;

   private final String iUser;

   private final String iPassword;

   private final Deque<Connection> iIdle = new ArrayDeque<Connection>();

   public ObjectPool(String url, String user, String password)
   {
      iUrl = url;
      iUser = user;
      iPassword = password;
   }

   /**
    * @return an idle connection that still works, or a new one
    */
   public Object borrowObject() throws SQLException
   {
      Connection lConnection;
      while ((lConnection = pollIdle()) != null)
      {
         if (lConnection.isValid(2))
         {
            return lConnection;
         }
         lConnection.close();
      }
      lConnection = DriverManager.getConnection(iUrl, iUser, iPassword);
      lConnection.setAutoCommit(false);
      return lConnection;
   }

   /**
    * Puts a borrowed connection back among the idle ones, its open transaction (if any) rolled
    * back so that it holds no locks while idle; a connection that fails that is dropped.
    */
   public synchronized void returnObject(Object object)
   {
      Connection lConnection = (Connection) object;
      try
      {
         lConnection.rollback();
         iIdle.push(lConnection);
      }
      catch (SQLException e)
      {
         // a closed or broken connection is not handed out again
      }
   }

   private synchronized Connection pollIdle()
   {
      return iIdle.poll();
   }
}

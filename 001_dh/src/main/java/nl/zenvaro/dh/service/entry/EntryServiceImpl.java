/*
 * Keeps a user's time registration in a relational database. It handles a per-user template list
 * of projects, walks the project node tree, checks whether a project can be booked on a day, and
 * reads, replaces and totals booked time. Each method that touches the database borrows a
 * connection from getConnectionPool, runs SQL keyed on the initials from getUsername, and returns
 * the connection in a finally block; SQL errors are logged and rethrown unchecked. Day strings
 * pass through quickParseGregorianCalendar, which sets a Monday-first week so week bounds line up.
 * setHours reads getTimecartStatus first, creates the week's timecart when none exists, and
 * replaces the whole day in one transaction.
 */
package nl.zenvaro.dh.service.entry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.zenvaro.dh.service.ServiceImpl;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.JdbcUtil;

import org.apache.log4j.Logger;

/**
 * Has no instance state besides the serialization id: the user comes from getUsername() on every
 * call, and each call borrows and returns its own pooled connection, so no connection outlives a
 * method.
 */
public class EntryServiceImpl extends ServiceImpl implements EntryService
{
  /** A serial version uid. */
  private static final long serialVersionUID = 1L;
  public static final String SOURCECODE_VERSION = "$Revision: 1.27 $";

  /**
   * Every debug line is guarded by isDebugEnabled, so the SQL strings and calendar formatting
   * passed to it are only concatenated when debug logging is on.
   */
  static Logger log4j = Logger.getLogger(EntryServiceImpl.class.getName());

  /**
   * Returns the names of the existing templates.
   */
  public String[] getTemplateNames()
  {
    // Only one template name exists, and the template methods below use their name argument only
    // in log lines, so every name maps to the same per-user rows in TP_TIMEREG_TPL.
    return new String[]
    {
      "default"
    };
  }

  /**
   * Returns the ids of the projects registered with a template.
   * @param name name of the template to return the children of
   */
  public Long[] getTemplateProjectNrs(String name)
  {
    if (log4j.isDebugEnabled()) log4j.debug("getProjectsForTemplate " + name);

    // Collected in query order, so the returned array keeps the path order produced by the ORDER
    // BY.
    List<Long> lProjectNrs = new ArrayList<Long>();

    PreparedStatement lStmt = null;
    ResultSet lRs = null;
    Connection lConnection = null;
    try
    {
      try
      {
        // A failure to borrow is wrapped unchecked here, so it skips the SQLException handler
        // below and is not logged; the finally block then sees a null connection and returns
        // nothing to the pool.
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      String lSql = null;

      // Rows are ordered by the path string GetNodePath builds for each node, not by numeric id,
      // so ids come out in the order of their place in the tree.
      lSql =
          "select TP_TIMEREG_TPL.N_NODE_ID "
              + " from TP_TIMEREG_TPL "
              + "       INNER JOIN P_PERSON ON P_PERSON.PERS_ID = TP_TIMEREG_TPL.PERS_ID "
              + "where P_PERSON.INIT = ?"
              + " order by GetNodePath(TP_TIMEREG_TPL.N_NODE_ID)";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);

      lStmt = lConnection.prepareStatement(lSql);
      // The single placeholder binds the current user's initials, which select the P_PERSON row
      // the template rows belong to.
      lStmt.setString(1, getUsername());
      lRs = lStmt.executeQuery();
      while (lRs.next())
      {
        // getLong maps SQL NULL to 0, so a template row without a node id would show up as project
        // 0.
        lProjectNrs.add(Long.valueOf(lRs.getLong(1)));
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        // Resources are released in reverse order of creation: result set, statement, then the
        // connection goes back to the pool instead of being closed.
        if (lRs != null) lRs.close();
        if (lStmt != null) lStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    if (log4j.isDebugEnabled()) log4j.debug("getProjectsForTemplate " + name + " = " + lProjectNrs.size() + " entries");
    // With no matching rows this is a zero-length array, never null.
    return lProjectNrs.toArray(new Long[0]);
  }

  /**
   * Add a project to a template.
   * @param name name of the template
   * @param projectnr number of the project to add to the template
   */
  public void addProjectToTemplate(String name, long projectnr)
  {
    if (log4j.isDebugEnabled()) log4j.debug("addProjectToTemplate " + name + ", project " + projectnr);

    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      String lSql = null;
      // The person id comes from a scalar subquery on the initials, so when no person matches,
      // PERS_ID is inserted as NULL; the project number is concatenated as a long and the key
      // comes from SEQ_TP_TIMEREG_TPL.
      lSql =
          "insert into TP_TIMEREG_TPL"
              + "(TP_TIMETPL_ID, PERS_ID, N_NODE_ID) "
              + "    values(SEQ_TP_TIMEREG_TPL.nextval, (SELECT P_PERSON.PERS_ID FROM P_PERSON where P_PERSON.INIT = ?"
              + "), " + projectnr + ")";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      // The initials are bound to the single placeholder, and the insert is committed before the
      // connection returns to the pool.
      JdbcUtil.execute(lConnection, lSql, new Object[]{getUsername()});
      JdbcUtil.commit(lConnection);
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        // Only the connection needs releasing here, since JdbcUtil.execute was given the
        // connection and no statement is held by this method.
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
  }

  /**
   * Remove a project from a template.
   * @param name name of the template
   * @param projectnr number of the project to remove from the template
   */
  public void removeProjectFromTemplate(String name, long projectnr)
  {
    if (log4j.isDebugEnabled()) log4j.debug("removeProjectFromTemplate " + name + ", project " + projectnr);

    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      String lSql = null;
      // Deletes one row only: the highest TP_TIMETPL_ID for this person and node. If node 42 was
      // added twice as rows 5 and 9, one call removes row 9 and node 42 is still listed through
      // row 5.
      lSql =
          "delete from TP_TIMEREG_TPL"
              + " where TP_TIMETPL_ID = "
              + "(select max(TP_TIMETPL_ID) from TP_TIMEREG_TPL "
              + " where TP_TIMEREG_TPL.PERS_ID = "
              + "(SELECT P_PERSON.PERS_ID "
              + "FROM P_PERSON "
              + "where P_PERSON.INIT = ?"
              + ")"
              + "   and TP_TIMEREG_TPL.N_NODE_ID = "
              + projectnr
              + ")";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      JdbcUtil.execute(lConnection, lSql, new Object[]{getUsername()});
      JdbcUtil.commit(lConnection);
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
  }

  /** Retrieve a list of project folders that can be used to register hours.
   * @param parent folder that contains the child folders.
   * @return Array with the available folders.
   */
  public Project[] getProjectChilderen(Project parent)
  {
    // Collects the child folders in name order; an empty result gives an empty array.
    List<Project> lResult = new ArrayList<Project>();
    PreparedStatement lChilderenStmt = null;
    ResultSet lChilderen = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // A null parent lists the children of node 1. A non-archived child is listed only when a
      // node linked to it through NI_NODEIDS has a member with an RS_RESOURCE row for this user in
      // the same role; the GROUP BY folds the many matching links of one child into a single row.
      lSql =
        " SELECT n.N_NODE_ID, n.N_CODE, n.N_NAME, n.NT_TYPE_ID" +
             " FROM N_NODE n" +
                  ", NI_NODEIDS ni" +
                  ", RS_RESOURCE rs" +
                  ", N_NODE n2" +
                  ", P_PERSON p" +
            " WHERE n.n_parent_id = " + (parent == null ? 1 : parent.nr) +
              " AND n.N_ARCHIVE = 0" +
              " AND ni.ni_parent_id = n.n_node_id" +
              " AND n2.n_node_id = ni.ni_child_id" +
              " AND rs.pers_id = p.pers_id" +
              " AND p.init = ?" +
              " AND rs.n_node_id = n2.n_member_id" +
              " AND rs.rl_id = n2.rl_id" +
            " GROUP BY n.N_NODE_ID, n.N_CODE, n.N_NAME, n.NT_TYPE_ID" +
            " ORDER BY n.n_name";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      // Only the initials are bound; the parent id is concatenated into the text above.
      lChilderenStmt = lConnection.prepareStatement(lSql);
      lChilderenStmt.setString(1, getUsername());
      lChilderen = lChilderenStmt.executeQuery();
      while (lChilderen.next())
      {
        // The project is built from node id, name and type id, each read by column name.
        Project lProject =
          new Project(lChilderen.getInt("N_NODE_ID"), lChilderen.getString("N_NAME"), lChilderen.getInt("NT_TYPE_ID"));
        lResult.add(lProject);
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lChilderen != null) lChilderen.close();
        if (lChilderenStmt != null) lChilderenStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }

    return lResult.toArray(new Project[0]);
  }

  /**
   * Retrieve a project name, given a nr.
   * @param nr nr of the project to return
   * @return name of the project
   */
  public String getProjectName(long nr)
  {
    // Returns the path text for a node number, or null when none is found.
    String lResult = null;
    Statement lNodeStmt = null;
    ResultSet lNode = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // Selecting from DUAL returns one row, so the result is whatever GetNodePath yields for nr,
      // possibly null.
      lSql = "select GetNodePath(" + nr + ") from dual";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lNodeStmt = lConnection.createStatement();
      lNode = lNodeStmt.executeQuery(lSql);
      if (!lNode.next())
      {
        if (log4j.isDebugEnabled()) log4j.debug("Node niet gevonden: " + lSql);
        nr = -1;
      }
      else
      {
        lResult = lNode.getString(1);
      }
      // The result set is closed and nulled here, so the finally block does not close it a second
      // time.
      lNode.close();
      lNode = null;
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lNode != null) lNode.close();
        if (lNodeStmt != null) lNodeStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    return lResult;
  }

  /**
   * Is the given project allocable (on the given day) for the current user?
   * @param projectnr nr of the project to check
   * @param dayString day to check
   * @return true if allocable.
   */
  public boolean isBookable(long projectnr, String dayString)
  {
    // Answers in two steps: resolve the user's PERS_ID, then look for a resource row that allows
    // booking the project on that day.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("isBookable projectnr=" + projectnr + ", day=" + CalendarUtil.quickFormatCalendar(day));
    Statement lStmt = null;
    PreparedStatement lPersStmt = null;
    ResultSet lRs = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      lStmt = lConnection.createStatement();

      String lSql = null;

      long lPersId = 0;
      lSql = "SELECT PERS_ID FROM P_PERSON WHERE P_PERSON.INIT = ?";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lPersStmt = lConnection.prepareStatement(lSql);
      lPersStmt.setString(1, getUsername());
      lRs = lPersStmt.executeQuery();
      // An unknown user is logged as an error and gives false without running the second query;
      // the finally block still releases everything.
      if (!lRs.next())
      {
        log4j.error("Persoon niet gevonden: " + lSql);
        return false;
      }
      lPersId = lRs.getLong("PERS_ID");
      lRs.close();
      lRs = null;

      // The project node must be unarchived and of a node type with nt_can_alloc = 1, and the user
      // needs a resource on its member node, in the same role, whose rs_start to rs_end range
      // contains the day. Calendar.MONTH is zero-based, hence the +1: 3 March 2024 becomes the
      // literal '3-3-2024'.
      lSql =
        "SELECT n.n_node_id, n.n_parent_id, n.n_name, n.n_member_id, rs.pers_id, " +
                " rs.rs_id, rs.rl_id, rs.rs_start, rs.rs_end, rs.rs_hour_avail, " +
                " rs.rs_rate" +
           " FROM N_NODE n," +
                " RS_RESOURCE rs," +
                " NT_NODETYPE nt" +
          " WHERE rs.n_node_id = n.n_member_id" +
            " AND n.N_ARCHIVE = 0" +
            " AND n.nt_type_id = nt.nt_type_id" +
            " AND nt.nt_can_alloc = 1" +
            " AND rs.rl_id = n.rl_id" +
            " AND n.n_node_id = " + projectnr +
            " AND rs.pers_id = " + lPersId +
            " AND TO_DATE ('" + day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH)+1) + "-" + day.get(Calendar.YEAR) + "', 'DD-MM-YYYY')" +
                 " BETWEEN rs.rs_start AND rs.rs_end";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lRs = lStmt.executeQuery(lSql);
      // One matching row is enough; its columns are never read.
      if (!lRs.next())
      {
        if (log4j.isDebugEnabled()) log4j.debug("Niet boekbaar");
        return false;
      }
      lRs.close();
      lRs = null;

      // The return value is decided before the finally block releases the statements and
      // connection.
      return true;
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lRs != null) lRs.close();
        if (lPersStmt != null) lPersStmt.close();
        if (lStmt != null) lStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }

  }

  /**
   * Get the hours for an entire day for the current user.
   * @param dayString the day to retrieve.
   * @return Array containing the hours for that day.
   */
  public Hour[] getHours(String dayString)
  {
    // Lists the user's entries for one day across all of the user's timecarts, since the query
    // filters on T_DATE, not on one timecart.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("getHours day=" + CalendarUtil.quickFormatCalendar(day));
    List<Hour> lHours = new ArrayList<Hour>();

    PreparedStatement lHoursStmt = null;
    ResultSet lHoursRS = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // The join through ALC_ALLOC supplies the node id each entry is booked on; entries with
      // T_TIME 0 are left out, so a day holding only zero entries gives an empty array.
      lSql =
          "select T_TIMEREG.T_ID"
              + "     , ALC_ALLOC.N_NODE_ID"
              + "     , T_TIMEREG.T_TIME"
              + "     , T_TIMEREG.T_COMMENT "
              + " from P_PERSON "
              + "       INNER JOIN TK_TIMECART ON TK_TIMECART.PERS_ID = P_PERSON.PERS_ID "
              + "       INNER JOIN T_TIMEREG ON T_TIMEREG.TK_ID = TK_TIMECART.TK_ID "
              + "       INNER JOIN ALC_ALLOC ON ALC_ALLOC.ALC_ALLOC_ID = T_TIMEREG.ALC_ALLOC_ID "
              + "where P_PERSON.INIT = ?"
              + "   and T_TIMEREG.T_DATE = TO_DATE('" + day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
              + day.get(Calendar.YEAR) + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_TIME <> 0";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);

      lHoursStmt = lConnection.prepareStatement(lSql);
      lHoursStmt.setString(1, getUsername());
      lHoursRS = lHoursStmt.executeQuery();

      while (lHoursRS.next())
      {
        // T_TIME holds minutes and is turned into hours: 90 becomes 1.5.
        Hour lHour =
          new Hour(
            lHoursRS.getLong("T_ID"),
            lHoursRS.getLong("N_NODE_ID"),
            lHoursRS.getDouble("T_TIME") / 60d,
            lHoursRS.getString("T_COMMENT"));
        lHours.add(lHour);
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lHoursRS != null) lHoursRS.close();
        if (lHoursStmt != null) lHoursStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    // The count is taken after the connection has been released.
    if (log4j.isDebugEnabled()) log4j.debug("getHours " + CalendarUtil.quickFormatCalendar(day) + " = " + lHours.size() + " entries");
    return lHours.toArray(new Hour[0]);
  }

  /**
   * Update the hours for an entire day for the current user.
   * @param dayString day to update.
   * @param hours array containing all hours for the day.
   */
  public void setHours(String dayString, Hour[] hours)
  {
    // Replaces all of the user's entries for one day with the given array, creating the week's
    // timecart first when there is none.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("setHours day" + CalendarUtil.quickFormatCalendar(day) + ", hours=" + ((hours == null) ? "null" : "" + hours.length));

    // Work goes ahead only for status 0 or 1. getTimecartStatus returns 0 when no timecart covers
    // the day, so a missing week counts as open and is created below; any other status logs an
    // error and returns without throwing.
    long lStatus = getTimecartStatus(dayString);
    // check status
    if ((lStatus != 0) && (lStatus != 1))
    {
      log4j.error("setHours: this week is blocked, the client cannot do this: " + getUsername() + " / " + CalendarUtil.quickFormatCalendar(Calendar.getInstance()));
      return;
    }
    Statement lStmt = null;
    PreparedStatement lPersStmt = null;
    ResultSet lRs = null;
    ResultSet lRs2 = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      String lSql = null;
      // One plain Statement serves all the concatenated SQL below, while lPersStmt carries the
      // bound initials lookup.
      lStmt = lConnection.createStatement();
      long lPersId = 0;
      lSql = "SELECT PERS_ID FROM P_PERSON WHERE P_PERSON.INIT = ?";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lPersStmt = lConnection.prepareStatement(lSql);
      lPersStmt.setString(1, getUsername());
      lRs = lPersStmt.executeQuery();
      // Unlike isBookable, an unknown user only logs here; lPersId stays 0 and every later step
      // runs with person id 0.
      if (!lRs.next())
      {
        log4j.error("Persoon niet gevonden: " + lSql);
      }
      else
      {
        lPersId = lRs.getLong("PERS_ID");
      }
      lRs.close();
      lRs = null;

      long lTimecartId = 0;
      lSql =
          "select TK_ID "
              + " from TK_TIMECART"
              + " where TK_TIMECART.PERS_ID = "
              + lPersId
              + "   and TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY') between TK_START and TK_END";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lRs = lStmt.executeQuery(lSql);
      // When several timecarts cover the day, the first row returned is used.
      if (lRs.next())
      {
        lTimecartId = lRs.getLong("TK_ID");
      }
      else
      {
        // No timecart covers the day, so one is made for the whole week, from the week's first to
        // its last date, worked out on clones of day so that day keeps its date for the SQL
        // further down.
        if (log4j.isDebugEnabled()) log4j.debug("No timecart found, creating one");
        
        day.get(Calendar.DAY_OF_WEEK);

        // get start of week
        Calendar lMonday = CalendarUtil.gotoFirstDateOfWeek((GregorianCalendar) day.clone());
        if (log4j.isDebugEnabled()) log4j.debug("lMonday=" + CalendarUtil.quickFormatCalendar(lMonday));

        // get end of week
        Calendar lSunday = CalendarUtil.gotoLastDateOfWeek((GregorianCalendar) day.clone());
        if (log4j.isDebugEnabled()) log4j.debug("lSunday=" + CalendarUtil.quickFormatCalendar(lSunday));
        
        // create timecart
        lSql =
          "INSERT INTO TK_TIMECART(" +
                " TK_ID" +
                ", PERS_ID" +
                ", TS_ID" +
                ", TK_START" +
                ", TK_END" +
                ", TK_COMMENT" +
                ", TK_AUT" +
              ")VALUES( " +
                 "SEQ_TK_TIMECART.nextval" +
                ", " + lPersId +
                ", 1" +
                ", TO_DATE('" + lMonday.get(Calendar.DAY_OF_MONTH) 
                              + "-" + (lMonday.get(Calendar.MONTH) + 1) 
                              + "-" + lMonday.get(Calendar.YEAR) + "','DD-MM-YYYY')" +
                ", TO_DATE('" + lSunday.get(Calendar.DAY_OF_MONTH) 
                              + "-" + (lSunday.get(Calendar.MONTH) + 1) 
                              + "-" + lSunday.get(Calendar.YEAR) + "','DD-MM-YYYY')" +
                ", ''" +
                ", 0" +
              ")";
          // The new timecart gets TS_ID 1, the value the status check above accepts, an empty
          // comment (Oracle stores '' as NULL) and TK_AUT 0.
          if (log4j.isDebugEnabled()) log4j.debug(lSql);
          // The insert is not committed yet. The search below sees it because it runs on the same
          // connection, and a rollback in the handler below removes it together with the day's
          // changes.
          lStmt.execute(lSql);
          
          // retry search
          lSql =
            "select TK_ID "
                + " from TK_TIMECART"
                + " where TK_TIMECART.PERS_ID = "
                + lPersId
                + "   and TO_DATE('"
                + day.get(Calendar.DAY_OF_MONTH)
                + "-"
                + (day.get(Calendar.MONTH) + 1)
                + "-"
                + day.get(Calendar.YEAR)
                + "','DD-MM-YYYY') between TK_START and TK_END";
            if (log4j.isDebugEnabled()) log4j.debug(lSql);
            // Running a new query on lStmt closes its earlier result set, as JDBC requires, so the
            // lRs.close() further down finds it already closed.
            lRs2 = lStmt.executeQuery(lSql);
            if (lRs2.next()) 
            {
              lTimecartId = lRs2.getLong("TK_ID");
              lRs2.close();
              lRs2 = null;
            } 
            else
            {
              log4j.error("No timecart found");
              // This is a RuntimeException, not an SQLException, so it bypasses the handler below
              // and reaches the caller directly.
              throw new RuntimeException("No timecart found");
            }
          }
      lRs.close();
      lRs = null;
      
      if (log4j.isDebugEnabled()) log4j.debug("Timecart id = " + lTimecartId);
      
      // clear this day's hours
      lSql = "delete from T_TIMEREG"
                + " where T_TIMEREG.TK_ID = " + lTimecartId
                + "   and T_TIMEREG.T_DATE = TO_DATE('"
                + day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
                + day.get(Calendar.YEAR) + "','DD-MM-YYYY')";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      // Every entry of the day on this timecart is removed before the array is written back, so
      // the array is the full new content of the day and entries missing from it are gone after
      // the commit. hours must not be null here; an empty array just clears the day.
      lStmt.execute(lSql);

      // insert new hours
      for (int i = 0; i < hours.length; i++)
      {
        // Entries with project 0 are skipped, so they act as blank lines and are not stored.
        if (hours[i].projectnr != 0)
        {
          // A nonzero nr marks an entry that already has a T_ID.
          if (hours[i].nr != 0)
          {
            // delete existing record of this timecart; another's stays, and its number fails the insert
            lSql = "delete from T_TIMEREG where T_TIMEREG.T_ID = " + hours[i].nr + " and T_TIMEREG.TK_ID = ?";
            if (log4j.isDebugEnabled()) log4j.debug(lSql);
            JdbcUtil.execute(lConnection, lSql, new Object[]{Long.valueOf(lTimecartId)});
          }
          // A nonzero nr is reused as T_ID so an entry keeps its id across saves, while new
          // entries take SEQ_T_TIMEREG. ALC_ALLOC_ID comes from GetAlcByNodeID for project,
          // person, day and timecart. Hours go back to minutes: 1.5 becomes 90.0.
          lSql =
              "INSERT INTO T_TIMEREG("
              + " T_ID"
              + ", ALC_ALLOC_ID"
              + ", TK_ID"
              + ", T_DATE"
              + ", T_TIME"
              + ", T_COMMENT"
              + ")VALUES( "
              + (hours[i].nr != 0 ? "" + hours[i].nr : "SEQ_T_TIMEREG.nextval")
              + ", GetAlcByNodeID( "
              + hours[i].projectnr
              + ", "
              + lPersId
              + ", TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + ", "
              + lTimecartId
              + ")"
              + ", " + lTimecartId
              + ", TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + ", " + (60d * hours[i].amount)
              + ", ?" +
              ")";
          if (log4j.isDebugEnabled()) log4j.debug(lSql);
          // A null description is stored as an empty string through the single bound parameter.
          JdbcUtil.execute(lConnection, lSql, new Object[]
          {
            hours[i].description == null ? "" : hours[i].description
          });
        }
      }
      // A single commit after all deletes and inserts makes the day's replacement all or nothing.
      lConnection.commit();
    }
    catch (SQLException e)
    {
      log4j.error(e);
      try
      {
        // the day's deleted hours come back
        JdbcUtil.rollback(lConnection);
      }
      catch (SQLException e2)
      {
        log4j.error(e2);
      }
      // The original SQLException is rethrown after the rollback attempt, even when the rollback
      // failed too.
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lRs != null) lRs.close();
        if (lRs2 != null) lRs2.close();
        if (lPersStmt != null) lPersStmt.close();
        if (lStmt != null) lStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
  }

  /**
   * Retrieve status of timecart for given day.
   * @param dayString day in week of which to retrieve the status of the timecart.
   */
  public long getTimecartStatus(String dayString)
  {
    // Returns TS_ID of the user's timecart covering the day, or 0 when there is none; the value is
    // read only from the first matching row.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("getTimecartStatus day=" + CalendarUtil.quickFormatCalendar(day));
    long lTsId = 0;

    PreparedStatement lStmt = null;
    ResultSet lRs = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // The person comes from a subquery on the bound initials, while the date literal is built
      // the same way as in the other queries.
      lSql =
          "select TS_ID"
              + " from TK_TIMECART"
              + " where PERS_ID = (SELECT PERS_ID FROM P_PERSON WHERE INIT = ?)"
              + "   and TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY') between TK_START and TK_END";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lStmt = lConnection.prepareStatement(lSql);
      lStmt.setString(1, getUsername());
      lRs = lStmt.executeQuery();

      if (lRs.next())
      {
        lTsId = lRs.getLong("TS_ID");
        if (log4j.isDebugEnabled()) log4j.debug("TsId=" + lTsId);
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lRs != null) lRs.close();
        if (lStmt != null) lStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    if (log4j.isDebugEnabled()) log4j.debug("getTimecartStatus " + CalendarUtil.quickFormatCalendar(day) + " = " + lTsId);
    // Also 0 when the user is unknown, because the subquery then matches no timecart.
    return lTsId;
  }

  /**
   * Update the status of a timecart for user and day.
   * @param dayString the day in the week to set the status.
   * @param status the status value to set the timecart to.
   */
  public void setTimecartStatus(String dayString, int status, int oristatus)
  {
    // Moves the timecart covering the day from oristatus to status, and only when oristatus is 1.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("setTimecartStatus day=" + CalendarUtil.quickFormatCalendar(day) + ", status=" + status);

    // only an open week changes status: a closed one stays closed
    if (oristatus != 1)
    {
      log4j.error("setTimecartStatus: this week is blocked, the client cannot do this: " + getUsername() + " / " + CalendarUtil.quickFormatCalendar(day));
      return;
    }

    PreparedStatement lStmt = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // oristatus is also part of the WHERE clause, so with oristatus 1 and status 2 only a week
      // whose TS_ID is still 1 changes. If none matches, zero rows are updated and nothing is
      // reported.
      lSql =
          "update TK_TIMECART "
              + "  set TS_ID = "
              + status
              + " where PERS_ID = (SELECT PERS_ID FROM P_PERSON WHERE INIT = ?"
              + ")"
              + "   and TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY') between TK_START and TK_END"
              + "   and TS_ID = "
              + oristatus;

      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lStmt = lConnection.prepareStatement(lSql);
      lStmt.setString(1, getUsername());
      lStmt.execute();
      // The update is committed even when it matched no row.
      JdbcUtil.commit(lConnection);
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lStmt != null) lStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
  }

  /**
   * Get the booked hours of a complete day for the current user.
   * @param dayString day to get booked hours of.
   * @return double value representing the total of the booked hours on the day.
   */
  public double getDayTotal(String dayString)
  {
    // Returns the day's booked total in hours for the current user.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("getDayTotal day=" + CalendarUtil.quickFormatCalendar(day));

    // The -1 start value is only kept if the query returns no row at all.
    double lTotal = -1d;

    PreparedStatement lHoursStmt = null;
    ResultSet lHoursRS = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // SUM without GROUP BY always yields exactly one row. With no entries SUM is NULL, getDouble
      // turns it into 0, and the method returns 0.0 rather than -1.
      lSql =
          "select sum(T_TIMEREG.T_TIME)"
              + " from P_PERSON "
              + "       INNER JOIN TK_TIMECART ON TK_TIMECART.PERS_ID = P_PERSON.PERS_ID "
              + "       INNER JOIN T_TIMEREG ON T_TIMEREG.TK_ID = TK_TIMECART.TK_ID "
              + "       INNER JOIN ALC_ALLOC ON ALC_ALLOC.ALC_ALLOC_ID = T_TIMEREG.ALC_ALLOC_ID "
              + "where P_PERSON.INIT = ?"
              + "   and T_TIMEREG.T_DATE = TO_DATE('"
              + day.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (day.get(Calendar.MONTH) + 1)
              + "-"
              + day.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_TIME <> 0";

      if (log4j.isDebugEnabled()) log4j.debug(lSql);

      lHoursStmt = lConnection.prepareStatement(lSql);
      lHoursStmt.setString(1, getUsername());
      lHoursRS = lHoursStmt.executeQuery();

      while (lHoursRS.next())
      {
        // Minutes to hours: a sum of 480 gives 8.0.
        lTotal = lHoursRS.getDouble(1) / 60d;
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lHoursRS != null) lHoursRS.close();
        if (lHoursStmt != null) lHoursStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    if (log4j.isDebugEnabled()) log4j.debug("getDayTotal " + CalendarUtil.quickFormatCalendar(day) + " = " + lTotal);
    return lTotal;
  }

  /**
   * Get the booked hours for all days within the week the given day lies.
   * @param dayString day for which to get the hours of the week that day lies in.
   * @return Map (keys=datestring, value = Double with amount of hours) with the booked hours on the days of the week.
   */
  public SortedMap<String, Double> getDayTotals(String dayString)
  {
    // Returns one total per day of the week containing the given day, keyed by the formatted date.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("getDayTotals day=" + CalendarUtil.quickFormatCalendar(day));

    // A TreeMap sorts the keys by their formatted string. Days without entries, or with only zero
    // entries, are absent from the map, not present as 0.
    SortedMap<String, Double> lTotals = new TreeMap<String, Double>();

    // get the first Day of the Week
    Calendar lFirstDay = CalendarUtil.clearTime(CalendarUtil.gotoFirstDateOfWeek((Calendar)day.clone()));
    if (log4j.isDebugEnabled()) log4j.debug("FirstDay=" + CalendarUtil.quickFormatCalendar(lFirstDay));

    // get last Day of the Week
    Calendar lLastDay = CalendarUtil.clearTime(CalendarUtil.gotoLastDateOfWeek((Calendar)day.clone()));
    if (log4j.isDebugEnabled()) log4j.debug("LastDay=" + CalendarUtil.quickFormatCalendar(lLastDay));

    PreparedStatement lHoursStmt = null;
    ResultSet lHoursRS = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // The week bounds from the clones above are inclusive on both ends, and T_DATE is grouped so
      // each booked day gives one row.
      lSql =
          "select T_TIMEREG.T_DATE"
              + "     , sum(T_TIMEREG.T_TIME)"
              + " from P_PERSON "
              + "       INNER JOIN TK_TIMECART ON TK_TIMECART.PERS_ID = P_PERSON.PERS_ID "
              + "       INNER JOIN T_TIMEREG ON T_TIMEREG.TK_ID = TK_TIMECART.TK_ID "
              + "       INNER JOIN ALC_ALLOC ON ALC_ALLOC.ALC_ALLOC_ID = T_TIMEREG.ALC_ALLOC_ID "
              + "where P_PERSON.INIT = ?"
              + "   and T_TIMEREG.T_DATE >= TO_DATE('"
              + lFirstDay.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (lFirstDay.get(Calendar.MONTH) + 1)
              + "-"
              + lFirstDay.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_DATE <= TO_DATE('"
              + lLastDay.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (lLastDay.get(Calendar.MONTH) + 1)
              + "-"
              + lLastDay.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_TIME <> 0"
              + " group by T_DATE"
              + " order by T_DATE";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);

      lHoursStmt = lConnection.prepareStatement(lSql);
      lHoursStmt.setString(1, getUsername());
      lHoursRS = lHoursStmt.executeQuery();

      while (lHoursRS.next())
      {
        // The key is rebuilt from T_DATE with its time cleared, so it formats like the day strings
        // this class receives.
        GregorianCalendar lKey = new GregorianCalendar();
        lKey.setTime(lHoursRS.getDate("T_DATE"));
        CalendarUtil.clearTime(lKey);
        if (log4j.isDebugEnabled()) log4j.debug("adding " + CalendarUtil.quickFormatCalendar(lKey));
        // Each day's sum in minutes is stored as hours: 450 becomes 7.5.
        lTotals.put(CalendarUtil.quickFormatCalendar(lKey), new Double(lHoursRS.getDouble(2) / 60d));
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lHoursRS != null) lHoursRS.close();
        if (lHoursStmt != null) lHoursStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    if (log4j.isDebugEnabled()) log4j.debug("getDayTotals " + CalendarUtil.quickFormatCalendar(day) + " = " + lTotals.size() + " entries");
    return lTotals;
  }

  /**
   * Get the booked hours for all projects within the week as a certain given day lies in.
   * @param dayString the day to check
   * @return Map (keys=projectnr, value = Double with amount of hours) with the booked hours for the days of the week.
   */
  public LinkedHashMap<Integer, Double> getProjectTotals(String dayString)
  {
    // Returns each node's booked total in hours across the week containing the given day.
    Calendar day = quickParseGregorianCalendar(dayString);
    if (log4j.isDebugEnabled()) log4j.debug("getProjectTotals day=" + CalendarUtil.quickFormatCalendar(day));

    // A LinkedHashMap keeps the ORDER BY N_NODE_ID order of the rows, so iteration runs by
    // ascending node id.
    LinkedHashMap<Integer, Double> lTotals = new LinkedHashMap<Integer, Double>();

    // get the first Day of the Week
    Calendar lFirstDay = CalendarUtil.gotoFirstDateOfWeek((GregorianCalendar)day.clone());
    // get last Day of the Week
    Calendar lLastDay = CalendarUtil.gotoLastDateOfWeek((GregorianCalendar)day.clone());

    PreparedStatement lHoursStmt = null;
    ResultSet lHoursRS = null;
    Connection lConnection = null;
    try
    {
      try
      {
        lConnection = (Connection)getConnectionPool().borrowObject();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      String lSql = null;

      // Sums are grouped by the node each entry's allocation points to, over the inclusive week
      // range, and zero entries are left out.
      lSql =
          "select ALC_ALLOC.N_NODE_ID"
              + "     , sum(T_TIMEREG.T_TIME)"
              + " from P_PERSON "
              + "       INNER JOIN TK_TIMECART ON TK_TIMECART.PERS_ID = P_PERSON.PERS_ID "
              + "       INNER JOIN T_TIMEREG ON T_TIMEREG.TK_ID = TK_TIMECART.TK_ID "
              + "       INNER JOIN ALC_ALLOC ON ALC_ALLOC.ALC_ALLOC_ID = T_TIMEREG.ALC_ALLOC_ID "
              + "where P_PERSON.INIT = ?"
              + "   and T_TIMEREG.T_DATE >= TO_DATE('"
              + lFirstDay.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (lFirstDay.get(Calendar.MONTH) + 1)
              + "-"
              + lFirstDay.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_DATE <= TO_DATE('"
              + lLastDay.get(Calendar.DAY_OF_MONTH)
              + "-"
              + (lLastDay.get(Calendar.MONTH) + 1)
              + "-"
              + lLastDay.get(Calendar.YEAR)
              + "','DD-MM-YYYY')"
              + "   and T_TIMEREG.T_TIME <> 0"
              + " group by N_NODE_ID"
              + " order by N_NODE_ID";
      if (log4j.isDebugEnabled()) log4j.debug(lSql);
      lHoursStmt = lConnection.prepareStatement(lSql);
      lHoursStmt.setString(1, getUsername());
      lHoursRS = lHoursStmt.executeQuery();
      while (lHoursRS.next())
      {
        // The node id is read with getInt to match the Integer keys of the map.
        Integer lKey = new Integer(lHoursRS.getInt("N_NODE_ID"));
        lTotals.put(lKey, new Double(lHoursRS.getDouble(2) / 60d));
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if (lHoursRS != null) lHoursRS.close();
        if (lHoursStmt != null) lHoursStmt.close();
        if (lConnection != null) getConnectionPool().returnObject(lConnection);
      }
      catch (Exception e)
      {
        log4j.error(e);
      }
    }
    if (log4j.isDebugEnabled()) log4j.debug("getProjectTotals " + CalendarUtil.quickFormatCalendar(day) + " = " + lTotals.size() + " entries");
    return lTotals;
  }

  private Calendar quickParseGregorianCalendar(String dayString)
  {
    // Parses the day string and sets Monday as the first day of the week with at least four days
    // in the first week (the ISO 8601 week rules), so week start and end fall on Monday and
    // Sunday.
    Calendar day = CalendarUtil.quickParseGregorianCalendar(dayString);
    day.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    day.setMinimalDaysInFirstWeek(4);
    // The time is cleared so every method starts from midnight of the parsed day.
    day = CalendarUtil.clearTime(day);
    return day;
  }

  /**
   * Change the password of the person.
   * @param oldpwd the old password (for validation)
   * @param newpwd the new password
   * @return true if successull
   */
  public boolean changePassword(String oldpwd, String newpwd)
  {
    // Changes the password only when the initials and the old password both match the stored row.
    Connection lConnection = null;
    try
    {
      lConnection = (Connection)getConnectionPool().borrowObject();
      int lNumberOfRowsUpdates =
        JdbcUtil.execute(lConnection, "update p_person set cpassword = ? where init = ? and cpassword = ?", new Object[]{newpwd, getUsername(), oldpwd});
      // Exactly one updated row is committed and gives true; zero rows, as with a wrong old
      // password, or any other count is rolled back and gives false.
      if (lNumberOfRowsUpdates == 1)
      {
        JdbcUtil.commit(lConnection);
        return true;
      }
      else
      {
        JdbcUtil.rollback(lConnection);
        return false;
      }
    }
    catch (SQLException e)
    {
      log4j.error(e);
      throw new RuntimeException(e);
    }
    finally
    {
      // The connection goes back to the pool on every path, including both returns above.
      if (lConnection != null) getConnectionPool().returnObject(lConnection);
    }
  }
}

/*
 * Builds and runs a filtered, row-capped query over the event log table. query validates the
 * inherited search settings, then grows a WHERE clause and two parallel lists, column types and
 * bound values, with one entry per placeholder. The entries come from the time range, the host,
 * level and category arrays, a start-key lower bound on the log id and an optional text filter.
 * The setters fill these criteria before query is called, and the inherited fetchRows binds the
 * lists in order.
 */
package com.renvilia.ops.log;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogSearch extends AbstractDBSearch
{
   private Long mStartKey;

   private String[] mHosts;

   private String mFilterText;

   private String[] mLogCategories;

   private String[] mLevels;

   /**
    * When true, results come in ascending-id order instead of newest-first time order.
    */
   private boolean mApi;

   private static final String BASE_SQL = "select l.EVENT_LOG_ID, l.HOST, l.EVENT_LEVEL, l.SUMMARY, l.MESSAGE, l.EVENT_TIME, l.CATEGORY ";
   private static final String FROM = "from $px$EVENT_LOG l";
   private static final String WHERE = "where EVENT_TIME between ? and ?";
   private static final String ORDER = "order by EVENT_TIME desc";
   /**
    * Ascending id order pairs with the inclusive start-key bound, letting API callers page forward
    * from a given id.
    */
   private static final String API_ORDER = "order by EVENT_LOG_ID asc";

   public LogSearch(int maxRecords, boolean api)
   {
      super(maxRecords);
      mApi = api;
   }

   public List<Connection.Row> query() throws Database.DBException, ValidationException
   {
      validate();
      // The two DATETIME types and values match the two placeholders in WHERE, and every later
      // criterion must append its type and value in the same order as its placeholder.
      List<Connection.DBType> types = new ArrayList<Connection.DBType>(Arrays.asList(Connection.DBType.DATETIME, Connection.DBType.DATETIME));
      List<Object> params = new ArrayList<Object>(Arrays.<DateTime>asList(getFromTime(), getToTime()));
      StringBuilder where = new StringBuilder(WHERE);
      addCriterion(where, types, params, mHosts, "l", EventLogBean.Columns.HOST.toString());
      addCriterion(where, types, params, mLevels, "l", EventLogBean.Columns.EVENT_LEVEL.toString());
      addCriterion(where, types, params, mLogCategories, "l", EventLogBean.Columns.CATEGORY.toString());
      // Restricts rows to ids at or above mStartKey, inclusive.
      addPagingCriterion(where, ">=", types, params, mStartKey, "l", EventLogBean.Columns.EVENT_LOG_ID.toString());
      Database db = Constant.getDatabase();
      if (!StringUtil.isEmpty(mFilterText))
      {
         where.append("\nand (" + db.getInsensitiveLike("l.SUMMARY", "?") + " or "
                  + db.getInsensitiveLike("l.MESSAGE", "?") + ")");
         types.add(Connection.DBType.STRING);
         types.add(Connection.DBType.STRING);
         // Example: filter text disk binds %disk% twice, once for SUMMARY and once for MESSAGE; a
         // % or _ typed by the user also acts as a wildcard.
         String filter = "%" + mFilterText + "%";
         params.add(filter);
         params.add(filter);
      }
      // getMaxRecords caps the row count applied to the chosen ordering.
      String sql = Constant.getDatabase().getCappedSQL(BASE_SQL, FROM, where.toString(), mApi ? API_ORDER : ORDER, getMaxRecords());
      return fetchRows(types, params, sql);
   }

   public String[] getHost()
   {
      return mHosts;
   }

   public void setHosts(String[] hosts)
   {
      mHosts = hosts;
   }

   public String getFilterText()
   {
      return mFilterText;
   }

   public void setFilterText(String filterText)
   {
      mFilterText = filterText;
   }

   public String[] getLogCategories()
   {
      return mLogCategories;
   }

   public void setLogCategories(String[] logCategories)
   {
      mLogCategories = logCategories;
   }

   public String[] getLevels()
   {
      return mLevels;
   }

   public void setLevels(String[] levels)
   {
      mLevels = levels;
   }

   public Long getStartKey()
   {
      return mStartKey;
   }

   public void setStartKey(Long startKey)
   {
      mStartKey = startKey;
   }

   @Override
   public String toString()
   {
      return "LogSearch [mHosts=" + Arrays.toString(mHosts) + ",mStartKey=" + mStartKey + ", mFilterText=" + mFilterText + ", mFromTime=" + getFromTime() + ", mToTime="
               + getToTime() + ", mLogCategories=" + Arrays.toString(mLogCategories) + ", mLevels=" + Arrays.toString(mLevels) + ", mMaxRecords = " + getMaxRecords() + "]";
   }
}

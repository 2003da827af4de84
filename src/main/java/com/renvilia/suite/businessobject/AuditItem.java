/*
 * Holds one audit trail record for a single column of a single row, with its action, value, entity
 * name and date. Items are either built in memory from an AuditedField and a business object,
 * taking the object's id and the current time, or read from the audit table by
 * getAllAuditItemsByKey for one table, column and row id. compareTo orders items by table, column,
 * row id and date, then by action in reverse. equals compares the marked fields through LangUtil,
 * and hashCode uses the table name alone.
 */
package com.renvilia.suite.businessobject;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Connection.Row;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.LangUtil.EqualityMember;

import java.util.ArrayList;
import java.util.List;

      /**
       * An entry of the audit trail, used to create audit trail displays. Each {@link AuditItem}
       * stores an action and value recorded for one column of one row.
       */
      public class AuditItem implements Comparable<AuditItem> {
        
        @EqualityMember
        private String mTableName;
        
        @EqualityMember
        private String mColumnName;
        
        @EqualityMember
        private Long mRowId;
        
        @EqualityMember
        private String mAction;
        
        @EqualityMember
        private String mValue;
        
        @EqualityMember
        private String mEntityName;
        
        @EqualityMember
        private DateTime mAuditDate;
        
        protected AuditItem(final AuditedField field, final AbstractBusinessObject<?> abo,
          final String action, final String value, final String entity) {
          mTableName = field.getTableName();
          mColumnName = field.getColumnName();
          // The row id is read when the item is built, so an object without an id yields an item
          // with a null row id.
          mRowId = abo.getId();
          mAction = action;
          mValue = value;
          mEntityName = entity;
          mAuditDate = new DateTime();
        }
        
        private AuditItem(final Row row) {
          mTableName = row.getString("TABLE_NAME");
          mColumnName = row.getString("COLUMN_NAME");
          mRowId = row.getLong("ROW_ID");
          mAction = row.getString("ACTION");
          mValue = row.getString("VALUE");
          mEntityName = row.getString("ENTITY_NAME");
          mAuditDate = row.getDateTime("AUDIT_DATE");
        }
        
        public String getAction() {
          return mAction;
        }
        
        public String getEntityName() {
          return mEntityName;
        }
        
        public DateTime getAuditDate() {
          return mAuditDate;
        }
        
        public String getColumnName() {
          return mColumnName;
        }
        
        public Long getRowId() {
          return mRowId;
        }
        
        public String getTableName() {
          return mTableName;
        }
        
        public String getValue() {
          return mValue;
        }
        
        /**
         * Types follow the select list position by position, including ENTITY_NAME after
         * AUDIT_DATE.
         */
        private static final DBType[] GET_ALL_AUDIT_ITEMS_BY_KEY_RS_DT = new DBType[] {
            DBType.STRING,
            DBType.STRING,
            DBType.LONG,
            DBType.STRING,
            DBType.STRING,
            DBType.DATETIME,
            DBType.STRING
        };
        /**
         * Items for one key come back oldest first; a list joining several keys is ordered only
         * within each key.
         */
        private static final String GET_ALL_AUDIT_ITEMS_BY_KEY_SQL = "select TABLE_NAME, COLUMN_NAME, ROW_ID, ACTION, VALUE, AUDIT_DATE, ENTITY_NAME "
            + "\nfrom $px$AUDIT_TRAIL "
            + "\nwhere table_name = ? and column_name = ? and row_id = ? order by audit_date";
        private static final DBType[] GET_ALL_AUDIT_ITEMS_BY_KEY_DT = new DBType[] {
            DBType.STRING,
            DBType.STRING,
            DBType.LONG
        };
        
        private static final ReadStmtDefinition GET_ALL_AUDIT_ITEMS_BY_KEY_DEF = new ReadStmtDefinition(
                                                                                                          GET_ALL_AUDIT_ITEMS_BY_KEY_SQL,
                                                                                                          GET_ALL_AUDIT_ITEMS_BY_KEY_DT,
                                                                                                          GET_ALL_AUDIT_ITEMS_BY_KEY_RS_DT);
        
        /**
         * Returns an empty list when the key has no audit entries.
         */
        static final List<AuditItem> getAllAuditItemsByKey(Connection conn, String tableName,
          String columnName, Long rowId) throws DBException {
          List<Row> rows = conn.executeQueryDisconnected(GET_ALL_AUDIT_ITEMS_BY_KEY_DEF,
              tableName,
              columnName,
              rowId);
          List<AuditItem> retVal = new ArrayList<AuditItem>();
          for (Row row : rows) {
            retVal.add(new AuditItem(row));
          }
          return retVal;
        }
        
        /**
         * Any null among the compared fields throws NullPointerException. The action step is
         * reversed: with all else equal, action B sorts before action A.
         */
        @Override
        public int compareTo(final AuditItem o) {
          int compareTo = mTableName.compareTo(o.mTableName);
          if (compareTo == 0) {
            compareTo = mColumnName.compareTo(o.mColumnName);
            if (compareTo == 0) {
              compareTo = mRowId.compareTo(o.mRowId);
              if (compareTo == 0) {
                compareTo = mAuditDate.compareTo(o.mAuditDate);
                if (compareTo == 0) {
                  compareTo = o.mAction.compareTo(mAction);
                }
              }
            }
          }
          return compareTo;
        }
        
        /**
         * Equal items share a table name, so this hash stays consistent with equals.
         */
        @Override
        public int hashCode() {
          return mTableName.hashCode();
        }
        
        @Override
        public boolean equals(final Object o) {
          // The exact class test means an instance of any subclass is never equal to an AuditItem.
          return o != null && o.getClass().equals(AuditItem.class) && LangUtil.equals(this, (AuditItem) o);
        }
      }

/*
 * Records field-level audit rows for a business object. The constructor takes a snapshot of the
 * object's stored state by reloading it through the connection. `fire` later compares the audited
 * fields of that snapshot with the object's current audited fields. It sorts both lists so that
 * entries pair up one to one, and turns each changed pair into audit items: one item for a plain
 * value, or one per added or removed element for a set. `persistAuditItems` then inserts every
 * collected item as its own AUDIT_TRAIL row.
 */
package com.renvilia.suite.businessobject;

import com.renvilia.jdk.collection.SetEvaluator;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.suite.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Used as a connection event, so `fire` runs with whatever connection the caller passes when the
 * event is triggered.
 */
public class AuditTrailUpdateEvent implements Connection.ConnectionEvent {
    private AbstractBusinessObject<?> mBo;
    private AbstractBusinessObject<?> mBoBeforeChanges;

    @SuppressWarnings({ "unchecked" })
    AuditTrailUpdateEvent(AbstractBusinessObject<?> abo, Connection conn) throws Database.DBException,
            AbstractBusinessObject.BusinessObjectException {
        mBo = abo;
        // The "before" snapshot is read from the database when the event is constructed, not when
        // it fires, so it reflects the row as stored at that moment.
        mBoBeforeChanges = mBo.refreshFromDB(conn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fire(Connection conn) throws Exception {
        List<AuditItem> auditItems = new ArrayList<AuditItem>();
        List<AuditedField> oldValues = mBoBeforeChanges.getAuditedFields();
        List<AuditedField> newValues = mBo.getAuditedFields();

        // Sorting both lists lets the two iterators walk them in step. The pairing assumes both
        // lists hold the same fields. If the new list were shorter, `iterNew.next()` would throw
        // NoSuchElementException.
        Collections.sort(oldValues);
        Collections.sort(newValues);

        Iterator<AuditedField> iterOld = oldValues.iterator();
        Iterator<AuditedField> iterNew = newValues.iterator();

        while (iterOld.hasNext()) {
            AuditedField oldVal = iterOld.next();
            AuditedField newVal = iterNew.next();
            if (!LangUtil.objsEquals(oldVal.getValue(), newVal.getValue())) {
                // The old field's declared class decides whether the value is diffed element by
                // element as a set or logged as a single value.
                if (Set.class.isAssignableFrom(oldVal.getClassOfField())) {
                    auditSet(conn, auditItems, oldVal, newVal);
                } else {
                    // Old null and new 5 gives action "I" with value "5". Old 5 and new null gives
                    // "D" with the old value "5". Otherwise the action is "U" and only the new
                    // value is recorded.
                    if (oldVal.getValue() == null) {
                        auditItems.add(new AuditItem(oldVal, mBo, "I", newVal.getValue().toString(),
                                conn.getRegisteredUser()));
                    } else if (newVal.getValue() == null) {
                        auditItems.add(new AuditItem(oldVal, mBo, "D", oldVal.getValue().toString(),
                                conn.getRegisteredUser()));
                    } else {
                        auditItems.add(new AuditItem(oldVal, mBo, "U", newVal.getValue().toString(),
                                conn.getRegisteredUser()));
                    }
                }
            }
            iterNew.hasNext();
        }
        persistAuditItems(conn, auditItems);
    }

    /**
     * Only elements that differ produce items: each element from `getAdded` becomes an "I" item
     * and each from `getDeleted` a "D" item, using the element's `toString`. Elements present in
     * both sets are not logged.
     */
    private void auditSet(Connection conn, List<AuditItem> auditItems, AuditedField oldVal, AuditedField newVal) {
        @SuppressWarnings("unchecked")
        Set<?> originalValueList = (Set<?>) oldVal.getValue();
        @SuppressWarnings("unchecked")
        Set<?> currentValueList = (Set<?>) newVal.getValue();
        SetEvaluator<?> setEval = new SetEvaluator<Object>(originalValueList, currentValueList);

        for (Object o : setEval.getAdded()) {
            auditItems.add(new AuditItem(oldVal, mBo, "I", o.toString(), conn.getRegisteredUser()));
        }

        for (Object o : setEval.getDeleted()) {
            auditItems.add(new AuditItem(oldVal, mBo, "D", o.toString(), conn.getRegisteredUser()));
        }
    }

    /**
     * Used to persist list of audit item records
     * 
     * @param conn the connection to use
     * @param auditItems the AuditItem(s) to persist
     * @throws Database.DBException
     */
    static void persistAuditItems(Connection conn, List<AuditItem> auditItems) throws Database.DBException {
        for (AuditItem ai : auditItems) {
            // Each audit row takes its own sequence value, so n items cost n sequence calls.
            Long id = Constant.getDatabase().getNextSequence("AUDIT_TRAIL");
            // A null revision is passed because these are fresh inserts. The argument order must
            // match the column list and PERSIST_AUDIT_TRAIL_DT.
            conn.executeOptimisticDML(INSERT_AUDIT_TRAIL_DEF, null, id, ai.getTableName(), ai.getColumnName(), ai
                    .getRowId(), ai.getAction(), ai.getValue(), ai.getAuditDate(), ai.getEntityName());
        }
    }

    /**
     * One type per placeholder in INSERT_AUDIT_TRAIL_DML, in the same order: id, five strings, the
     * audit datetime, then entity name.
     */
    private static final Connection.DBType[] PERSIST_AUDIT_TRAIL_DT = { Connection.DBType.LONG,
            Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING,
            Connection.DBType.STRING, Connection.DBType.DATETIME, Connection.DBType.STRING };

    private static final String INSERT_AUDIT_TRAIL_DML = "insert into $px$AUDIT_TRAIL (AUDIT_TRAIL_id, "
            + "table_name, column_name, row_id, action, value, audit_date, entity_name) values "
            + "(?, ?, ?, ?, ?, ?, ?, ?)";
    private static final StatementDefinition.OptimisticStmtDefinition INSERT_AUDIT_TRAIL_DEF = new StatementDefinition.OptimisticStmtDefinition(
            "AUDIT_TRAIL", INSERT_AUDIT_TRAIL_DML, PERSIST_AUDIT_TRAIL_DT);

}

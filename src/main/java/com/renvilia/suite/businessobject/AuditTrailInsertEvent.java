/*
 * Records the audited field values of a business object when fired, reading them through
 * getAuditedFields at that moment rather than when the event is built. Each set element or
 * non-null value becomes one AuditItem with the connection's registered user, and the list is
 * stored through AuditTrailUpdateEvent.persistAuditItems.
 */
package com.renvilia.suite.businessobject;

import com.renvilia.jdk.db.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

  public class AuditTrailInsertEvent implements Connection.ConnectionEvent {
    
    private AbstractBusinessObject<?> mBo;
    
    AuditTrailInsertEvent(final AbstractBusinessObject<?> abo) {
      mBo = abo;
    }
    
    @Override
    public void fire(final Connection conn) throws Exception {
      List<AuditItem> auditItems = new ArrayList<>();
      List<AuditedField> newValues = mBo.getAuditedFields();
      Collections.sort(newValues);
      for (final AuditedField val : newValues) {
        // A set field yields one item per element in the set's iteration order; a null set or null
        // value yields none.
        if (Set.class.isAssignableFrom(val.getClassOfField())) {
          Set currentValueList = (Set) val.getValue();
          if (currentValueList != null) {
            Iterator<?> iter = currentValueList.iterator();
            while (iter.hasNext()) {
              auditItems.add(new AuditItem(val,
                  mBo,
                  "C",
                  iter.next().toString(),
                  conn.getRegisteredUser()));
            }
          }
        }
        else if (val.getValue() != null) {
          auditItems.add(new AuditItem(val,
              mBo,
              "C",
              val.getValue().toString(),
              conn.getRegisteredUser()));
        }
      }
      AuditTrailUpdateEvent.persistAuditItems(conn, auditItems);
    }
  }

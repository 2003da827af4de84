package com.renvilia.suite.businessobject;

import com.renvilia.jdk.bean.AbstractBean.IncorrectRevisionException;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.ConnectionEvent;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.LangUtil.EqualityMember;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.suite.businessobject.AuditedField.AuditTrailDisplayFactory;
import com.renvilia.suite.businessobject.AuditedField.AuditTrailDisplayFilter;
import com.renvilia.suite.businessobject.AuditedField.SortableAuditTrailDisplayFactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

      /**
       * Base class for business objects that are persisted to a database with revision (optimistic
       * lock) consistency. Every entity has a 'revision' that represents a snapshot of the database
       * state for that one entity, and every entity can be persisted to the database or deleted
       * from the database. Each persistence action (insert, update or delete) is executed against
       * the revision of the entity. Upon success the revision of the entity is updated and, once
       * the transaction commits, the entity is commited. Working on a stale revision results in a
       * {@link IncorrectRevisionException}.
       *
       * @param <T>
       *          the form of the business object
       */
      public abstract class AbstractBusinessObject<T extends AbstractBusinessObject<T>> {
        
        /**
         * Annotation that marks a field as being auditable. Must be used in conjunction with the
         * {@link AuditTrailInsertEvent} and the {@link AuditTrailUpdateEvent}
         * pre-commit event.
         */
        @Target({ElementType.FIELD})
        @Documented
        @Retention(RetentionPolicy.RUNTIME)
        public @interface Auditable {
          
          /** Table name **/
          String tableName();
          
          /** Column name **/
          String columnName();
        }
        
        /**
         * The business object's unique identification.
         */
        @EqualityMember
        protected Long mId;
        /**
         * The current revision of the business object. This property changes when changes are
         * {@link #persist(Connection) persisted} and verifies that object has not been
         * modified since it was loaded. It is important that the logic of the state of the entity
         * never depends on this field, otherwise object state will be changed incorrectly after a
         * rollback.
         */
        @EqualityMember
        protected Revision mRevision;
        /**
         * The original revision of the business object. When persisted, this is the revision before
         * the update. If null, no update is pending for the entity. Once the
         * transaction is committed, this value is set to null.
         */
        protected Revision mOriginalRevision;
        /**
         * Flag indicating whether of not this object has been persisted to the database. This
         * property manages the state of persistence and has no mapping to the database model.
         */
        @EqualityMember
        protected boolean mInserted;
        /**
         * Flag indicating whether of not this object has been visibly deleted from the database.
         * This property manages the state of persistence and has no mapping to the database model.
         */
        @EqualityMember
        protected boolean mDeleted;
        /**
         * Flag indicating whether of not this object has been updated in the database. This
         * property manages the state of persistence and has no mapping to the database model.
         */
        @EqualityMember
        protected boolean mUpdated;
        
        /**
         * Undoes delete() when the transaction rolls back, so the object can be persisted or
         * deleted again.
         */
        public final void rollbackDelete() {
          mDeleted = false;
        }
        
        /**
         * Returns the object to the never-inserted state, so the next persist() goes through
         * persistInsert again. mId is kept; an Attachment therefore reuses the id it already took
         * from the sequence.
         */
        public final void rollbackInsert() {
          mInserted = false;
          mUpdated = false;
          mOriginalRevision = null;
          mRevision = null;
        }
        
        /**
         * Restores the revision from before the first persist in the rolled-back transaction. When
         * no update is pending any more, as for the second of two updates, the revision stays.
         */
        public final void rollbackUpdate() {
          if (mOriginalRevision != null) {
            mRevision = mOriginalRevision;
          }
          mOriginalRevision = null;
        }
        
        /**
         * Runs after the transaction commits. Clearing the original revision lets the first
         * persist in the next transaction record its own starting revision.
         */
        public final void commit() {
          mOriginalRevision = null;
        }
        
        public final Long getId() {
          return mId;
        }
        
        public final Revision getRevision() {
          return mRevision;
        }
        
        public final Revision getOriginalRevision() {
          return mOriginalRevision;
        }
        
        @Override
        public boolean equals(final Object o) {
          // Only objects of exactly the same runtime class can be equal, so a subclass instance
          // never equals a parent-class instance. The member-by-member comparison is left to
          // LangUtil.equals.
          return (o == this) || (o != null && o.getClass().equals(this.getClass()) && LangUtil.equals(this, o));
        }
        
        /**
         * Only the first call after a commit or rollback takes effect. For example, an object at
         * revision 5 persisted twice in one transaction moves to 6 and then 7, but the original
         * stays 5, and rollbackUpdate restores 5.
         */
        protected void setOriginalRevision(final Revision rev) {
          if (mOriginalRevision == null) {
            mOriginalRevision = rev;
          }
        }
        
        protected void verifyRevision(final Revision rev) throws IncorrectRevisionException {
          if (!getRevision().equals(rev)) {
            throw new IncorrectRevisionException(this, rev, getRevision());
          }
        }
        
        // =============================================================
        // ABSTRACT METHODS
        // =============================================================
        /**
         * Persist the object assuming the object has already been inserted and is being updating in
         * the database.
         * 
         * @param conn
         *          the database connection
         * @return the new revision of the bean after persistence
         * @throws BusinessObjectException
         *           thrown if the implementation throws a logical exception
         * @throws DBException
         *           thrown by the database is the persistence doesn't work
         */
        protected abstract Revision persistUpdate(Connection conn) throws DBException,
            BusinessObjectException;
        
        /**
         * Persist the object assuming the object hasn't been inserted and is being created in the
         * database.
         * 
         * @param conn
         *          the database connection
         * @return the new revision of the bean after persistence
         * @throws BusinessObjectException
         *           thrown if the implementation throws a logical exception
         * @throws DBException
         *           thrown by the database is the persistence doesn't work
         */
        protected abstract Revision persistInsert(Connection conn) throws DBException,
            BusinessObjectException;
        
        /**
         * Persist the bean assuming the object will no longer be used in the application.
         * 
         * @param conn
         *          the database connection
         * @throws BusinessObjectException
         *           thrown if the implementation throws a logical exception
         * @throws DBException
         *           thrown by the database is the persistence doesn't work
         */
        protected abstract void persistDelete(Connection conn) throws DBException,
            BusinessObjectException;
        
        public abstract T refreshFromDB(Connection conn) throws DBException, BusinessObjectException;
        
        /**
         * Chooses an update when the object is already inserted and an insert otherwise. Each path
         * registers a rollback event that undoes its in-memory change. Both paths register a
         * post-commit CommitEvent that clears the original revision.
         */
        public final void persist(final Connection conn) throws DBException,
            ObjectDeletedException, BusinessObjectException {
          // The check comes before any database work or event registration, so persisting a
          // deleted object leaves the connection untouched.
          if (mDeleted) {
            throw new ObjectDeletedException(this.getClass().getName() + " with an id of " + mId
                + " has been deleted and cannot be persisted.");
          }
          if (mInserted) {
            // Create the AuditTrailUpdateEvent
            if (!getAuditedFields().isEmpty()) {
              // Registered before the update runs, so the audit event stays queued even if
              // persistUpdate throws.
              conn.addPreCommitEvent(new AuditTrailUpdateEvent(this, conn));
            }
            // Persist the changes and update the revision based on the results
            final Revision transientRevision = mRevision;
            // If persistUpdate throws, mRevision is never reassigned and no rollback event is
            // added, so the object keeps its pre-call state.
            mRevision = persistUpdate(conn);
            // Runs only after persistUpdate succeeds, so a failed update never records an original
            // revision.
            setOriginalRevision(transientRevision);
            conn.addRollbackEvent(new UpdateRollbackEvent(this));
            mUpdated = true;
          }
          else {
            // Create the AuditTrailInsertEvent
            if (!getAuditedFields().isEmpty()) {
              // The insert audit reads the field values when it fires before commit, not now.
              // Changes made later in the same transaction are therefore what gets recorded.
              conn.addPreCommitEvent(new AuditTrailInsertEvent(this));
            }
            // Persist the changes and update the revision based on the results
            mRevision = persistInsert(conn);
            // Set only after persistInsert returns, so a failed insert leaves the object
            // insertable. The implementation may already have assigned mId.
            mInserted = true;
            conn.addRollbackEvent(new InsertionRollbackEvent(this));
          }
          conn.addPostCommitEvent(new CommitEvent(this));
        }
        
        /**
         * Unlike persist(), no audit event is registered for a deletion.
         */
        public final void delete(final Connection conn) throws DBException, BusinessObjectException {
          if (mDeleted) {
            throw new ObjectDeletedException(this.getClass().getName() + " with an id of " + mId
                + " has been deleted and cannot be deleted again.");
          }
          persistDelete(conn);
          // Set only after persistDelete succeeds. A failed delete leaves the object usable, and
          // no rollback event is added for it.
          mDeleted = true;
          conn.addRollbackEvent(new DeletionRollbackEvent(this));
        }
        
        /*
         * Method that should return a new instance of this business object, not a clone of it. We
         * use this method for the {@link clone} method.
         *
         * @return new instance of this business object
         * @throws DBException
         *           if a database error occurred
         */
        public abstract T cloneBusinessObject() throws DBException, BusinessObjectException;
        
        /**
         * Clone this business object. The new instance comes from {@link #cloneBusinessObject()}
         * and receives the persistence state of this business object.
         *
         * @return clone of this business object; null if an error occurs
         */
        @Override
        public T clone() {
          // The persistence state is copied over whatever cloneBusinessObject set, so the clone
          // shares the id, revision and flags. The cached reflection field list is not copied and
          // is rebuilt on first use.
          try {
            T object = cloneBusinessObject();
            // Set some of the variables that may not have been on in implemented version of
            // cloneBusinessObject
            object.mRevision = mRevision;
            object.mDeleted = mDeleted;
            object.mInserted = mInserted;
            object.mId = mId;
            object.mOriginalRevision = mOriginalRevision;
            object.mUpdated = mUpdated;
            return object;
          }
          catch (final DBException e) {}
          catch (final BusinessObjectException e) {}
          return null;
        }
        
        /**
         * The private constructor allows subclasses only within this class. The hash code follows
         * the business object's hashCode, so events for the same object hash alike.
         */
        public static abstract class BusinessObjectConnectionEvent implements ConnectionEvent {
          
          protected AbstractBusinessObject mBusinessObject;
          
          private BusinessObjectConnectionEvent(final AbstractBusinessObject businessObject) {
            mBusinessObject = businessObject;
          }
          
          @Override
          public int hashCode() {
            return mBusinessObject == null ? 0 : mBusinessObject.hashCode();
          }
        }
        
        /**
         * Registered by delete(); on rollback it clears the deleted flag.
         */
        public static class DeletionRollbackEvent extends BusinessObjectConnectionEvent {
          
          public DeletionRollbackEvent(final AbstractBusinessObject businessObject) {
            super(businessObject);
          }
          
          @Override
          public void fire(final Connection conn) throws DBException {
            mBusinessObject.rollbackDelete();
          }
        }
        
        /**
         * Registered by an insert in persist(); on rollback it resets the object to not inserted.
         */
        public static class InsertionRollbackEvent extends BusinessObjectConnectionEvent {
          
          public InsertionRollbackEvent(final AbstractBusinessObject businessObject) {
            super(businessObject);
          }
          
          @Override
          public void fire(final Connection conn) throws DBException {
            mBusinessObject.rollbackInsert();
          }
        }
        
        /**
         * Registered by an update in persist(); on rollback it restores the pre-transaction
         * revision.
         */
        public static class UpdateRollbackEvent extends BusinessObjectConnectionEvent {
          
          public UpdateRollbackEvent(final AbstractBusinessObject businessObject) {
            super(businessObject);
          }
          
          @Override
          public void fire(final Connection conn) throws DBException {
            mBusinessObject.rollbackUpdate();
          }
        }
        
        /**
         * Registered after every persist(); on commit it clears the original revision.
         */
        public static class CommitEvent extends BusinessObjectConnectionEvent {
          
          public CommitEvent(final AbstractBusinessObject businessObject) {
            super(businessObject);
          }
          
          @Override
          public void fire(final Connection conn) throws DBException {
            mBusinessObject.commit();
          }
        }
        
        /**
         * Exception for errors in the business logic and persistence of business objects.
         */
        public static class BusinessObjectException extends Exception {
          private static final long serialVersionUID = 3258411712074953264L;
          
          public BusinessObjectException(final String message) {
            super(message);
          }
          
          public BusinessObjectException(final String message, final Exception e) {
            super(message, e);
          }
          
          public BusinessObjectException(final Exception e) {
            super(e);
          }
        }
        
        /**
         * Exception that represents a problem with a business object that has been previously
         * deleted and cannot be persisted or deleted again.
         */
        public static final class ObjectDeletedException extends BusinessObjectException {
          private static final long serialVersionUID = 3257853194477581873L;
          
          public ObjectDeletedException(final String msg) {
            super(msg);
          }
          
          public ObjectDeletedException(final String msg, final Exception e) {
            super(msg, e);
          }
        }
        
        /**
         * Exception that represents a business object that could not be found.
         */
        public static final class ObjectNotFoundException extends BusinessObjectException {
          private static final long serialVersionUID = 8537565538677911199L;
          
          public ObjectNotFoundException(final String msg) {
            super(msg);
          }
          
          public ObjectNotFoundException(final String msg, final Exception e) {
            super(msg, e);
          }
        }
        
        public List<AuditItem> getAllAuditItems(final Connection conn) throws DBException {
          List<AuditItem> retVal = new ArrayList<AuditItem>();
          for (Field field : getFields()) {
            Auditable audit = field.getAnnotation(Auditable.class);
            if (audit != null) {
              retVal.addAll(AuditItem.getAllAuditItemsByKey(conn,
                  audit.tableName(),
                  audit.columnName(),
                  getId()));
            }
          }
          return retVal;
        }
        
        /**
         * The fields of the {@link AbstractBusinessObject} pulled with reflection. We lazily load
         * this upon the first call to {@link #getFields()}
         */
        private List<Field> mFields;
        
        /**
         * Returns the list of {@link Field} for this {@link AbstractBusinessObject}
         */
        private List<Field> getFields() {
          // Cached per instance, not per class, so each instance walks its class hierarchy once on
          // first use.
          if (mFields == null) {
            mFields = Reflection.getDeclaredFieldsFromHierarchy(getClass());
          }
          return mFields;
        }
        
        /**
         * @return the {@link List} of {@link AuditedField} for this
         *         {@link AbstractBusinessObject}
         */
        public final List<AuditedField> getAuditedFields() {
          // Builds a new list on every call, holding the field values as they are at call time.
          // Callers may sort or change it freely.
          List<AuditedField> retVal = new ArrayList<AuditedField>();
          for (Field field : getFields()) {
            Auditable audit = field.getAnnotation(Auditable.class);
            if (audit != null) {
              retVal.add(new AuditedField(audit.tableName(),
                  audit.columnName(),
                  field,
                  Reflection.getFieldValue(this, field)));
            }
          }
          return retVal;
        }
        
        /**
         * Process the audit trail using an {@link AuditTrailDisplayFactory}
         */
        public String processAuditTrail(final Connection conn, final AuditTrailDisplayFactory factory)
            throws DBException {
          // Item numbers start at 1 and count only the items that pass the filter, so the
          // numbering has no gaps. When the factory is not sortable, items keep getAllAuditItems
          // order. One factory object can act as renderer, sorter and filter at once.
          StringBuilder buffer = new StringBuilder();
          int itemNumber = 1;
          List<AuditItem> auditItems = getAllAuditItems(conn);
          if (factory instanceof SortableAuditTrailDisplayFactory) {
            Collections.sort(auditItems, ((SortableAuditTrailDisplayFactory) factory).getComparator());
          }
          AuditTrailDisplayFilter filter = null;
          if (factory instanceof AuditTrailDisplayFilter) {
            filter = (AuditTrailDisplayFilter) factory;
          }
          for (AuditItem auditItem : auditItems) {
            if (filter != null && !filter.includeAuditItem(auditItem)) {
              continue;
            }
            factory.renderField(buffer, auditItem, itemNumber++);
            factory.endOfLine(buffer);
          }
          return buffer.toString();
        }
        
        @Override
        public int hashCode() {
          // Uses only the id, which is an equality member, so equal objects always hash alike. An
          // object not yet inserted may have no id.
          return getId() == null ? 0 : getId().hashCode();
        }
      }

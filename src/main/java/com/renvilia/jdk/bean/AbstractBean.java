package com.renvilia.jdk.bean;

import com.renvilia.jdk.collection.BeanIdentityList;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.ConnectionEvent;
import com.renvilia.jdk.db.Connection.DBType;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.db.StatementDefinition.ReadStmtDefinition;
import com.renvilia.jdk.db.StatementDefinition.Revision;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.ThrowableUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class AbstractBean<T extends AbstractBean<T>>
{
	public static final Comparator<AbstractBean<?>> PK_COMPARATOR = new Comparator<AbstractBean<?>>()
	{
		public int compare(AbstractBean<?> o1, AbstractBean<?> o2)
		{
			// Both beans must have a primary key, or compareTo throws a NullPointerException.
			return o1.getPrimaryKeyId().compareTo(o2.getPrimaryKeyId());
		}
	};

	protected abstract Revision persistInsert() throws Database.DBException;

	protected abstract Revision persistUpdate() throws Database.DBException;

	protected abstract void persistDelete(boolean cascadeDelete) throws Database.DBException;

	public abstract void validate() throws Database.CollectionException;

	/**
	 * childAware: whether the children of this bean are traversed and included in the map as well.
	 */
	public abstract Map<String, Object> toMap(boolean childAware) throws DBException;

	@ColumnMethod
	public final void setPrimaryKeyId(Long primaryKeyId)
	{
		// The primary key is change-tracked but never audited.
		handleNullAndMemberChange("PRIMARY_KEY_ID", mPrimaryKeyId, primaryKeyId, false);
		mPrimaryKeyId = primaryKeyId;
	}

	public Long getPrimaryKeyId()
	{
		return mPrimaryKeyId;
	}

	// Store null fields
	protected Set<String> mExplicitNullFields = new HashSet<String>();

	// key: the field name
	// value: the old value
	protected Map<String, Object> mOldVals = new HashMap<String, Object>();

	private Revision mRevision;
	private Long mPrimaryKeyId;
	private Revision mOriginalRevision;
	protected boolean mIsDeleted;
	/**
	 * Set on construction so that a bean counts as changed in addition to any tracked old values.
	 */
	protected boolean mIsBeanChanged;
	/**
	 * key: the field name
	 * value: the audit item written when the connection commits
	 */
	protected Map<String, AuditItem> mAuditItems = new HashMap<String, AuditItem>();
	/**
	 * The audit event queued last; only this one writes the audit items.
	 */
	private AuditTrailBeanEvent<?> mAuditEvent;

	private String mTableName;

	protected AbstractBean()
	{
		// A new bean counts as changed, so its first persist always queues a commit event.
		mIsBeanChanged = true;
	}

	protected static ReadStmtDefinition transformReadDef(ReadStmtDefinition readDef, Database db, String table, AbstractSort... sort)
	{
		// With no sort given, the original definition is returned unchanged.
		if (sort == null || sort.length == 0)
		{
			return readDef;

		}

		StringBuilder sb = new StringBuilder(readDef.getFinalStmt(db)).append(" order by ");
		for (AbstractSort s : sort)
		{
			String col = table + "." + s.getColumn();
			sb.append(s.isCaseInsensitive() ? db.getInsensitiveFunction(col) : col).append(" ").append(s.getDirection().toString()).append(", ");
		}
		// Drops the trailing ", ". For two sorts the result ends like "order by T.A <dir>, T.B
		// <dir>".
		sb.setLength(sb.length() - 2);

		// The new definition keeps the original parameter types, because ordering adds no bind
		// parameters.
		DBType[] types = readDef.getDatatypes().toArray(new DBType[readDef.getDatatypes().size()]);
		return new ReadStmtDefinition(sb.toString(), types);
	}

	protected void handleNullAndMemberChange(String fieldName, Object before, Object after, boolean isAudited)
	{
		// a change is null <-> value or two unequal values; null -> null is no change
		boolean valueChanged = !(before == null && after == null)
				&& (before == null && after != null || before != null && after == null || !LangUtil.objsEquals(before, after));
		if (valueChanged && mOldVals.containsKey(fieldName))
		{
			before = mOldVals.remove(fieldName);
			valueChanged = !(before == null && after == null)
					&& (before == null && after != null || before != null && after == null || !LangUtil.objsEquals(before, after));
			// A field with a tracked old value is compared against that first value, not the
			// previous one. Example: 5 set to 7 stores 5; set back to 5, the old value and the
			// audit item are dropped; set to 9 instead, 5 stays stored and the audit item becomes
			// U with 9.
			if (!valueChanged)
			{
				mAuditItems.remove(fieldName);
			}
		}
		if (valueChanged)
		{
			mOldVals.put(fieldName, before);
			if (isAudited)
			{
				String auditAction = null;
				Object auditValue = null;
				if (before != null && after != null)
				{
					auditAction = "U";
					auditValue = after;
				}
				else if (before == null)
				{
					auditAction = "I";
					auditValue = after;
				}
				else
				{
					auditAction = "D";
					auditValue = before;
				}
				AuditItem newItem = new AuditItem();
				newItem.setTableName(extractTableName());
				newItem.setColumnName(fieldName);
				newItem.setAction(auditAction);
				newItem.setValue(auditValue);
				mAuditItems.put(fieldName, newItem);
			}
		}

		// This runs even when nothing changed, so a field set to null stays marked as explicitly
		// null.
		if (after == null)
		{
			mExplicitNullFields.add(fieldName);
		}
		else if (mExplicitNullFields.contains(fieldName))
		{
			mExplicitNullFields.remove(fieldName);
		}
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public String toString(boolean childAware)
	{
		try
		{
			return toMap(childAware).toString();
		}
		catch (DBException e)
		{
			// A failing toMap turns into the stack trace text instead of an exception.
			return ThrowableUtil.getStackTrace(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		// Only the exact same class can be equal; a subclass instance never equals its parent.
		if (o == null || !o.getClass().equals(this.getClass()))
		{
			return false;
		}
		return memberEquals((T) o);
	}

	protected abstract boolean memberEquals(T o);

	@Override
	public final int hashCode()
	{
		Long pk = getPrimaryKeyId();
		// Every bean without a primary key hashes to 0, and the hash changes once an insert
		// assigns a key.
		return pk == null ? 0 : pk.hashCode();
	}

	private final void handleDeleted(String parm) throws ObjectDeletedException
	{
		if (mIsDeleted)
		{
			throw new ObjectDeletedException(getClass().getSimpleName() + " with an id of " + getPrimaryKeyId() + " has been deleted and cannot be " + parm
					+ ".");
		}
	}

	public void setRevision(Revision rev)
	{
		mRevision = rev;
	}

	public Revision getRevision()
	{
		return mRevision;
	}

	private void setOriginalRevision(Revision rev)
	{
		if (mOriginalRevision == null)
		{
			mOriginalRevision = rev;
		}
	}

	private final void rollbackDelete()
	{
		mIsDeleted = false;
	}

	/**
	 * An insert rollback clears the key, so the next persist inserts again.
	 */
	private final void rollbackInsert()
	{
		mOriginalRevision = null;
		mRevision = null;
		mPrimaryKeyId = null;
	}

	/**
	 * Restores the revision held before the first update in the transaction; the second of two
	 * updates finds it restored already and leaves it.
	 */
	private final void rollbackUpdate()
	{
		if (mOriginalRevision != null)
		{
			mRevision = mOriginalRevision;
		}
		mOriginalRevision = null;
	}

	/**
	 * Clears the original revision, the audit items, the tracked old values and the changed flag once the commit has succeeded.
	 */
	private final void commit()
	{
		mOriginalRevision = null;
		mAuditItems.clear();
		mOldVals.clear();
		mIsBeanChanged = false;
	}

	protected void verifyRevision(Revision rev) throws IncorrectRevisionException
	{
		// getRevision() must be non-null here.
		if (!getRevision().equals(rev))
		{
			throw new IncorrectRevisionException(this, rev);
		}
	}

	public static final class IncorrectRevisionException extends DBException
	{
		private static final long serialVersionUID = -8320045980243039905L;

		public IncorrectRevisionException(AbstractBean<?> o, Revision expected)
		{
			super("Attempt made to operate against a stale business object.  Expected revision " + expected + " for " + o.getClass().getSimpleName()
					+ " but was " + o.getRevision());
		}

		public IncorrectRevisionException(Object o, Revision expected, Revision actual)
		{
			super("Attempt made to operate against a stale business object.  Expected revision " + expected + " for " + o.getClass().getSimpleName()
					+ " but was " + actual);
		}
	}

	/**
	 * True if the bean is flagged as changed or has tracked old values.
	 */
	public boolean isBeanChanged()
	{
		return mIsBeanChanged || !mOldVals.isEmpty();
	}

	public final void persist() throws DBException
	{
		Connection conn = ThreadContext.get();
		handleDeleted("persisted");
		// The audit event is queued before the insert, but it reads mAuditItems only at
		// pre-commit, when the row ids are already set.
		if (!mAuditItems.isEmpty())
		{
			mAuditEvent = new AuditTrailBeanEvent<T>(this);
			conn.addPreCommitEvent(mAuditEvent);
		}

		// Without a primary key this is an insert; the key only exists after persistInsert, so the
		// audit row ids are filled in afterwards.
		if (getPrimaryKeyId() == null)
		{
			mRevision = persistInsert();
			for (AuditItem ai : mAuditItems.values())
			{
				ai.setRowId(getPrimaryKeyId());
			}
			conn.addRollbackEvent(new InsertionRollbackEvent(this));
		}
		else if (isBeanChanged())
		{
			for (AuditItem ai : mAuditItems.values())
			{
				ai.setRowId(getPrimaryKeyId());
			}
			// Only the revision from before the first update in a transaction is kept, because
			// setOriginalRevision ignores later calls. A rollback restores that one.
			Revision transientRevision = mRevision;
			mRevision = persistUpdate();
			setOriginalRevision(transientRevision);
			conn.addRollbackEvent(new UpdateRollbackEvent(this));
		}
		// A changed bean queues a commit event that clears the original revision and the audit
		// items.
		if (isBeanChanged())
		{
			conn.addPostCommitEvent(new CommitEvent(this));
		}
	}

	/**
	 * Deletes this bean without cascading; a rollback of the current connection undoes the deleted flag.
	 */
	public final void delete() throws DBException
	{
		delete(false);
	}

	public final void delete(boolean cascadeDelete) throws DBException
	{
		handleDeleted("deleted again");
		// The deleted flag is set only after persistDelete succeeds, and a rollback clears it
		// again.
		persistDelete(cascadeDelete);
		mIsDeleted = true;
		ThreadContext.get().addRollbackEvent(new DeletionRollbackEvent(this));
	}

	/**
	 * Cache this value so we can reduce reflection operations if calling this repeatedly
	 */
	public final String extractTableName()
	{
		// The class resolved by BeanUtil must carry TableName, or the cast result is null and
		// value() throws.
		if (mTableName == null)
		{
			mTableName = ((TableName) BeanUtil.getClassFromAbstractBean(getClass()).getAnnotation(TableName.class)).value();
		}
		return mTableName;
	}

	/**
	 * Makes the appropriate one-to-many calls for the child objects<BR>
	 * <I>Current rules:
	 * <UL>
	 * <LI>Old children that are not in the new children list are deleted
	 * <LI>New children and changed children found in both lists are returned to be persisted
	 * </UL>
	 * </I>
	 * 
	 * @param oldChildrenOrig if null, nothing is deleted and an empty list is returned
	 */
	protected <U extends AbstractBean<U>> List<U> deleteOldChildrenReturnChildrenToPersist(List<U> oldChildrenOrig, List<U> newChildren) throws DBException
	{
		List<U> retVal = new ArrayList<U>();
		if (oldChildrenOrig != null)
		{
			List<U> oldChildren = new BeanIdentityList<U>(oldChildrenOrig);
			newChildren = new BeanIdentityList<U>(newChildren);
			// children in both lists are potentially changed and may need to be persisted again
			List<U> potentiallyChangedChildren = new BeanIdentityList<U>(oldChildrenOrig);
			potentiallyChangedChildren.retainAll(newChildren);

			// old children that are not in the new list get deleted
			oldChildren.removeAll(newChildren);

			// only children not in the old list are new
			newChildren.removeAll(oldChildrenOrig);
			// do the actual deleting
			for (U oldChild : oldChildren)
			{
				// Each removed child is deleted without cascading and gets its own rollback event.
				oldChild.delete();
			}
			retVal.addAll(newChildren);
			// children present in both lists are returned too if they have changed
			for (U potentiallyChangedChild : potentiallyChangedChildren)
			{
				if (potentiallyChangedChild.isBeanChanged())
				{
					retVal.add(potentiallyChangedChild);
				}
			}
		}
		return retVal;
	}

	/**
	 * Stores each child value under key + "ChildBy" + childKey + "[index]" followed by the child key from its first dot on.
	 */
	protected void childMapHelper(String key, Map<String, Object> map, List<? extends AbstractBean<?>> list, String childKey) throws DBException
	{
		for (int i = 0; i < list.size(); i++)
		{
			AbstractBean<?> child = list.get(i);
			Map<String, Object> childMap = child.toMap(false);
			for (Entry<String, Object> entry : childMap.entrySet())
			{
				String key2 = entry.getKey();
				// Every child map key must contain a dot, or substring(-1) throws. Example: key
				// "a", childKey "Id", index 0 and entry "X.name" give "aChildById[0].name".
				int idx = key2.indexOf('.');
				map.put(key + "ChildBy" + childKey + "[" + Integer.toString(i) + "]" + key2.substring(idx), entry.getValue());
			}
		}
	}

	public abstract static class BeanConnectionEvent implements ConnectionEvent
	{
		protected AbstractBean<?> mBean;

		private BeanConnectionEvent(AbstractBean<?> bean)
		{
			mBean = bean;
		}

		@Override
		public int hashCode()
		{
			return mBean == null ? 0 : mBean.hashCode();
		}
	}

	public static class DeletionRollbackEvent extends BeanConnectionEvent
	{
		public DeletionRollbackEvent(AbstractBean<?> bean)
		{
			super(bean);
		}

		public void fire(Connection conn)
		{
			mBean.rollbackDelete();
		}
	}

	public static class InsertionRollbackEvent extends BeanConnectionEvent
	{
		public InsertionRollbackEvent(AbstractBean<?> bean)
		{
			super(bean);
		}

		public void fire(Connection conn)
		{
			mBean.rollbackInsert();
		}
	}

	public static class UpdateRollbackEvent extends BeanConnectionEvent
	{
		public UpdateRollbackEvent(AbstractBean<?> bean)
		{
			super(bean);
		}

		public void fire(Connection conn)
		{
			mBean.rollbackUpdate();
		}
	}

	public static class CommitEvent extends BeanConnectionEvent
	{
		public CommitEvent(AbstractBean<?> bean)
		{
			super(bean);
		}

		public void fire(Connection conn)
		{
			mBean.commit();
		}
	}

	public final static class ObjectDeletedException extends DBException
	{
		private static final long serialVersionUID = -2361908675303864894L;

		public ObjectDeletedException(String msg)
		{
			super(msg);
		}
	}

	private static class AuditTrailBeanEvent<U extends AbstractBean<U>> implements ConnectionEvent
	{
		private AbstractBean<U> mBean;

		private AuditTrailBeanEvent(AbstractBean<U> bean)
		{
			mBean = bean;
		}

		public void fire(Connection conn) throws Exception
		{
			if (mBean.mAuditEvent != this)
			{
				return;
			}
			for (AuditItem ai : mBean.mAuditItems.values())
			{
				AuditTrailBean at = new AuditTrailBean();
				// The action string must name an AuditTrailBean.Action constant, or valueOf
				// throws.
				at.setAction(AuditTrailBean.Action.valueOf(ai.getAction()));
				at.setColumnName(ai.getColumnName().toUpperCase());
				at.setRowId(ai.getRowId());
				at.setTableName(ai.getTableName().toUpperCase());
				at.setEntityName(conn.getRegisteredUser());
				at.setAuditDate(new DateTime());

				Object val = ai.getValue();
				String value = null;
				// A bean value is recorded by its primary key, not by its map form.
				if (val instanceof AbstractBean<?>)
				{
					value = ((AbstractBean<?>) val).getPrimaryKeyId().toString();
				}
				else
				{
					value = val.toString();
				}
				at.setValue(value);
				at.persist();
			}
		}
	}

	static class AuditItem
	{
		private String mAction;
		private String mColumnName;
		private Long mRowId;
		private String mTableName;
		private Object mValue;

		public String getAction()
		{
			return mAction;
		}

		public void setAction(String action)
		{
			mAction = action;
		}

		public String getColumnName()
		{
			return mColumnName;
		}

		public void setColumnName(String columnName)
		{
			mColumnName = columnName;
		}

		public Long getRowId()
		{
			return mRowId;
		}

		public void setRowId(Long rowId)
		{
			mRowId = rowId;
		}

		public String getTableName()
		{
			return mTableName;
		}

		public void setTableName(String tableName)
		{
			mTableName = tableName;
		}

		public Object getValue()
		{
			return mValue;
		}

		public void setValue(Object value)
		{
			mValue = value;
		}
	}

	@Target(ElementType.METHOD)
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Auditable
	{

	}

	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface ColumnMethod
	{

	}

	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface TableName
	{
		public String value();
	}
}

/*
 * Builds and runs the SQL that lists notifications joined to their event log entry and subscriber.
 * Results are filtered by event time range and, optionally, by level, category and a starting
 * notification id. query validates first, then builds the where clause together with its parameter
 * and type lists. It caps the row count through the database's own capped-SQL form and runs the
 * statement disconnected. The api flag switches the ordering between ascending notification id and
 * newest event first.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.NotificationBean;
import com.renvilia.suite.action.AbstractDBSearch;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationSearch extends AbstractDBSearch {

	private String[] mCategories;
	private String[] mLevels;
	private Long mStartKey;
	private boolean mApi;

	public NotificationSearch(int maxRecords, boolean api) {
		super(maxRecords);
		mApi = api;
	}

	private static final String SELECT = "select NOTIFICATION.NOTIFICATION_ID, NOTIFICATION.EVENT_LOG_ID, NOTIFICATION.EVENT_SUBSCRIBER_ID, NOTIFICATION.REVISION , e." + EventLogBean.Columns.CATEGORY
			+ ", e." + EventLogBean.Columns.EVENT_LEVEL + ", e." + EventLogBean.Columns.EVENT_TIME + ", e." + EventLogBean.Columns.HOST + ", e." + EventLogBean.Columns.SUMMARY + ", e."
			+ EventLogBean.Columns.MESSAGE + ", s." + EventSubscriberBean.Columns.ADDRESS + ", s." + EventSubscriberBean.Columns.ACTIVE;
	/**
	 * Inner joins drop any notification whose event log entry or subscriber row is missing.
	 */
	private static final String FROM = new StringBuilder().append("from $px$NOTIFICATION NOTIFICATION inner join $px$EVENT_LOG e on e.")
			.append(EventLogBean.Columns.EVENT_LOG_ID).append(" = ").append("NOTIFICATION").append(".")
			.append(NotificationBean.Columns.EVENT_LOG_ID).append(" inner join ").append("$px$EVENT_SUBSCRIBER").append(" s on s.")
			.append(EventSubscriberBean.Columns.EVENT_SUBSCRIBER_ID).append(" = ").append("NOTIFICATION").append(".").append(NotificationBean.Columns.EVENT_SUBSCRIBER_ID).toString();

	/**
	 * The two placeholders are bound first, as from time and then to time, so every later
	 * criterion must append its parameters after them.
	 */
	private static final String WHERE = "where e." + EventLogBean.Columns.EVENT_TIME + " between ? and ?";

	public List<Connection.Row> query() throws Database.DBException, ValidationException {
		validate();
		// params and types must stay the same length and order, because the statement pairs
		// parameter i with type i; each criterion call below appends to both lists.
		List<Object> params = new ArrayList<Object>(Arrays.asList(getFromTime(), getToTime()));
		List<Connection.DBType> types = new ArrayList<Connection.DBType>(Arrays.asList(Connection.DBType.DATETIME, Connection.DBType.DATETIME));
		Connection conn = ThreadContext.get();
		StringBuilder where = new StringBuilder(WHERE);
		addCriterion(where, types, params, mLevels, "e", EventLogBean.Columns.EVENT_LEVEL.toString());
		addCriterion(where, types, params, mCategories, "e", EventLogBean.Columns.CATEGORY.toString());
		// Paging uses >= on the notification id, so the start-key row itself is included; this
		// pairs with the ascending id order used when api is set.
		addPagingCriterion(where, ">=", types, params, mStartKey, "NOTIFICATION", NotificationBean.Columns.NOTIFICATION_ID.toString());
		String orderBy = mApi ? "NOTIFICATION." + NotificationBean.Columns.NOTIFICATION_ID + " asc" : "e." + EventLogBean.Columns.EVENT_TIME + " desc";
		// getMaxRecords is the value passed to the constructor, and the dashboard action passes
		// one more than its display limit.
		String sql = conn.getDatabase().getCappedSQL(SELECT, FROM, where.toString(), "order by " + orderBy, getMaxRecords());
		return conn.executeQueryDisconnected(new StatementDefinition.ReadStmtDefinition(sql, types.toArray(new Connection.DBType[types.size()])), params.toArray());
	}

	public String[] getCategories() {
		return mCategories;
	}

	public void setCategories(String[] categories) {
		mCategories = categories;
	}

	public String[] getLevels() {
		return mLevels;
	}

	public void setLevels(String[] levels) {
		mLevels = levels;
	}

	public Long getStartKey() {
		return mStartKey;
	}

	public void setStartKey(Long startKey) {
		mStartKey = startKey;
	}
}

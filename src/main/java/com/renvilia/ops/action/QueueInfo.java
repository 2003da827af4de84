package com.renvilia.ops.action;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.job.RunningHostManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A helper class for getting queue information.
 */
public class QueueInfo {

	private static final StatementDefinition.ReadStmtDefinition GET_LOG_HOSTS_DEF = new StatementDefinition.ReadStmtDefinition("select distinct HOST from $px$EVENT_LOG");

	/**
	 * Aliased as host so that it matches the column name getHosts reads.
	 */
	private static final StatementDefinition.ReadStmtDefinition GET_RUNNING_HOSTS_DEF = new StatementDefinition.ReadStmtDefinition(
			"select distinct RUNNING_HOST host from $px$JOB_HISTORY where RUNNING_HOST is not null");

	private static final StatementDefinition.ReadStmtDefinition GET_FIXED_HOSTS_HOSTS_DEF = new StatementDefinition.ReadStmtDefinition(
			"select distinct RUNNING_HOST host from $px$JOB_RUNNING_HOST");

	/**
	 * @return the hosts that have logged events
	 */
	public static List<String> getLogHosts() throws Database.DBException {
		return getHosts(GET_LOG_HOSTS_DEF, true);
	}

	/**
	 * @return the hosts that have had jobs run on them
	 */
	public static List<String> getRunningHosts() throws Database.DBException {
		return getHosts(GET_RUNNING_HOSTS_DEF, true);
	}

	/**
	 * @return the hosts that are manually specified to run jobs, regardless of whether they have been active
	 */
	public static List<String> getFixedHosts() throws Database.DBException {
		// Only the stored hosts are returned. Hosts that are currently active are not merged in.
		return getHosts(GET_FIXED_HOSTS_HOSTS_DEF, false);
	}

	/**
	 * Query hosts and, when addRunning is set, active hosts are merged through a set. Only exact
	 * duplicates collapse, so "Web1" and "web1" both remain even though the sort ignores case.
	 */
	private static List<String> getHosts(StatementDefinition.ReadStmtDefinition def, boolean addRunning) throws Database.DBException {
		List<Connection.Row> rows = ThreadContext.get().executeQueryDisconnected(def);
		Set<String> hosts = new HashSet<String>();
		for (Connection.Row row : rows) {
			hosts.add(row.getString("host"));
		}
		// addRunning indicates whether to add active hosts from active running host manager
		if (addRunning) {
			hosts.addAll(new RunningHostManager().getActiveRunningHostNames(true));
		}
		List<String> list = new ArrayList<String>(hosts);
		// The order ignores case, so hosts differing only in case end up next to each other.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
}

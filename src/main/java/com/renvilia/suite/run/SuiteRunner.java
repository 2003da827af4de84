package com.renvilia.suite.run;

import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.run.DatabaseRunnable;
import com.renvilia.ops.Constant;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.run.Runner;

import java.util.ArrayList;
import java.util.List;

/**
 * Startup runner that also creates and upgrades the suite tables (MySQL only): runs the scheduler's
 * runnables, then {@link DatabaseCreationRunner} and {@link AuditTrailUpgradeRunner} on the suite database.
 * Name it with -DstartupRunnerClass=com.renvilia.suite.run.SuiteRunner when starting the scheduler,
 * or run its main on its own.
 */
public class SuiteRunner extends Runner {
	private static final Logger LOGGER = Logger.get();

	@Override
	protected List<DatabaseRunnable> getRunnables() {
		List<DatabaseRunnable> runnables = new ArrayList<DatabaseRunnable>(super.getRunnables());
		runnables.add(new DatabaseCreationRunner());
		runnables.add(new AuditTrailUpgradeRunner());
		return runnables;
	}

	/**
	 * Runs the runnables, then shuts down as {@link Runner#main} does.
	 */
	public static void main(String[] args) {
		new SuiteRunner().run();
		Parameters.shutdown();
		try {
			Dispatcher.shutdown(0L);
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted during dispatcher shutdown", e);
		}
		Constant.getDatabase().clearPools(true);
	}
}

/*
 * Starts the job scheduler in WAR mode when the web application starts and stops it when the
 * application is destroyed. If the scheduler was never started, shutdown clears the database pools
 * instead, and errors in either phase are only logged.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.job.SchedulerStarter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StartupShutdownListener implements ServletContextListener {

  private static final Logger LOGGER = Logger.get();
  /**
   * Static, so the instance created in contextInitialized is the one contextDestroyed sees; it
   * stays null if the scheduler is disabled or its startup threw.
   */
  private static SchedulerStarter sStarter;

  @Override
  public void contextDestroyed(ServletContextEvent ce) {
    try {
      if (sStarter != null) {
        sStarter.shutDown();
      } else {
        // the scheduler's shutdown does this otherwise: the last pooled connection closed closes
        // an H2 database opened with DB_CLOSE_ON_EXIT=FALSE before the JVM exits
        Constant.getDatabase().clearPools(true);
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

  @Override
  public void contextInitialized(ServletContextEvent ce) {
    try {
      String servletVal = ce.getServletContext().getInitParameter("startupRunnerClass");
      if (servletVal != null) {
        // Only set when the parameter exists, so an existing system property is otherwise kept.
        System.setProperty("startupRunnerClass", servletVal);
      }
      String schedulerEnabled = ce.getServletContext().getInitParameter("schedulerEnabled");
      // A missing or empty parameter enables the scheduler, and "TRUE" also enables it, but "yes"
      // disables it because parseBoolean accepts only "true", ignoring case.
      boolean isEnabled = true;
      if (!StringUtil.isEmpty(schedulerEnabled)) {
        isEnabled = Boolean.parseBoolean(schedulerEnabled);
      }
      if (isEnabled) {
        sStarter = SchedulerStarter.get(SchedulerStarter.SchedulerMode.WAR);
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

}

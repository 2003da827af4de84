package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryConfigBean;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.stats.RuntimeStatistics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Loads configurations and class instances for jobs with {@link JobHistoryBean jobs} that are ready to execute.
 * Produces runnable job instances that are runnable.
 *
 */
public interface RunnableJobProvider
{
  /**
   * Latest history for the job, ignoring CONFLICTED, READY and CHAIN_SKIPPED rows; null if none.
   */
  public JobHistoryBean getLastTerminalStateBean(JobBean job) throws Database.DBException;
  
  /**
   * Instantiates the specified job and sets up all required configurations and context.
   * @param readyJob
   * @param jobConfigurator
   * @param jobConfigs instance retrieved via {@link #loadJobConfigBeans(JobHistoryBean)}
   * @param jobHistoryConfig instance retrieved via {@link #loadHistoryConfig(JobHistoryBean)}
   * @return a job instance ready for execution
   * @throws Exception e.g. missing or bad configuration
   */
  public SchedulableJob buildJobInstance(JobHistoryBean readyJob, JobConfig jobConfigurator, List<JobConfigurationBean> jobConfigs, List<JobHistoryConfigBean> jobHistoryConfig) throws Exception;

  /**
   * @param readyJob ready job for which you want the stored configuration params
   * @return the non-history configuration associated with this specific job, that should be used to initialize the job object.
   * @throws Database.DBException
   */
  public List<JobConfigurationBean> loadJobConfigBeans(JobHistoryBean readyJob) throws Database.DBException;
  
  public List<JobHistoryConfigBean> loadHistoryConfig(JobHistoryBean readyJob) throws Database.DBException;

  class DefaultRunnableJobProvider implements RunnableJobProvider
  {

    private static DefaultRunnableJobProvider INSTANCE = new DefaultRunnableJobProvider();

    public static final DefaultRunnableJobProvider get()
    {
      return INSTANCE;
    }

    private DefaultRunnableJobProvider()
    {}

    private static final String PREFIX = DefaultRunnableJobProvider.class.getSimpleName();

    /**
     * Built lazily on first use with the first caller's database, then shared by all later calls.
     */
    private static StatementDefinition.ReadStmtDefinition sGetLastJobs;
    
    @Override
    public JobHistoryBean getLastTerminalStateBean(JobBean job) throws Database.DBException
    {
      String stats = "getLastBean";
      long start = System.currentTimeMillis();
      initializeLastJob();
      // Binds job id then three statuses, matching the LONG and three STRING parameter types.
      List<JobHistoryBean> beans = JobHistoryBean.getJobHistoryBeanRows(sGetLastJobs, job.getPrimaryKeyId(),
          JobHistoryBean.Status.CONFLICTED, JobHistoryBean.Status.READY, JobHistoryBean.Status.CHAIN_SKIPPED);
      RuntimeStatistics.track(PREFIX, start, stats);
      return beans.isEmpty() ? null : beans.get(0);
    }

    private void initializeLastJob()
    {
      if (sGetLastJobs == null)
      {
        // The capped query passes 2 as its cap; only the first row, the most recent by
        // SCHEDULED_TIME, is used.
        String sql = ThreadContext.get().getDatabase().getCappedSQL(
            "select JOB_HISTORY.* ",
            " from $px$JOB_HISTORY JOB_HISTORY ",
            "where JOB_ID = ? and STATUS not in (?, ?, ?)", "order by SCHEDULED_TIME desc", 2);
        sGetLastJobs = new StatementDefinition.ReadStmtDefinition(sql,
            Connection.DBType.LONG,
            Connection.DBType.STRING, Connection.DBType.STRING, Connection.DBType.STRING);
      }
    }

    @Override
    public SchedulableJob buildJobInstance(JobHistoryBean readyJob, JobConfig config, List<JobConfigurationBean> jobConfigs, List<JobHistoryConfigBean> jobHistoryConfig) throws Exception
    {
      String stats = "buildJobInstance";
      long start = System.currentTimeMillis();
      // For annotated classes this appends Class and Method entries to jobConfigs. The list must
      // be mutable, and those entries are in place before setConfigsForExecution reads it.
      SchedulableJob schedulableJob = this.buildSchedulableJob(readyJob.getJob().getJobClass(), jobConfigs);
      config.setConfigsForExecution(jobConfigs, jobHistoryConfig, schedulableJob);
      RuntimeStatistics.track(PREFIX, start, stats);
      return schedulableJob;
    }
    
    public SchedulableJob buildSchedulableJob(String jobClass, List<JobConfigurationBean> jobConfigs) throws Exception
    {
      Class<?> clazz = ClassUtil.forName(jobClass);
      SchedulableJob schedulableJob = null;
      if (SchedulableJob.class.isAssignableFrom(clazz))
      {
        // this is an instance of SchedulableJob (or SchedulableJob proxy), so run it normally  
        if (Constant.getComponentLocator() != null && Constant.getComponentLocator().isJobComponent(clazz))
        {
          schedulableJob = (SchedulableJob)Constant.getComponentLocator().buildBean(clazz);
        }
        else
        {
          // Requires an accessible no-argument constructor.
          schedulableJob = (SchedulableJob)ClassUtil.forName(jobClass).newInstance();
        }
      }
      else
      {
        // we will now run this as an annotated Java Job
        JobConfigurationBean classNameBean = new JobConfigurationBean();
        classNameBean.setParameterName("Class");
        classNameBean.setParameterType(Type.CLASS.getBackingType().getName());
        classNameBean.setValue(jobClass);
        jobConfigs.add(classNameBean);
        schedulableJob = new AnnotatedSchedulableJob();
        // TreeMap orders methods by ascending executionOrder. If two methods share a value, both
        // are kept, in the order getMethods returns them.
        TreeMap<Integer, List<String>> methodOrder = new TreeMap<Integer, List<String>>();
        // getMethods covers public methods only, inherited ones included.
        for (Method method : clazz.getMethods())
        {
          SchedulableJob.ScheduledRun scheduledRun = method.getAnnotation(SchedulableJob.ScheduledRun.class);
          if (scheduledRun != null)
          {
            List<String> names = methodOrder.get(scheduledRun.executionOrder());
            if (names == null)
            {
              names = new ArrayList<String>();
              methodOrder.put(scheduledRun.executionOrder(), names);
            }
            names.add(method.getName());
          }
        }
        List<String> orderedNames = new ArrayList<String>();
        for (List<String> names : methodOrder.values())
        {
          orderedNames.addAll(names);
        }
        this.addMethodConfigs(jobConfigs, orderedNames);
      }
      return schedulableJob;
    }

    @Override
    public List<JobConfigurationBean> loadJobConfigBeans(JobHistoryBean readyJob) throws Database.DBException
    {
      return JobConfigurationBean.getJobConfigurationBeanRowsByJobId(readyJob.getJobId(), JobConfigurationBean.Columns.JOB_CONFIGURATION_ID.asc());
    }

    @Override
    public List<JobHistoryConfigBean> loadHistoryConfig(JobHistoryBean readyJob) throws Database.DBException
    {
      return JobHistoryConfigBean.getJobHistoryConfigBeanRowsByJobIdAndScheduledTimeAndRuntimeOrdinal(
          readyJob.getJobId(), readyJob.getScheduledTime(), readyJob.getRuntimeOrdinal(),
          JobHistoryConfigBean.Columns.JOB_HISTORY_CONFIG_ID.asc());
    }
    
    /**
     * Adds one "Method" entry per name, in the order given.
     */
    private void addMethodConfigs(List<JobConfigurationBean> jobConfigs, Collection<String> methodNames)
    {
      for (String methodName : methodNames)
      {
        JobConfigurationBean bean = new JobConfigurationBean();
        bean.setParameterName("Method");
        bean.setParameterType(Type.STRING.getBackingType().getName());
        bean.setValue(methodName);
        jobConfigs.add(bean);
      }
    }
    
  }

}

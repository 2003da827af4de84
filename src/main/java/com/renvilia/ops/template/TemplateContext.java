/*
 * Wraps one notification event for template rendering. Plain getters expose the event's subject,
 * details, category and level. The job getters load the job, its state, its configuration
 * parameters, the run's results and the run's history from the database on first use, then cache
 * them in fields. The constructor decides which of those loads can happen by keeping a job id, a
 * run id, both or neither, according to the event's category. Each load first calls
 * initConnection, and dispose afterwards releases a connection only if this object opened it.
 */
package com.renvilia.ops.template;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.SchedulerStarter;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes the data of an {@link com.renvilia.ops.event.Event} for use in its notification templates.
 *
 */
public class TemplateContext {

  private static final Logger LOGGER = Logger.get();
  private Event      mEvent;
  private List<String>   mRecipients;
  /**
   * Set only for JOB_RUN events; gates the run results, run history and the scheduled-time branch
   * of getJobState.
   */
  private Long       mJobHistoryId;
  /**
   * Set only when the category is JOB or its parent is JOB; gates the job, job state and parameter
   * loads.
   */
  private Long       mJobId;
  /**
   * Like the other cache fields below, this stays null until its getter first runs with a non-null
   * gating id, and stays null for good when that id is null.
   */
  private JobItem mJob;

  private Map<String, List<String>> mJobParameters;
  private JobStateItem mJobState;
  private Map<String, List<String>> mJobResults;
  private JobHistoryItem mJobHistory;
  /**
   * Non-null only when initConnection opened a connection itself, which is how dispose knows
   * whether it owns one to release.
   */
  private Connection mConnection;

  public TemplateContext(Event event, Long entityId, List<String> recipients) throws ParameterException {
    this.mEvent = event;
    this.mRecipients = recipients;
    // Both ids can be set for one event; getJobState then picks the state active at that run's
    // scheduled time.
    this.mJobHistoryId = event.getCategory() == Category.JOB_RUN ? event.getTargetEntityId() : null;
    this.mJobId = (event.getCategory() == Category.JOB || event.getCategory().getParent() == Category.JOB) ? entityId : null;
  }

  public String getHostUrl() throws ParameterException {
    // Falls back to an empty string when the notificationHostUrl parameter has no value.
    return Parameters.get().getSingle(String.class, "notificationHostUrl", "");
  }

  public String getHostName() {
    return SchedulerStarter.getHostNameSafely(true);
  }

  public String getSubject() {
    return mEvent.getSubject();
  }

  public String getDetail() {
    // Details ["a", "b"] give "a\nb", the text that getHasDetail tests for emptiness.
    return StringUtil.join(mEvent.getDetails(), "\n");
  }
  
  public List<String> getDetailItems() {
    return mEvent.getDetails();
  }

  public boolean getHasDetail() {
    return !StringUtil.isEmpty(getDetail());
  }

  public String getCategory() {
    return mEvent.getCategory().name();
  }

  public String getLevel() {
    return mEvent.getLevel().name();
  }

  public String getCategoryDisplayName() {
    return mEvent.getCategory().getDisplayName();
  }

  public String getLevelDisplayName() {
    return mEvent.getLevel().getDisplayName();
  }

  public List<String> getRecipients() {
    return mRecipients;
  }

  public boolean getFatal() {
    return mEvent.getLevel() == Level.FATAL;
  }

  public boolean getError() {
    return mEvent.getLevel() == Level.ERROR;
  }

  /**
   * True for ERROR and FATAL only; WARNING and INFO give false.
   */
  public boolean getErrorOrHigher() {
    return getError() || getFatal();
  }

  public boolean getWarn() {
    return mEvent.getLevel() == Level.WARNING;
  }

  /**
   * True for WARNING, ERROR or FATAL, so only INFO and any other level give false.
   */
  public boolean getWarnOrHigher() {
    return getWarn() || getErrorOrHigher();
  }

  public boolean getInfo() {
    return mEvent.getLevel() == Level.INFO;
  }

  public JobItem getJob() throws Database.DBException {
    // Loads once: after the first call the cached item is returned without touching the database.
    if (mJobId != null && mJob == null){
      initConnection();
      mJob = new JobItem(JobBean.getJobBeanByPrimaryKey(mJobId));
    }
    return mJob;
  }

  private void initConnection () throws Database.DBException {
    // Opens a connection only when the thread has none, so an outer caller's connection is reused
    // and left for that caller to release.
    if(mConnection == null && ThreadContext.get()== null){
      LOGGER.debug("Initializing DB connection");
      mConnection = ThreadContext.initConnection(Constant.getDatabase(),this.getClass().getSimpleName());
    }
  }

  /**
   * Call once the loading getters are done; a connection that was already on the thread is not
   * released here.
   */
  public void dispose(){
    if(mConnection != null){
      LOGGER.debug("Releasing DB connection");
      ThreadContext.release();
    }
  }

  public JobStateItem getJobState() throws Database.DBException, ValidationException {
    if (mJobId != null && mJobState == null){
      initConnection();
      // Without a run id the current state is used; with one, the state active at that run's
      // scheduled time is used instead.
      if(mJobHistoryId == null){
        mJobState = new JobStateItem(JobConfigurator.get().getCurrentJobState(mJobId, false)); // stopped job's state is also interesting
      }else{
        JobHistoryBean jh = JobHistoryBean.getJobHistoryBeanByPrimaryKey(mJobHistoryId);
        mJobState = new JobStateItem(JobConfigurator.get().getActiveJobState(mJobId, jh.getScheduledTime()));
      }
    }
    return mJobState;
  }

  /**
   * Null when there is no job id, since getJobState then returns null.
   */
  public String getCurrentSchedule() throws Database.DBException, ValidationException {
    JobStateItem jobState = getJobState();
    return jobState == null ? null : jobState.getSchedule();
  }

  public Map<String, List<String>> getJobParameterMap () throws Database.DBException {
    if(mJobId != null && mJobParameters == null){
      initConnection();
      mJobParameters = new LinkedHashMap<String, List<String>>();
      // Rows come back in the order set by PARAMETER_NAME.ascCI(), and the LinkedHashMap keeps
      // that key order for templates.
      List<JobConfigurationBean> configs = JobConfigurationBean.getJobConfigurationBeanRowsByJobId(mJobId, JobConfigurationBean.Columns.PARAMETER_NAME.ascCI());
      // Groups values under their name, so rows a="z", a="y", b="2" become {a=[z, y], b=[2]}
      // before sorting.
      for (JobConfigurationBean jc: configs) {
        List<String> list = mJobParameters.get(jc.getParameterName());
        if(list == null){
          list = new ArrayList<String>();
          mJobParameters.put(jc.getParameterName(), list);
        }
        list.add(jc.getValue());
      }
      // Sorts each name's values, turning the example's a=[z, y] into a=[y, z].
      for (List<String> list: mJobParameters.values()) {
        Collections.sort(list);
      }
    }
    return mJobParameters;
  }

  public Set<Map.Entry<String, List<String>>> getJobParameters () throws Database.DBException {
    // Entry view of the same cached map, for templates that iterate name/value-list pairs.
    return getJobParameterMap().entrySet();
  }

  public Map<String, List<String>> getJobResultMap () throws Database.DBException {
    // Same grouping and per-name sorting as getJobParameterMap, applied to the run's result rows
    // keyed by result name.
    if(mJobHistoryId != null && mJobResults == null){
      initConnection();
      mJobResults = new LinkedHashMap<String, List<String>>();
      List<JobHistoryResultBean> results = JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(mJobHistoryId, JobHistoryResultBean.Columns.NAME.ascCI());
      for (JobHistoryResultBean rb: results) {
        List<String> list = mJobResults.get(rb.getName());
        if(list == null){
          list = new ArrayList<String>();
          mJobResults.put(rb.getName(), list);
        }
        list.add(rb.getValue());
      }
      for (List<String> list: mJobResults.values()) {
        Collections.sort(list);
      }
    }
    return mJobResults;
  }

  public Set<Map.Entry<String, List<String>>> getJobResults () throws Database.DBException {
    return getJobResultMap().entrySet();
  }

  public JobHistoryItem getJobHistory() throws Database.DBException {
    if(mJobHistoryId != null && mJobHistory == null){
      initConnection();
      // Built once from the run's history bean; the item then serves the run's flags, host, time,
      // mode, predecessor and job.
      mJobHistory = new JobHistoryItem(JobHistoryBean.getJobHistoryBeanByPrimaryKey(mJobHistoryId));
    }
    return mJobHistory;
  }

  /**
   * Projects a JobBean into a simple object for use in templates.
   *
   */
  static class JobItem{
    /**
     * Every getter reads straight through to this bean.
     */
    private JobBean mJobBean;

    public JobItem(JobBean job) {
      mJobBean = job;
    }

    public Long getId() {
      return mJobBean.getPrimaryKeyId();
    }

    public String getJobClass() {
      return mJobBean.getJobClass();
    }

    public String getMaxExecutionDuration() {
      return mJobBean.getMaxExecutionDuration();
    }

    public String getMinExecutionDuration() {
      return mJobBean.getMinExecutionDuration();
    }

    public String getNickname() {
      return mJobBean.getNickname();
    }

    public Long getPickupBufferMinutes() {
      return mJobBean.getPickupBufferMinutes();
    }

    public JobBean.RecoveryType getRecoveryType() {
      return mJobBean.getRecoveryType();
    }
  }

  /**
   * see {@link JobItem}
   *
   */
  static class JobStateItem{
    private JobStateBean mJobStateBean;

    public JobStateItem(JobStateBean jobStateBean) {
      this.mJobStateBean = jobStateBean;
    }

    /**
     * Builds a new Date from the bean's millisecond value on each call, so callers never share a
     * Date object.
     */
    public Date getEffectiveDate() {
      return new Date(mJobStateBean.getEffectiveDate().getMillis());
    }

    public Date getEndDate() {
      return new Date(mJobStateBean.getEndDate().getMillis());
    }

    public JobStateBean.JobStatus getJobStatus() {
      return mJobStateBean.getJobStatus();
    }

    public String getSchedule() {
      return mJobStateBean.getSchedule();
    }
  }

  /**
   * see {@link JobItem}
   *
   */
  static class JobHistoryItem {
    private JobHistoryBean mJobHistory;
    private JobItem mJobItem;
    /**
     * Caches the predecessor run's bean; null either before the first lookup or when there is
     * none, so a run without a predecessor is looked up again on each call.
     */
    private JobHistoryBean mChainedFrom;
    public JobHistoryItem(JobHistoryBean jobHistory) {
      mJobHistory = jobHistory;
    }

    public Boolean getAdHoc() {
      return mJobHistory.getAdHoc();
    }

    public Boolean getResubmission() {
      return mJobHistory.getResubmission();
    }

    public String getRunningHost() {
      return mJobHistory.getRunningHost();
    }

    public Date getScheduledTime() {
      return new Date(mJobHistory.getScheduledTime().getMillis());
    }

    public JobHistoryBean.SubmissionMode getSubmissionMode() {
      return mJobHistory.getSubmissionMode();
    }

    public JobHistoryItem getChainedFrom() throws Database.DBException {
      if(mChainedFrom == null){
        mChainedFrom = mJobHistory.getChainedFrom();
      }
      // Wraps the cached bean in a new JobHistoryItem on every call, or returns null when there is
      // no predecessor run.
      return mChainedFrom == null? null : new JobHistoryItem(mChainedFrom);
    }

    public JobItem getJob() throws Database.DBException {
      if(mJobItem == null){
        // Loads the run's job once and keeps the wrapper for later calls.
        mJobItem = new JobItem(mJobHistory.getJob());
      }
      return mJobItem;
    }

  }

}

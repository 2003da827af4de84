/*
 * Updates an existing job by merging a partial request body over the stored job: each field the
 * request leaves null keeps the job's current value, and the merged values go into an
 * ExistingJobDefinition passed to JobConfigurator.modifyJob. The job id comes from getJobId and
 * must be set before process runs. The response describes the job that modifyJob returns.
 */
package com.renvilia.ops.rest.job;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.job.JobUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.bean.JobRunningHostBean;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rest action for updating a job.
 * 
 */
public class UpdateJobAction extends RestAction {

  private Long mJobId = null;

  @Override
  public JsonView process(RequestExtractor req) throws Exception {

    JobBean job = loadJob(getJobId());
    if (job == null) {
      // A missing job returns null before the body is read, so nothing is changed.
      return null;
    }
    JobUpdateRequest body = buildRequestBody(JobUpdateRequest.class, req);

    // default values to original bean
    JobBean.RecoveryType recoveryType = (body.getRecoveryType() == null) ? job.getRecoveryType() : valueOfRecoveryType(body.getRecoveryType().name());
    List<String> defaultedHosts = new ArrayList<String>();
    // Only a null host list falls back to the stored hosts, in running-host id order; an empty
    // list from the request is kept and replaces them.
    if (body.getHosts() == null) {
      for (JobRunningHostBean h : JobRunningHostBean.getJobRunningHostBeanRowsByJob(job, JobRunningHostBean.Columns.JOB_RUNNING_HOST_ID.asc())) {
        defaultedHosts.add(h.getRunningHost());
      }
    } else {
      defaultedHosts.addAll(body.getHosts());
    }

    // Parameters follow the same rule: null keeps the stored configuration rows, while any
    // supplied list, even an empty one, is used as given.
    JobParameter[] defaultedParams = body.getParameters() == null ? getJobParams(job) : getParameters(body.getParameters());

    String minDuration = getDefault(body.getMinExecutionDuration(), job.getMinExecutionDuration());
    String maxDuration = getDefault(body.getMaxExecutionDuration(), job.getMaxExecutionDuration());
    // A null value from both the request and the stored job counts as false.
    boolean chainAll = Boolean.TRUE.equals(getDefault(body.getChainAll(), job.getChainAll()));

    // A stored retry count of null becomes 0 before it is used as the fallback.
    int autoRetryCount = getDefault(body.getAutoRetryCount(), job.getFailureRetries() == null ? 0 : job.getFailureRetries().intValue()).intValue();
    Integer autoRetryInterval = getDefault(body.getAutoRetryInterval(), job.getFailureRetryInterval().intValue());
    // The stored exponent is an integer, and only the value 2 maps to true, so 1 or 3 both give
    // false.
    Boolean retryIntervalExponential = getDefault(body.getAutoRetryIntervalExponent(), job.getFailureRetryExponent().intValue() == 2);

    boolean hostPreference = getDefault(body.getHostPreference(), Boolean.TRUE.equals(job.getHostPreference())).booleanValue();
    boolean autoInterrupt = getDefault(body.getAutoInterrupt(), Boolean.TRUE.equals(job.getAutoInterrupt())).booleanValue();

    String folder = getDefault(body.getFolder(), job.getFolder());

    // build a job definition
    ExistingJobDefinition def = new ExistingJobDefinition(job.getPrimaryKeyId(), job.getRevision().getRevision(), getDefault(body.getNickname(), job.getNickname()), getDefault(
        body.getJobClass(), job.getJobClass()), recoveryType,
        getDefault(body.getPickupBufferMinutes(), Integer.valueOf(job.getPickupBufferMinutes().intValue())), defaultedHosts,
        defaultedParams, minDuration, maxDuration, chainAll, Integer.valueOf(autoRetryCount), autoRetryInterval,
        retryIntervalExponential, hostPreference, autoInterrupt, folder);

    // The definition carries the job's stored revision along with the merged fields, and the job
    // returned here is the one described in the reply.
    job = JobConfigurator.get().modifyJob(def);

    return describeJob(job);
  }

  /**
   * Rebuilds the job's parameters from its configuration rows in configuration id order, one
   * JobParameter per row, with the type taken from the stored class name.
   */
  private JobParameter[] getJobParams(JobBean job) throws Database.DBException {
    List<JobParameter> params = new ArrayList<JobParameter>();
    List<JobConfigurationBean> configs = JobConfigurationBean.getJobConfigurationBeanRowsByJobId(job.getPrimaryKeyId(),
        JobConfigurationBean.Columns.JOB_CONFIGURATION_ID.asc());
    for (JobConfigurationBean config : configs) {
      Type type = Type.fromClassName(config.getParameterType());
      params.add(new JobParameter(config.getParameterName(), type, config.getValue()));
    }
    return params.toArray(new JobParameter[params.size()]);
  }

  public Long getJobId() {
    return this.mJobId;
  }

  public void setJobId(Long jobId) {
    this.mJobId = jobId;
  }

}

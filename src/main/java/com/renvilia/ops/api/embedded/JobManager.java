/*
 * Each operation builds a new REST action and routes its inputs three ways before handing them to
 * the base class's runApiTarget: ids go into a singleton map applied through the action's setters,
 * listing filters become string-array request parameters, and create or update payloads are passed
 * as the request object. runApiTarget then runs the action inside withTransaction and turns the
 * resulting view into the declared return type through a REST JSON round trip. Write operations
 * check that their request is non-null before anything runs and forward the caller's audit user.
 * No state is shared between calls.
 */
package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.job.ConflictListing;
import com.renvilia.ops.api.bean.job.ConflictUpdateRequest;
import com.renvilia.ops.api.bean.job.GlobalParameterListing;
import com.renvilia.ops.api.bean.job.GlobalParameterUpdateRequest;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobChainListing;
import com.renvilia.ops.api.bean.job.JobChainListingParameters;
import com.renvilia.ops.api.bean.job.JobChainUpdateRequest;
import com.renvilia.ops.api.bean.job.JobConflictListing;
import com.renvilia.ops.api.bean.job.JobCreationRequest;
import com.renvilia.ops.api.bean.job.JobDetail;
import com.renvilia.ops.api.bean.job.JobFolderListing;
import com.renvilia.ops.api.bean.job.JobListing;
import com.renvilia.ops.api.bean.job.JobListingParameters;
import com.renvilia.ops.api.bean.job.JobScheduleListing;
import com.renvilia.ops.api.bean.job.JobScheduleListingParameters;
import com.renvilia.ops.api.bean.job.JobUpdateRequest;
import com.renvilia.ops.api.bean.schedule.ScheduleCreationRequest;
import com.renvilia.ops.rest.job.CreateJobAction;
import com.renvilia.ops.rest.job.DeleteJobAction;
import com.renvilia.ops.rest.job.DescribeJobAction;
import com.renvilia.ops.rest.job.ListGlobalParametersAction;
import com.renvilia.ops.rest.job.ListJobFoldersAction;
import com.renvilia.ops.rest.job.ListJobsAction;
import com.renvilia.ops.rest.job.UpdateGlobalParametersAction;
import com.renvilia.ops.rest.job.UpdateJobAction;
import com.renvilia.ops.rest.job.chain.DeleteJobChainAction;
import com.renvilia.ops.rest.job.chain.DescribeJobChainAction;
import com.renvilia.ops.rest.job.chain.ListJobChainsAction;
import com.renvilia.ops.rest.job.chain.UpdateJobChainAction;
import com.renvilia.ops.rest.job.conflict.ListConflictsAction;
import com.renvilia.ops.rest.job.conflict.ListJobConflictsAction;
import com.renvilia.ops.rest.job.conflict.UpdateConflictsAction;
import com.renvilia.ops.rest.job.schedule.AddJobScheduleAction;
import com.renvilia.ops.rest.job.schedule.ListJobSchedulesAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Embedded access to the job, schedule, conflict, chain, global parameter and folder REST actions.
 */
public class JobManager extends AbstractAPIManager {
  
  /**
   * The manager keeps no fields; every call builds its own action instance and parameter map.
   */
  public JobManager() {}
  
  public JobListing listJobs(JobListingParameters parameters) throws ValidationException, Exception {
    // A null parameters object is replaced with an empty one instead of failing.
    if (parameters == null) {
      parameters = new JobListingParameters();
    }
    // A mutable map is needed here because up to six fixed keys plus any number of param_ keys are
    // added one by one.
    Map<String, String[]> params = new HashMap<String, String[]>();
    // Null filters add no request parameter; list filters send one value per non-null element.
    addParameter(params, "nickname", parameters.getNicknames());
    addParameter(params, "jobClass", parameters.getJobClasses());
    addParameter(params, "folder", parameters.getFolders());
    addParameter(params, "host", parameters.getHosts());
    addParameter(params, "activeStatus", parameters.getActiveStatuses());
    // The effective date is converted by the base class: a DateTime becomes epoch milliseconds, a
    // Date uses the REST date format, and any other value uses toString.
    addParameter(params, "effectiveDate", parameters.getEffectiveDate());
    // Each custom filter is sent as param_<key>, so key "region" with ["east"] becomes
    // param_region=east. Entries with a null key or null list are skipped. Null elements inside a
    // list are passed on, unlike in addParameter.
    if (parameters.getFilterParameters() != null) {
      for (Map.Entry<String, List<String>> entry : parameters.getFilterParameters().entrySet()) {
        List<String> paramValues = entry.getValue();
        if (entry.getKey() != null && paramValues != null) {
          params.put("param_" + entry.getKey(), paramValues.toArray(new String[paramValues.size()]));
        }
      }
    }
    
    // Listing filters travel as request parameters, not through action setters.
    return runApiTarget(new ListJobsAction(), null, JobListing.class, null, params, null);
  }
  
  /**
   * The long id is boxed into a singleton map, so populateAction calls setJobId on the action
   * before the transaction opens. An unknown id surfaces as MissingEntityException rather than a
   * null result, because runApiTarget throws when the view is null.
   */
  public JobDetail getJob(long jobId) throws MissingEntityException, Exception {
    return runApiTarget(new DescribeJobAction(), null, JobDetail.class, Collections.singletonMap("jobId", jobId), null, null);
  }
  
  public JobDetail addJob(JobCreationRequest request, String auditUser) throws ValidationException, Exception {
    // For a request bean this only rejects null, since a bean never equals the empty string. The
    // check runs before the action is populated or any connection is opened.
    validateRequired("JobCreationRequest", request);
    return runApiTarget(new CreateJobAction(), request, JobDetail.class, null, null, auditUser);
  }
  
  /**
   * The id reaches the action through setJobId, while the changes travel separately as the request
   * object given to the extractor.
   */
  public JobDetail updateJob(long jobId, JobUpdateRequest request, String auditUser) throws MissingEntityException, ValidationException, Exception {
    validateRequired("JobUpdateRequest", request);
    return runApiTarget(new UpdateJobAction(), request, JobDetail.class, Collections.singletonMap("jobId", jobId), null, auditUser);
  }
  
  /**
   * The id goes through the action setter and cascade goes through the request parameters, so the
   * action sees both before it runs.
   */
  public JobDetail deleteJob(long jobId, boolean cascade, String auditUser) throws MissingEntityException, ValidationException, Exception {
    // The cascade flag is sent as the string "true" or "false".
    Map<String, String[]> params = Collections.singletonMap("cascade", new String[] {String.valueOf(cascade)});
    return runApiTarget(new DeleteJobAction(), null, JobDetail.class, Collections.singletonMap("jobId", jobId), params, auditUser);
  }
  
  /**
   * No request parameters are sent here, so runApiTarget substitutes an empty map.
   */
  public JobScheduleListing listJobSchedules(long jobId) throws MissingEntityException, Exception {
    // Both overloads set jobId through the action setter.
    return runApiTarget(new ListJobSchedulesAction(), null, JobScheduleListing.class, Collections.singletonMap("jobId", jobId), null, null);
  }
  
  /**
   * With null parameters and no dates, the map stays empty. runApiTarget treats that the same as
   * the null map from the one-argument overload, so the two calls then behave alike.
   */
  public JobScheduleListing listJobSchedules(long jobId, JobScheduleListingParameters parameters) throws MissingEntityException, Exception {
    if (parameters == null) {
      parameters = new JobScheduleListingParameters();
    }
    Map<String, String[]> params = new HashMap<String, String[]>();
    // Start and end are left out when null.
    addParameter(params, "start", parameters.getStartDate());
    // If the dates are DateTime values they are sent as epoch milliseconds. Date values use the
    // REST date format, as in convertToString.
    addParameter(params, "end", parameters.getEndDate());
    return runApiTarget(new ListJobSchedulesAction(), null, JobScheduleListing.class, Collections.singletonMap("jobId", jobId), params, null);
  }
  
  /**
   * The result is a schedule listing for the job, converted from the action's view, rather than a
   * single schedule.
   */
  public JobScheduleListing addJobSchedule(long jobId, ScheduleCreationRequest request, String auditUser) throws MissingEntityException, ValidationException, Exception {
    validateRequired("ScheduleCreationRequest", request);
    return runApiTarget(new AddJobScheduleAction(), request, JobScheduleListing.class, Collections.singletonMap("jobId", jobId), null, auditUser);
  }
  
  /**
   * There is no id, request body or filter, so the action sees only an empty parameter map and the
   * default "embeddedAPI" user.
   */
  public ConflictListing listConflicts() throws Exception {
    return runApiTarget(new ListConflictsAction(), null, ConflictListing.class, null, null, null);
  }
  
  /**
   * Unlike listConflicts, this sets jobId on the action, so an id that yields no view raises
   * MissingEntityException.
   */
  public JobConflictListing listJobConflicts(long jobId) throws MissingEntityException, Exception {
    return runApiTarget(new ListJobConflictsAction(), null, JobConflictListing.class, Collections.singletonMap("jobId", jobId), null, null);
  }
  
  /**
   * The response is converted into the same ConflictListing type that listConflicts returns.
   */
  public ConflictListing updateConflicts(ConflictUpdateRequest request, String auditUser) throws ValidationException, Exception {
    validateRequired("ConflictUpdateRequest", request);
    return runApiTarget(new UpdateConflictsAction(), request, ConflictListing.class, null, null, auditUser);
  }
  
  /**
   * Each filter is sent as a single value, so a source job id of 7 becomes sourceJobId={"7"}. A
   * null filter leaves its key out entirely.
   */
  public JobChainListing listChains(JobChainListingParameters parameters) throws ValidationException, Exception {
    if (parameters == null) {
      parameters = new JobChainListingParameters();
    }
    Map<String, String[]> params = new HashMap<String, String[]>();
    addParameter(params, "sourceJobId", parameters.getSourceJobId());
    addParameter(params, "targetJobId", parameters.getTargetJobId());
    // No active parameter is sent when the value is null.
    addParameter(params, "active", parameters.getActive());
    
    return runApiTarget(new ListJobChainsAction(), null, JobChainListing.class, null, params, null);
  }
  
  /**
   * The map key jobChainId is turned into a call to setJobChainId by populateAction.
   */
  public JobChain getChain(long jobChainId) throws MissingEntityException, Exception {
    return runApiTarget(new DescribeJobChainAction(), null, JobChain.class, Collections.singletonMap("jobChainId", jobChainId), null, null);
  }
  
  public JobChain addChain(JobChainUpdateRequest request, String auditUser) throws ValidationException, Exception {
    validateRequired("JobChainUpdateRequest", request);
    // Creating a chain uses the same action as updating, just with no jobChainId set.
    return runApiTarget(new UpdateJobChainAction(), request, JobChain.class, null, null, auditUser);
  }
  
  /**
   * This differs from addChain only by the singleton map, which makes populateAction call
   * setJobChainId before the action runs.
   */
  public JobChain updateChain(long jobChainId, JobChainUpdateRequest request, String auditUser) throws ValidationException, MissingEntityException, Exception {
    validateRequired("JobChainUpdateRequest", request);
    return runApiTarget(new UpdateJobChainAction(), request, JobChain.class, Collections.singletonMap("jobChainId", jobChainId), null, auditUser);
  }
  
  /**
   * No request body is sent. The action receives only the chain id through its setter and the
   * caller's audit user.
   */
  public JobChain deleteChain(long jobChainId, String auditUser) throws ValidationException, MissingEntityException, Exception {
    // Reports MissingEntityException when the action returns no view for the id.
    return runApiTarget(new DeleteJobChainAction(), null, JobChain.class, Collections.singletonMap("jobChainId", jobChainId), null, auditUser);
  }
  
  public GlobalParameterListing listGlobalParameters() throws ValidationException, Exception {
    // Read-only calls pass no audit user, so it defaults to "embeddedAPI".
    return runApiTarget(new ListGlobalParametersAction(), null, GlobalParameterListing.class, null, null, null);
  }
  
  /**
   * The request is validated as non-null before any work starts. The reply is converted into the
   * same listing type as listGlobalParameters.
   */
  public GlobalParameterListing updateGlobalParameters(GlobalParameterUpdateRequest request, String auditUser) throws ValidationException, Exception {
    validateRequired("GlobalParameterUpdateRequest", request);
    return runApiTarget(new UpdateGlobalParametersAction(), request, GlobalParameterListing.class, null, null, auditUser);
  }
  
  /**
   * Like the other listing calls without filters, this sends no request parameters and no audit
   * user.
   */
  public JobFolderListing listJobFolders() throws ValidationException, Exception {
    return runApiTarget(new ListJobFoldersAction(), null, JobFolderListing.class, null, null, null);
  }
}

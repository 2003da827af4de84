package com.renvilia.ops.job;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.JobHistoryBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines, manages, and completes a configured graph of relationships that exist between jobs.  Jobs may be defined
 * within groups and assigned ordinals to order the executions of jobs - while still maintaining a group execution
 * concurrency limit of 1.
 */
public class JobConflictManager
{

  /**
   * Row order matters: each group's list is built in row order, so ORDINAL decides which job of a
   * group runs first.
   */
  private static final StatementDefinition.ReadStmtDefinition JOB_CONFLICT_GRAPHER = new StatementDefinition.ReadStmtDefinition(
      "select JOB_CONFLICT_CONFIG.JOB_CONFLICT_CONFIG_ID, " +
          "JOB_CONFLICT_CONFIG.GROUP_NUMBER, " +
          "JOB_CONFLICT_CONFIG.ORDINAL, " +
          "JOB_CONFLICT_CONFIG.PRIORITY_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.YIELDING_JOB_ID, " +
          "JOB_CONFLICT_CONFIG.REVISION  from $px$JOB_CONFLICT_CONFIG JOB_CONFLICT_CONFIG  " +
          "order by GROUP_NUMBER, ORDINAL");

  /*
   * sorted with the group numbers as the key. 
   */
  protected Map<Long, List<Long>> mConflictPriorities;
  
  protected JobConflictManager(String ignored)
  {}
  
  public JobConflictManager()
  {}

  /**
   * Built once per instance and never reloaded. Each group becomes a list of the first row's
   * priority job followed by every row's yielding job. E.g. rows (A,B,1),(B,C,2) in group 7 give 7
   * -> [A,B,C]. Only the first row's priority id is read.
   */
  void buildJobConflictPriorities() throws Database.DBException
  {
    if (mConflictPriorities == null)
    {
      // Read first, so a failed read leaves the map unset and the next call reads again.
      List<Connection.Row> rows = getJobConflictRows();
      // LinkedHashMap keeps groups in query order, which decides which group wins in
      // assignJobsToConflictSets.
      mConflictPriorities = new LinkedHashMap<Long, List<Long>>();
      while (!rows.isEmpty())
      {
        // Consumes the returned list, so getJobConflictRows must return a mutable list.
        Connection.Row row = rows.remove(0);
        Long priorityJobId = row.getLong("priority_job_id");
        Long yieldingJobId = row.getLong("yielding_job_id");
        Long groupNumber = row.getLong("group_number");
        List<Long> priorities = mConflictPriorities.get(groupNumber);
        // The first row of a group seeds the list with its priority job.
        if (priorities == null)
        {
          priorities = new ArrayList<>();
          mConflictPriorities.put(groupNumber, priorities);
          priorities.add(priorityJobId);
        }
        priorities.add(yieldingJobId);
      }
      
    }
  }

  /**
   * Indicates if conflict exemptions are configured.
   * @return true if at least one conflict group is defined
   * @throws Database.DBException 
   */
  public boolean hasConflictsDefined() throws Database.DBException
  {
    buildJobConflictPriorities();
    return !mConflictPriorities.isEmpty();
  }
  
  /**
   * Get jobs conflicting (by priority sets) with the specified job id, including the id specified.
   * @param jobId the job id to find conflicts with
   * @return all jobs in conflict job sets with the jobId specified, plus the jobId itself.
   * @throws Database.DBException
   */
  public Set<Long> getConflictsIncludingSelf(Long jobId) throws Database.DBException
  {
    Set<Long> set = getConflicts(jobId);
    set.add(jobId);
    return set;
  }

  /**
   * Find all jobs conflicting (by priority sets) with the specified job id, excluding the id specified.
   * @param jobId the job id to find conflicts with
   * @return all jobs in conflict job sets with the jobId specified.
   * @throws Database.DBException 
   */
  public Set<Long> getConflicts(Long jobId) throws Database.DBException
  {
    this.buildJobConflictPriorities();
    Set<Long> set = new HashSet<Long>();

    // A job may appear in several groups; the result is the union of all of them.
    for (Map.Entry<Long, List<Long>> entry : mConflictPriorities.entrySet())
    {
      List<Long> conflictList = entry.getValue();
      int idx = conflictList.indexOf(jobId);
      if (idx >= 0)
      {
        set.addAll(conflictList);
        // Removed after addAll, so the job itself is excluded even if it appears in its own group.
        set.remove(jobId);
      }
    }
    return set;
  }

  /**
   * Returns at most one job per conflict group, in group order, followed by every ready job that
   * is in no group. Duplicate job ids keep only the first occurrence. A group that shares a job
   * with an earlier group's pick contributes nothing.
   */
  public List<JobHistoryBean> assignJobsToConflictSets(List<JobHistoryBean> readyJobs) throws Database.DBException
  {
    buildJobConflictPriorities();
    List<JobHistoryBean> orderedJobs = new ArrayList<>();
    // need to set up a map, in case the same job exists in the queued job list twice
    Map<Long, JobHistoryBean> jobMap = groupJobs(readyJobs);

    /*
     * Loop through the conflict set groups and create new sublists with matching jobs from the ready job list.
     */
    Set<Long> alreadySelected = new HashSet<Long>();
    for (Map.Entry<Long, List<Long>> entry : mConflictPriorities.entrySet())
    {
      List<Long> conflictJobIds = entry.getValue();
      JobHistoryBean match = selectConflictGroupJob(conflictJobIds, jobMap, alreadySelected);
      if (match != null)
      {
        orderedJobs.add(match);
      }
    }

     // Only jobs outside every conflict group remain here, because each group's ids are removed
     // whenever one of them is picked or skipped.
     orderedJobs.addAll(jobMap.values());
     return orderedJobs;
  }

  /**
   * Given all of the ready jobs of the same conflict group (determined by prioritized job id list) and
   * a set of jobs already selected from other groups: determine which job (if any) from the set should
   * be skipped (if a job of the same group had already been started) or selected (if none of the same
   * group have been, and at least one in this group is ready.)
   * @param conflictJobIds prioritized job ids of the conflict group
   * @param scheduledJobs ready jobs by job id
   * @param selected job ids already selected
   * @return the selected job, or null if none
   */
  private JobHistoryBean selectConflictGroupJob(
	List<Long> conflictJobIds,
    Map<Long, JobHistoryBean> scheduledJobs,
    Set<Long> selected)
  {

    // Jobs that sit in two groups link them. Once one group has supplied a job, an overlapping
    // later group is dropped entirely.
    boolean conflictsWithsSelected = containsAny(selected, conflictJobIds);

    if (conflictsWithsSelected)
    {// conflicts with jobs already selected, they are not applicable
      // Removing from keySet removes the map entries, so these jobs are not appended later.
      scheduledJobs.keySet().removeAll(conflictJobIds);
    }
    else
    {
      // Ids are in priority order, so the first ready one wins.
      for (Long candidateId : conflictJobIds)
      {
        JobHistoryBean match = scheduledJobs.get(candidateId);
        if (match != null)
        {
          selected.add(candidateId);
          // The lower-priority members of the group are removed so they don't reach the trailing
          // list.
          scheduledJobs.keySet().removeAll(conflictJobIds);
          return match;
        }
      }
    }
    return null;
  }

  /*
   * any of the items of searchList contained in targetSet?
   */
  private boolean containsAny(Set<Long> targetSet, List<Long> searchList)
  {
    for (Long id : targetSet)
    {
      if (searchList.contains(id))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the first bean per job id, in input order.
   */
  private Map<Long, JobHistoryBean> groupJobs(List<JobHistoryBean> readyJobs)
  {
    Map<Long, JobHistoryBean> map = new LinkedHashMap<>();
    for (JobHistoryBean b : readyJobs)
    {
      if (!map.containsKey(b.getJobId()))
      {
        map.put(b.getJobId(), b);
      }
    }
    return map;
  }

  protected List<Connection.Row> getJobConflictRows() throws Database.DBException
  {
	  return ThreadContext.get().executeQueryDisconnected(JOB_CONFLICT_GRAPHER);
  }

  /**
   * Defines a failure on attempt to label jobs in order to determine conflict prioritization.
   */
  public static class JobConflictException extends Exception
  {
	private static final long serialVersionUID = 1L;

    private JobConflictException(String msg)
    {
      super(msg);
    }
  }
}

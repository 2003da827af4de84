/*
 * Builds the JSON model shared by the conflict list and update endpoints. Every job is read in
 * nickname order. The configured conflict groups are described in their stored order, and jobs
 * that belong to no group are listed separately. Subclasses call describeConflicts and wrap its
 * map in a view.
 */
package com.renvilia.ops.rest.job.conflict;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConflictsAction extends RestAction {

   protected Map<String, Object> describeConflicts() throws Database.DBException {
      List<JobBean> allJobBeanRows = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc());

      // prepare output
      List<List<Map<String, Object>>> conflictJobs = new ArrayList<List<Map<String, Object>>>();
      Map<Long, JobBean> jobMap = BeanUtil.toMap(allJobBeanRows);
      Set<Long> toRemove = new HashSet<Long>();
      for (List<Long> group : ConflictConfigurator.get().getGroupedOrderedConflicts()) {
         List<Map<String, Object>> jobs = new ArrayList<Map<String, Object>>(group.size());
         for (Long id : group) {
            JobBean job = jobMap.get(id);
            jobs.add(describeSimpleJob(job));
            toRemove.add(id);
         }
         conflictJobs.add(jobs);
      }
      // Removal waits until every group has been walked, so an id listed in more than one group is
      // still found by jobMap.get each time. The ids left in the map are the ungrouped jobs, which
      // the next loop lists in nickname order.
      jobMap.keySet().removeAll(toRemove);
      List<Map<String, Object>> nonConflictJobs = new ArrayList<Map<String, Object>>();
      for (JobBean j : allJobBeanRows) {
         if (jobMap.containsKey(j.getPrimaryKeyId())) {
            nonConflictJobs.add(describeSimpleJob(j));
         }
      }

      // return json map
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      map.put("conflictJobs", conflictJobs);
      map.put("nonConflictJobs", nonConflictJobs);
      return map;
   }
}

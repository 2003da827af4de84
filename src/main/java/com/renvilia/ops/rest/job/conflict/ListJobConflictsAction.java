/*
 * Answers for one job, given by the jobId property, with the conflict group that contains it. All
 * jobs are loaded in nickname order to resolve ids. The first configured group holding the id is
 * found, and each of its members is described in group order. An unknown job id yields a null
 * view.
 */
package com.renvilia.ops.rest.job.conflict;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.config.ConflictConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class ListJobConflictsAction extends RestAction {

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      List<JobBean> allJobBeanRows = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.asc());

      // grab job and all conflicts
      Map<Long, JobBean> jobMap = BeanUtil.toMap(allJobBeanRows);
      JobBean requestJob = jobMap.get(getJobId());
      if (requestJob == null) {
         return null;
      }
      List<Map<String, Object>> conflictJobs = new ArrayList<Map<String, Object>>();
      // The group contains the requested job itself, so that job appears in conflictJobs as well
      // as under job. A job in no group gives an empty conflictJobs list.
      List<Long> group = findGroup();
      for (Long id : group) {
         JobBean job = jobMap.remove(id);
         conflictJobs.add(describeSimpleJob(job));
      }

      // return json map
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      map.put("conflictJobs", conflictJobs);
      map.put("job", describeSimpleJob(requestJob));
      return new JsonView(map);
   }

   private List<Long> findGroup() throws Database.DBException {
      for (List<Long> group : ConflictConfigurator.get().getGroupedOrderedConflicts()) {
         // contains compares Long values with equals, so a boxed id matches the configured one
         // even when they are different instances.
         if (group.contains(getJobId())) {
            return group;
         }
      }
      return Collections.emptyList();
   }

   public Long getJobId() {
      return mJobId;
   }

   public void setJobId(Long jobId) {
      mJobId = jobId;
   }

   private Long mJobId;
}

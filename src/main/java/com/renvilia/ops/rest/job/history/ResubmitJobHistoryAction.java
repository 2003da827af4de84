/*
 * Resubmits the job runtime given by the jobHistoryId property and returns the new runtime under a
 * resubmission key. A missing runtime, reported as NoDataFoundException, gives a null view.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.Map;

@SuppressWarnings("serial")
public class ResubmitJobHistoryAction extends RestAction {

   public Long getJobHistoryId() {
      return mJobHistoryId;
   }

   public void setJobHistoryId(Long jobHistoryId) {
      mJobHistoryId = jobHistoryId;
   }

   @Override
   public JsonView process(RequestExtractor req) throws ValidationException, Database.DBException, ParameterException {
      JobHistoryBean history;
      try {
         history = JobHistoryBean.getJobHistoryBeanByPrimaryKey(getJobHistoryId());
      }
      catch (Database.NoDataFoundException ex) {
         return null;
      }
      // The stored revision is passed along with the id to the configurator's resubmitJobHistory,
      // which returns the new history row.
      JobHistoryBean resubmitted = JobConfigurator.get().resubmitJobHistory(history.getPrimaryKeyId(), history.getRevision());
      Map<String, Object> row = toRow(resubmitted, "jobHistoryId", "adHoc", "chainProcessed", "failuresProcessed");
      // The new row's primary key is added as jobRuntimeId, the name that the other runtime
      // responses use for a runtime id.
      row.put("jobRuntimeId", resubmitted.getPrimaryKeyId());
      return new JsonView(Collections.singletonMap("resubmission", row));
   }

   private Long mJobHistoryId;
}

/*
 * Lists runtimes of the job given by the jobId property. It returns a null view when loadJob finds
 * no such job, and otherwise delegates to ListHistoryAction.search with that id as the only job
 * filter.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

@SuppressWarnings("serial")
public class ListJobHistoryAction extends RestAction {

   public Long getJobId() {
      return mJobId;
   }

   public void setJobId(Long jobId) {
      mJobId = jobId;
   }

   @Override
   public JsonView process(RequestExtractor req) throws Exception {
      if (loadJob(getJobId()) == null) {
         return null;
      }
      return new ListHistoryAction().search(req, true, getJobId().toString());
   }

   private Long mJobId;
}

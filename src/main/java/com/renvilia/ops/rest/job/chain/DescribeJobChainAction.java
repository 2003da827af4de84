/*
 * Looks up the job chain named by the id set through setJobChainId and returns it as a JobChain
 * view, or no view when loadJobChain finds nothing.
 */
package com.renvilia.ops.rest.job.chain;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Rest action to describe job chain.
 * 
 */
public class DescribeJobChainAction extends AbstractJobChainAction {

  private Long mJobChainId = null;

  @Override
  public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {

    JobChainBean jobChain = loadJobChain(getJobChainId());
    // An unknown id gives a null view instead of an error.
    if (jobChain == null) {
      return null;
    }

    return new JsonView(describeJobChain(jobChain));
  }

  public Long getJobChainId() {
    return this.mJobChainId;
  }

  public void setJobChainId(Long jobChainId) {
    this.mJobChainId = jobChainId;
  }

}

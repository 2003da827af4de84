package com.renvilia.ops.rest.job.chain;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Rest action to delete a job chain.
 * 
 */
public class DeleteJobChainAction extends AbstractJobChainAction {

  private Long mJobChainId;

  @Override
  public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {
    // An id that names no chain returns no view. A null id also returns no view.
    if (getJobChainId() == null || loadJobChain(getJobChainId()) == null) {
      return null;
    }

    JobChainBean bean = ChainConfigurator.get().deleteChainingConfig(getJobChainId());
    // The response describes the chain bean returned by the delete call.
    JobChain chain = describeJobChain(bean);

    return new JsonView(chain);
  }

  /**
   * @return the jobChainId
   */
  public Long getJobChainId() {
    return mJobChainId;
  }

  /**
   * @param jobChainId the jobChainId to set
   */
  public void setJobChainId(Long jobChainId) {
    mJobChainId = jobChainId;
  }

}

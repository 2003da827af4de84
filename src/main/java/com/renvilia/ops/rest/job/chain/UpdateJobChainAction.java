/*
 * Saves a job chain from a request body. It checks that the CONDITIONAL trigger state and result
 * conditions are supplied together, turns each trigger state into a JobChainModeBean with its
 * condition children, and hands them to ChainConfigurator.saveChainingConfig. The reply describes
 * the returned bean with the base class conversion, which reads back the newline-joined condition
 * values written here.
 */
package com.renvilia.ops.rest.job.chain;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobChainCondition;
import com.renvilia.ops.api.bean.job.JobChainUpdateRequest;
import com.renvilia.ops.api.enums.JobChainStatus;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rest action to update a job chain.
 * 
 */
public class UpdateJobChainAction extends AbstractJobChainAction {

  private Long mJobChainId;

  @Override
  public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {
    // A set id that names no chain gives no view; a null id skips this check and is passed to
    // saveChainingConfig as null.
    if (getJobChainId() != null && loadJobChain(getJobChainId()) == null) {
      return null;
    }
    JobChainUpdateRequest body = buildRequestBody(JobChainUpdateRequest.class, req);

    // Together these checks make conditions present exactly when CONDITIONAL is chosen, which
    // buildChainModes relies on when it iterates the conditions.
    if (body.getTriggerStates().contains(JobChainStatus.CONDITIONAL)) {
      if (body.getResultConditions() == null || body.getResultConditions().isEmpty()) {
        throw new ValidationException("Conditional trigger state was selected but result conditions were not supplied.");
      }
    } else {
      if (body.getResultConditions() != null && !body.getResultConditions().isEmpty()) {
        throw new ValidationException("Result conditions were supplied but the Conditional trigger state was not selected.");
      }
    }

    List<JobChainModeBean> chainModes = buildChainModes(body);

    JobChainBean bean = ChainConfigurator.get().saveChainingConfig(getJobChainId(), body.getSourceJobId(),
        body.getTargetJobId(), body.isActive(), body.getSchedule(), chainModes, body.getDescription());

    JobChain chain = describeJobChain(bean);

    return new JsonView(chain);
  }

  private List<JobChainModeBean> buildChainModes(JobChainUpdateRequest body) throws Database.DBException, ValidationException {
    List<JobChainModeBean> chainModes = new ArrayList<JobChainModeBean>();
    for (JobChainStatus jcs : body.getTriggerStates()) {
      // Maps the API status to the bean status by name.
      JobChainModeBean.Status status = valueOfJobChainStatus(jcs == null ? null : jcs.name());

      JobChainModeBean bean = new JobChainModeBean();

      if (JobChainModeBean.Status.CONDITIONAL.equals(status)) {
        // Each condition is added to the CONDITIONAL mode bean after it passes validate.
        for (JobChainCondition cond : body.getResultConditions()) {
          JobChainModeConditionBean conditionObj = new JobChainModeConditionBean();

          validate(cond);

          conditionObj.setContextKey(cond.getVariableName());
          conditionObj.setOperator(JobChainModeConditionBean.Operator.valueOf(cond.getOperator().name()));
          List<String> conditionValues = cond.getValues() == null ? Collections.<String> emptyList() : cond.getValues();
          // Values are stored newline-joined, the form describeJobChain splits back: ["a","b"]
          // becomes "a\nb", and a null list is joined as an empty list.
          conditionObj.setValue(StringUtil.join(conditionValues, "\n"));

          bean.addJobChainModeConditionBeanChildByJobChainModeId(conditionObj);
        }
      }
      // The status is set after the children are attached; modes other than CONDITIONAL carry no
      // conditions.
      bean.setStatus(status);
      chainModes.add(bean);
    }
    return chainModes;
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

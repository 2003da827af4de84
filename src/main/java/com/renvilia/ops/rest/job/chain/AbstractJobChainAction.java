/*
 * Shared base for job chain actions that converts a stored JobChainBean and its mode and condition
 * children into the JobChain reply object. Modes are sorted by status first. Trigger states come
 * from every mode, and result conditions come only from modes whose status is CONDITIONAL.
 */
package com.renvilia.ops.rest.job.chain;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobChainCondition;
import com.renvilia.ops.api.enums.JobChainConditionOperator;
import com.renvilia.ops.api.enums.JobChainStatus;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobChainModeConditionBean;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractJobChainAction extends RestAction {

  protected JobChain describeJobChain(JobChainBean bean) throws Database.DBException {
    List<JobChainModeBean> chainModes = bean.getJobChainModeBeanChildrenByJobChainId();
    // Sorts modes by the status enum's declared order, which fixes the order in which
    // getResultConditions walks them.
    Collections.sort(chainModes, new Comparator<JobChainModeBean>() {
      @Override
      public int compare(JobChainModeBean first, JobChainModeBean second) {
        return first.getStatus().compareTo(second.getStatus());
      }
    });

    // A null chainingEnabled flag is reported as inactive.
    JobChain chain = new JobChain()
        .withActive(Boolean.TRUE.equals(bean.getChainingEnabled()))
        .withJobChainId(bean.getPrimaryKeyId())
        .withSchedule(bean.getChainingSchedule())
        .withSourceJob(describeSimpleJobTyped(bean.getSourceJob()))
        .withTargetJob(describeSimpleJobTyped(bean.getChainedToJob()))
        .withTriggerStates(getTriggerStates(chainModes))
        .withResultConditions(getResultConditions(chainModes))
        .withDescription(bean.getDescription());

    return chain;
  }

  private Set<JobChainStatus> getTriggerStates(List<JobChainModeBean> chainModes) {
    // The TreeSet drops duplicate statuses and keeps them in JobChainStatus natural order; each
    // status is mapped by constant name, so valueOf throws if the two enums do not share that
    // name.
    TreeSet<JobChainStatus> set = new TreeSet<JobChainStatus>();
    for (JobChainModeBean jobChainModeBean : chainModes) {
      set.add(JobChainStatus.valueOf(jobChainModeBean.getStatus().name()));
    }
    return set;
  }

  private List<JobChainCondition> getResultConditions(List<JobChainModeBean> chainModes) throws Database.DBException {
    List<JobChainCondition> conditions = new ArrayList<JobChainCondition>();
    for (JobChainModeBean bean : chainModes) {
      if (bean.getStatus() == JobChainModeBean.Status.CONDITIONAL) {
        List<JobChainModeConditionBean> conds = BeanUtil.createSortedListById(bean.getJobChainModeConditionBeanChildrenByJobChainModeId());
        for (JobChainModeConditionBean condBean : conds) {
          // Stored values are one newline-joined string: "a\nb" becomes ["a","b"], and null or
          // empty becomes an empty list; split also drops trailing empty pieces, so "a\n" gives
          // ["a"].
          List<String> values = StringUtil.isEmpty(condBean.getValue()) ? Collections.<String> emptyList() : Arrays.asList(condBean.getValue().split("\n"));
          // The operator is mapped by constant name, so a stored operator with no matching API
          // constant throws.
          JobChainCondition cond = new JobChainCondition()
              .withVariableName(condBean.getContextKey())
              .withOperator(JobChainConditionOperator.valueOf(condBean.getOperator().name()))
              .withValues(values);
          conditions.add(cond);
        }
      }
    }
    return conditions;
  }

}

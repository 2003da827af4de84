/*
 * Lists job chains, optionally filtered by the active, sourceJobId and targetJobId request
 * parameters. All chain rows are loaded, ordered by source job id and then target job id, and
 * filtered in memory before each match is described.
 */
package com.renvilia.ops.rest.job.chain;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.job.JobChain;
import com.renvilia.ops.api.bean.job.JobChainListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rest action for listing job chains.
 * 
 */
public class ListJobChainsAction extends AbstractJobChainAction {

  @Override
  public JsonView process(RequestExtractor req) throws Database.DBException, ValidationException {

    Boolean active = (req.getParameter("active") == null) ? null : Boolean.valueOf(req.getParameter("active"));
    // An absent parameter means no filter; a non-numeric id makes Long.valueOf throw
    // NumberFormatException, and any active value other than "true" (ignoring case) means false.
    Long sourceJobId = (req.getParameter("sourceJobId") == null) ? null : Long.valueOf(req.getParameter("sourceJobId"));
    Long targetJobId = (req.getParameter("targetJobId") == null) ? null : Long.valueOf(req.getParameter("targetJobId"));
    List<JobChain> chains = new ArrayList<JobChain>();
    List<JobChainBean> chainRows = JobChainBean.getAllJobChainBeanRows(JobChainBean.Columns.SOURCE_JOB_ID.asc(), JobChainBean.Columns.CHAINED_TO_JOB_ID.asc());
    for (JobChainBean jobChainBean : chainRows) {
      if (matchesArgs(jobChainBean, active, sourceJobId, targetJobId)) {
        chains.add(describeJobChain(jobChainBean));
      }
    }
    JobChainListing listing = new JobChainListing().withJobChains(chains);
    return new JsonView(listing);
  }

  private boolean matchesArgs(JobChainBean jc, Boolean active, Long sourceJobId, Long targetJobId) {
    // All given filters must match: active=false with sourceJobId=5 keeps only disabled chains
    // from job 5, and a row whose enabled flag is null matches neither true nor false.
    return (active == null || active.equals(jc.getChainingEnabled()))
        && (sourceJobId == null || sourceJobId.equals(jc.getSourceJobId()))
        && (targetJobId == null || targetJobId.equals(jc.getChainedToJobId()));
  }

}

/*
 * Loads the job whose id was set on the action and renders it with describeJob, the same view
 * CreateJobAction returns after a create.
 */
package com.renvilia.ops.rest.job;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * action for describing a job
 *
 * @see RestAction
 */
public class DescribeJobAction extends RestAction {

    private Long mJobId;

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        JobBean job = loadJob(getJobId());
        // An unknown job id yields a null view.
        if (job == null) {
            return null;
        }
        return describeJob(job);
    }

    public Long getJobId() {
        return mJobId;
    }

    public void setJobId(Long jobId) {
        mJobId = jobId;
    }
}

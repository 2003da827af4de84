package com.renvilia.ops.rest.job;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * action for deleting a job
 *
 * @see RestAction
 */
public class DeleteJobAction extends RestAction {

    private Long mJobId;

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        // Cascade happens only when the cascade parameter equals "true" in any case; a missing or
        // different value means no cascade.
        boolean cascade = "true".equalsIgnoreCase(req.getParameter("cascade"));

        // load + describe the job
        JobBean job = loadJob(getJobId());
        if (job == null) {
            return null;
        }
        // The view is built before the delete, so the response shows the job as it stood.
        JsonView described = describeJob(job);

        // create existing job definition + delete job
        // Only the id and the revision read above are needed to delete.
        ExistingJobDefinition def = new ExistingJobDefinition();
        def.setJobId(job.getPrimaryKeyId());
        def.setRevision(job.getRevision().getRevision());
        JobConfigurator.get().deleteJob(def, cascade, true);

        return described;
    }

    public Long getJobId() {
        return mJobId;
    }

    public void setJobId(Long jobId) {
        mJobId = jobId;
    }
}

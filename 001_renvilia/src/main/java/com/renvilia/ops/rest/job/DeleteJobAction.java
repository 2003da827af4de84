package com.renvilia.ops.rest.job;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.job.config.ExistingJobDefinition;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * action for deleting a job
 *
 * @see RestAction
 */
public class DeleteJobAction extends RestAction {

    private Long mJobId;

    @Override
    public JsonView process(Request req, User user) throws Database.DBException, ValidationException {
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
        ExistingJobDefinition def = new ExistingJobDefinition(job.getPrimaryKeyId(), job.getRevision(), job.getNickname(), job.getJobClass(), null, job.getPickupBufferMinutes(), null, null, null, null);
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

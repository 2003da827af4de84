/*
 * Creates a job from a JSON request body. Missing fields get defaults, body enums are converted to
 * internal types, and everything is passed as one NewJobDefinition to the JobConfigurator
 * singleton's addJob. The stored job is then rendered through describeJob, so the response has the
 * same shape as a describe request.
 */
package com.renvilia.ops.rest.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.JobCreationRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.List;

/**
 * action for creating a job
 *
 * @see RestAction
 */
public class CreateJobAction extends RestAction {

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        // build request body
        JobCreationRequest body = buildRequestBody(JobCreationRequest.class, req);
        // defaults + sane conversion
        DateTime start = body.getEffectiveDate() == null ? JobConfigurator.get().getNextSchedulableDateTime() : body.getEffectiveDate();
        // A missing end date becomes END_OF_TIME, which leaves the job without an end. A missing
        // effective date, just above, falls back to the configurator's next schedulable time.
        DateTime end = body.getEndDate() == null ? JobConfigurator.END_OF_TIME : body.getEndDate();
        // Body enums become internal enum values here, before addJob writes anything.
        JobBean.RecoveryType recoveryType = valueOfRecoveryType(body.getRecoveryType() == null ? null : body.getRecoveryType().name());
        // The state is converted by enum name, so a body without a state passes null to
        // valueOfJobStatus, as the recovery type does above.
        JobStateBean.JobStatus state = valueOfJobStatus(body.getState() == null ? null : body.getState().name());
        // A null list becomes an empty immutable list.
        List<String> hosts = body.getHosts() == null ? Collections.<String> emptyList() : body.getHosts();
        String minDuration = body.getMinExecutionDuration();
        String maxDuration = body.getMaxExecutionDuration();
        // create job definition + add job
        NewJobDefinition def = new NewJobDefinition(body.getNickname(), body.getJobClass(), recoveryType, body.getPickupBufferMinutes(), start, end, state,
                body.getSchedule(), hosts, getParameters(body.getParameters()), minDuration, maxDuration, body.isChainAll(), body.getAutoRetryCount(),
                body.getCustomCalendarId(), body.getAutoRetryInterval(), body.getAutoRetryIntervalExponent(), body.isHostPreference(),
                Boolean.TRUE.equals(body.isAutoInterrupt()), body.getFolder());
        // autoInterrupt is compared with Boolean.TRUE, so a null value counts as false. addJob
        // returns the saved bean that describeJob renders.
        JobBean job = JobConfigurator.get().addJob(def);
        return describeJob(job);
    }
}

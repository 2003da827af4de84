package com.renvilia.ops.rest.job;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.config.NewJobDefinition;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.action.Validator;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * action for creating a job
 *
 * @see RestAction
 */
public class CreateJobAction extends RestAction {

    @Override
    public JsonView process(Request req, User user) throws ValidationException, Database.DBException {
        // build request body
        RequestBody body = buildRequestBody(RequestBody.class, req);
        // defaults + sane conversion
        DateTime start = body.getEffectiveDate() == null ? JobConfigurator.get().getNextSchedulableDateTime() : body.getEffectiveDate();
        // Omitted dates get defaults: the start becomes the next schedulable time and the end
        // becomes END_OF_TIME.
        DateTime end = body.getEndDate() == null ? JobConfigurator.END_OF_TIME : body.getEndDate();
        // Body strings become enum values here, before addJob writes anything.
        JobBean.RecoveryType recoveryType = valueOfRecoveryType(body.getRecoveryType());
        JobStateBean.JobStatus state = valueOfJobStatus(body.getState());
        // A null array becomes an empty immutable list; Arrays.asList wraps the request array
        // instead of copying it.
        List<String> hosts = body.getHosts() == null ? Collections.<String> emptyList() : Arrays.asList(body.getHosts());
        // Durations are passed on as raw strings and are not parsed here.
        String minDuration = body.getMinExecutionDuration();
        String maxDuration = body.getMaxExecutionDuration();
        // create job definition + add job
        NewJobDefinition def = new NewJobDefinition(body.getNickname(), body.getJobClass(), recoveryType, body.getPickupBufferMinutes(), start, end, state, body.getSchedule(), hosts, body.getParameters(), minDuration, maxDuration);
        // The bean returned by addJob is the one described in the response.
        JobBean job = JobConfigurator.get().addJob(def);
        return describeJob(job);
    }

    /**
     * value object for request body
     */
    public static class RequestBody {
        /**
         * jobClass, nickname, pickupBufferMinutes, recoveryType and state are required; only
         * schedule and hosts are optional among the annotated fields.
         */
        @Validator.FieldProperty(displayName = "jobClass", maxLength = 255, required = true)
        private String mJobClass;
        @Validator.FieldProperty(displayName = "nickname", maxLength = 50, required = true)
        private String mNickname;
        @Validator.FieldProperty(displayName = "pickupBufferMinutes", maxLength = 4, required = true)
        private Long mPickupBufferMinutes;
        @Validator.FieldProperty(displayName = "recoveryType", maxLength = 10, required = true)
        private String mRecoveryType;
        @Validator.FieldProperty(displayName = "state", maxLength = 50, required = true)
        private String mState;
        @Validator.FieldProperty(displayName = "schedule", maxLength = 255, required = false)
        private String mSchedule;
        /**
         * Dates, parameters and durations carry no FieldProperty, so the validator neither
         * requires nor length-checks them.
         */
        private DateTime mEffectiveDate;
        private DateTime mEndDate;
        @Validator.FieldProperty(displayName = "hosts", maxLength = 50, required = false)
        private String[] mHosts;
        private JobParameter[] mParameters;
        private String mMinExecutionDuration;
        private String mMaxExecutionDuration;

        public String getNickname() {
            return mNickname;
        }

        public void setNickname(String nickname) {
            mNickname = nickname;
        }

        public String getJobClass() {
            return mJobClass;
        }

        public void setJobClass(String jobClass) {
            mJobClass = jobClass;
        }

        public String getRecoveryType() {
            return mRecoveryType;
        }

        public void setRecoveryType(String recoveryType) {
            mRecoveryType = recoveryType;
        }

        public Long getPickupBufferMinutes() {
            return mPickupBufferMinutes;
        }

        public void setPickupBufferMinutes(Long pickupBufferMinutes) {
            mPickupBufferMinutes = pickupBufferMinutes;
        }

        public String getState() {
            return mState;
        }

        public void setState(String state) {
            mState = state;
        }

        public String getSchedule() {
            return mSchedule;
        }

        public void setSchedule(String schedule) {
            mSchedule = schedule;
        }

        public DateTime getEffectiveDate() {
            return mEffectiveDate;
        }

        public void setEffectiveDate(DateTime effectiveDate) {
            mEffectiveDate = effectiveDate;
        }

        public DateTime getEndDate() {
            return mEndDate;
        }

        public void setEndDate(DateTime endDate) {
            mEndDate = endDate;
        }

        public String[] getHosts() {
            return mHosts;
        }

        public void setHosts(String[] hosts) {
            mHosts = hosts;
        }

        public JobParameter[] getParameters() {
            return mParameters;
        }

        public void setParameters(JobParameter[] parameters) {
            mParameters = parameters;
        }

        public String getMinExecutionDuration() {
            return mMinExecutionDuration;
        }

        public void setMinExecutionDuration(String minExecutionDuration) {
            mMinExecutionDuration = minExecutionDuration;
        }

        public String getMaxExecutionDuration() {
            return mMaxExecutionDuration;
        }

        public void setMaxExecutionDuration(String maxExecutionDuration) {
            mMaxExecutionDuration = maxExecutionDuration;
        }
    }
}

/*
 * A read-only view of one chained runtime. It has getters but no setters and only the default
 * constructor, so its fields are filled by something other than its own methods.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.bean.job.Job;

/**
 * A runtime linked through a job chain
 */
public class ChainLink {

    private Long jobRuntimeId;

    private DateTime scheduledTime;

    private String trigger;

    private String detail;

    /**
     * Typed as the API bean Job, not com.renvilia.ops.api.Job.
     */
    private Job job;

    public Long getJobRuntimeId() {
        return jobRuntimeId;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getDetail() {
        return detail;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public String toString() {
        return "ChainLink [" + "jobRuntimeId=" + jobRuntimeId + ", " + "scheduledTime=" + scheduledTime + ", " + "trigger=" + trigger + ", " + "detail=" + detail + ", " + "job=" + job + "]";
    }
}

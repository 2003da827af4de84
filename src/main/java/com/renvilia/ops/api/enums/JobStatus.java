package com.renvilia.ops.api.enums;

/**
 * Status of a job schedule. The names equal those of the internal job statuses, which they are
 * converted to by name.
 */
public enum JobStatus {
    /** The job does not run */
    DISABLED,
    /** The job runs only when submitted or chained */
    UNSCHEDULED_ACTIVE,
    /** The job runs on its schedule */
    ENABLED,
    /** The job runs only when chained */
    CHAIN_ACTIVE,
    /** The job runs once at the schedule's effective date */
    AD_HOC_ACTIVE;
}

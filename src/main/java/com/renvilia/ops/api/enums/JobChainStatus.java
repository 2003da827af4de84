package com.renvilia.ops.api.enums;

/** A job chain status */
public enum JobChainStatus {
    /** Chain was skipped */
    CHAIN_SKIPPED,
    /** Chain was abandoned */
    ABANDONED,
    /** Chain was overlapped */
    OVERLAPPED,
    /** Chain's last job submission resulted in death */
    DIED,
    /** If all jobs in the chain are completed */
    COMPLETED,
    /** If all jobs in the chain are failed */
    FAILED,
    /** Chain was missed */
    MISSED,
    /** If some jobs are failed and we are waiting on conditional jobs to finish */
    CONDITIONAL;

}

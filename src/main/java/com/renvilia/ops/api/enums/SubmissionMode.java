package com.renvilia.ops.api.enums;

/** The type of submission that was done */
public enum SubmissionMode {
    /** Job was submitted via a job chain */
    CHAIN_SUBMISSION,
    /** Job was submitted after a conflict recovery */
    CONFLICTED_RECOVERY;
}

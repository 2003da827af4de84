package com.renvilia.ops.api.enums;

/** Subscription job status */
public enum SubscriptionJobStatus {
    /** Job was completed */
    COMPLETED,
    /** Subscription job was conditional */
    CONDITIONAL,
    /** Subscription job died */
    DIED,
    /** Subscription job failed */
    FAILED,
    /** Subscription job is a recovery submission */
    RECOVERY;
}

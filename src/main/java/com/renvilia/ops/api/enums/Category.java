package com.renvilia.ops.api.enums;

/**
 * List of plugin-able topics available to customize.
 */
public enum Category {
    /** Groups system parameters */
    SYSTEM_PARAMETER,
    /** Groups queues */
    QUEUE,
    /** Groups scheduled jobs */
    JOB,
    /** Groups scheduled job chains */
    JOB_CHAIN,
    /** Groups job configurations */
    JOB_CONFIG,
    /** Groups job runs */
    JOB_RUN,
    /** Groups job queuer module items */
    JOB_QUEUER,
    /** Groups job recovery module items */
    JOB_RECOVERY,
    /** Groups job spawner module items */
    JOB_SPAWNER,
    /** Groups items related to the Ops licence */
    LICENCE,
    /** Groups items related to downstream component dispatch */
    DISPATCH,
    /** Groups custom dashboard items */
    DASHBOARD;
}

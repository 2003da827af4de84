package com.renvilia.ops.job;

/**
 * A job that may be interrupted; it is told just before the interruption.
 */
public interface InterruptableJob extends SchedulableJob {
    void beforeInterrupt();
}

package com.renvilia.ops.job;

import com.renvilia.jdk.lang.DateTime;

import java.util.concurrent.Callable;

/**
 * Simple interface for the spawned jobs, i.e. the real tasks being run.  Currently functions no differently than a {@link java.util.concurrent.Callable}.
 */
public interface SpawnedJobRunnable extends Callable<Void> {

    /**
     * The completion time of the job.
     */
    DateTime getCompletionTime();

    /** Identifies the job class being executed. */
    Class<? extends SchedulableJob> getSchedulableJobClass();
}

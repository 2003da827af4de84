package com.renvilia.ops.job;

/**
 * <p>
 * Interface for jobs that wish to be notified before a job interruption.
 * </p>
 */
public interface InterruptableContextJob extends SchedulableJob {
  /**
   * Informs the job its about to be interrupted
   * 
   * @param context {@link Context}
   */
  void beforeInterrupt(Context context);
}

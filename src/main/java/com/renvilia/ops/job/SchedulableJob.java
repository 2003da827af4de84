package com.renvilia.ops.job;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A job the scheduler can run. A class that does not implement this interface can still be run
 * when it carries {@link Schedulable} and has public {@link ScheduledRun} methods.
 */
public interface SchedulableJob {
    void execute(Context context) throws Exception;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Schedulable {
    }

    /**
     * Marks a no-argument method run by the scheduler; methods run in ascending executionOrder.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ScheduledRun {
        int executionOrder() default 0;
    }
}

package com.renvilia.ops.job;

import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.parameter.ParameterException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * A job that adds parameters generated from its configured ones.
 */
public interface ConfigGeneratingJob extends SchedulableJob {
    List<JobParameter> getExtraJobParameters(JobConfig config) throws ParameterException;

    /**
     * Placed on getExtraJobParameters: names defined parameters that are generated and so not
     * offered for configuration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface GeneratedParameter {
        String[] names();
    }
}

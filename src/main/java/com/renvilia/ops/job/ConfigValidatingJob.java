package com.renvilia.ops.job;

import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

/**
 * A job that validates its own configuration once the values and defaults are loaded.
 */
public interface ConfigValidatingJob extends SchedulableJob {
    void validateConfig(JobConfig config) throws ValidationException, ParameterException;
}

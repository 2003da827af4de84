package com.renvilia.ops.job.param;

import java.util.Map;

/**
 * What is known of a job class found by a classpath scan in a forked JVM, where the class is not
 * on the scheduler's own classpath.
 */
public class JobMetadata {
    private String mClassName;
    private String mDescription;
    private boolean mInterruptable;
    private boolean mScriptJob;
    private Map<String, DefinedParameter> mParameters;

    public JobMetadata() {
    }

    public JobMetadata(String className, String description, boolean interruptable, boolean scriptJob, Map<String, DefinedParameter> parameters) {
        mClassName = className;
        mDescription = description;
        mInterruptable = interruptable;
        mScriptJob = scriptJob;
        mParameters = parameters;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isInterruptable() {
        return mInterruptable;
    }

    public boolean isScriptJob() {
        return mScriptJob;
    }

    public Map<String, DefinedParameter> getParameters() {
        return mParameters;
    }
}

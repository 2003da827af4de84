package com.renvilia.ops.job.config;

import com.renvilia.ops.action.job.ParamWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A job class's description with its defined parameters and the custom (undefined) parameters
 * configured on a job.
 */
public class JobParameterDetail {
    private String mJobDescription;
    private final List<ParamWrapper> mDefinedParameters = new ArrayList<>();
    private final List<ParamWrapper> mCustomParameters = new ArrayList<>();

    public String getJobDescription() {
        return mJobDescription;
    }

    public void setJobDescription(String jobDescription) {
        mJobDescription = jobDescription;
    }

    public List<ParamWrapper> getDefinedParameters() {
        return mDefinedParameters;
    }

    public List<ParamWrapper> getCustomParameters() {
        return mCustomParameters;
    }
}

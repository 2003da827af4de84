/*
 * Pairs one ordinal number with the configuration parameters to use for it. Instances are built
 * through setters or through chained with methods that return this.
 */
package com.renvilia.ops.api.bean.schedule;

import com.renvilia.ops.api.bean.job.ConfigurationParameter;

import java.util.List;

/**
 * Parameter configuration for a particular ordinal of a job.
 * 
 */
public class OrdinalConfigurationParameters {

    /**
     * Both fields start null. Because ordinal is a boxed Long, an unset ordinal stays null rather
     * than 0. With no toString override, these objects print as class name and hash code inside
     * Schedule's output.
     */
    private List<ConfigurationParameter> parameters;
    private Long ordinal;
    
    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }
    public void setParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }
    public OrdinalConfigurationParameters withParameters(List<ConfigurationParameter> parameters) {
        this.parameters = parameters;
        return this;
    }
    public Long getOrdinal() {
        return ordinal;
    }
    public void setOrdinal(Long ordinal) {
        this.ordinal = ordinal;
    }
    public OrdinalConfigurationParameters withOrdinal(Long ordinal) {
        this.ordinal = ordinal;
        return this;
    }

}

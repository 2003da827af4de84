/*
 * Holds a list of JobChain objects; the getter, setter and chaining with-method all read or
 * replace the same list reference without copying it.
 */
package com.renvilia.ops.api.bean.job;

import java.util.List;

/**
 * List of {@link JobChain JobChains}
 */
public class JobChainListing {

    private List<JobChain> jobChains;

    /** @see JobChainListing#jobChains */
    public List<JobChain> getJobChains() {
        return jobChains;
    }

    public void setJobChains(List<JobChain> jobChains) {
        this.jobChains = jobChains;
    }

    public JobChainListing withJobChains(List<JobChain> jobChains) {
        this.jobChains = jobChains;
        return this;
    }

    @Override
    public String toString() {
        return "JobChainListing [jobChains=" + jobChains + "]";
    }

}

/*
 * Carries three optional filters: a source job id, a target job id and an active flag. A caller
 * sets them through plain setters or through with-methods that return this for chaining, then
 * passes the object on. Nothing here checks or combines the values.
 */
package com.renvilia.ops.api.bean.job;

/**
 * Options which determine which {@link JobChain JobChains} will be listed
 */
public class JobChainListingParameters {

    /**
     * Boxed Long, so it can stay null when this filter is not set; unboxing a null into a
     * primitive long throws NullPointerException.
     */
    private Long sourceJobId;

    private Long targetJobId;

    /**
     * Boolean rather than boolean, so there are three states: true, false and null.
     */
    private Boolean active;

    /** @see JobChainListingParameters#sourceJobId */
    public Long getSourceJobId() {
        return sourceJobId;
    }

    public void setSourceJobId(Long sourceJobId) {
        this.sourceJobId = sourceJobId;
    }

    public JobChainListingParameters withSourceJobId(Long sourceJobId) {
        this.sourceJobId = sourceJobId;
        return this;
    }

    /** @see JobChainListingParameters#targetJobId */
    public Long getTargetJobId() {
        return targetJobId;
    }

    public void setTargetJobId(Long targetJobId) {
        this.targetJobId = targetJobId;
    }

    public JobChainListingParameters withTargetJobId(Long targetJobId) {
        this.targetJobId = targetJobId;
        return this;
    }

    /** @see JobChainListingParameters#active */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public JobChainListingParameters withActive(Boolean active) {
        this.active = active;
        return this;
    }

    @Override
    public String toString() {
        return "JobChainListingParameters [sourceJobId=" + sourceJobId + ", targetJobId=" + targetJobId + ", active="
                + active + "]";
    }

}

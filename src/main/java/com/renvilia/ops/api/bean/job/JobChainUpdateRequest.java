/*
 * Adds a source job id and a target job id to the fields inherited from
 * AbstractJobChainUpdateRequest, and passes itself as that class's type argument. Both ids carry
 * Validator annotations marked required. Setters and with-methods assign them directly, and the
 * with-methods return this for chaining.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.suite.action.Validator;

/**
 * State required to update an existing {@link JobChain}
 */
public class JobChainUpdateRequest extends AbstractJobChainUpdateRequest<JobChainUpdateRequest> {

    /** Job that will be chained */
    @Validator.FieldProperty(displayName = "sourceJobId", maxLength = 0, required = true)
    protected Long sourceJobId;

    /** Job that chained job will trigger */
    @Validator.FieldProperty(displayName = "targetJobId", maxLength = 0, required = true)
    protected Long targetJobId;

    /** @see JobChain#sourceJobId */
    public Long getSourceJobId() {
        return sourceJobId;
    }

    public void setSourceJobId(Long sourceJobId) {
        this.sourceJobId = sourceJobId;
    }

    /**
     * Returns this object, so withSourceJobId(1L).withTargetJobId(2L) fills both ids on one
     * request.
     */
    public JobChainUpdateRequest withSourceJobId(Long sourceJobId) {
        this.sourceJobId = sourceJobId;
        return this;
    }

    /** @see JobChain#targetJobId */
    public Long getTargetJobId() {
        return targetJobId;
    }

    public void setTargetJobId(Long targetJobId) {
        this.targetJobId = targetJobId;
    }

    public JobChainUpdateRequest withTargetJobId(Long targetJobId) {
        this.targetJobId = targetJobId;
        return this;
    }

    @Override
    public String toString() {
        // Reads schedule, active, triggerStates and resultConditions straight from the inherited
        // fields rather than through getters.
        return "JobChain [sourceJobId=" + sourceJobId + ", targetJobId=" + targetJobId + ", schedule=" + schedule
                + ", active=" + active + ", triggerStates=" + triggerStates + ", resultConditions=" + resultConditions
                + "]";
    }

}

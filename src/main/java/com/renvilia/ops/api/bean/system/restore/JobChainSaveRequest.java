/*
 * Restore form of a job chain that identifies its source and target jobs by nickname. It adds
 * these to the schedule, active flag, trigger states and result conditions from the generic base.
 * Each with method routes through its setter and returns this, and toString prints all six values.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.job.AbstractJobChainUpdateRequest;

/**
 * Supports restoring a {@link JobChain}
 * 
 */
public class JobChainSaveRequest extends AbstractJobChainUpdateRequest<JobChainSaveRequest> {

    /**
     * Both nicknames start null. Nothing here checks that either one is set or that the two
     * differ.
     */
    private String sourceJobNickname;
    private String targetJobNickname;

    public String getSourceJobNickname() {
        return sourceJobNickname;
    }

    public void setSourceJobNickname(String sourceJobNickname) {
        this.sourceJobNickname = sourceJobNickname;
    }

    public JobChainSaveRequest withSourceJobNickname(String sourceJobNickname) {
        setSourceJobNickname(sourceJobNickname);
        return this;
    }

    public String getTargetJobNickname() {
        return targetJobNickname;
    }

    public void setTargetJobNickname(String targetJobNickname) {
        this.targetJobNickname = targetJobNickname;
    }

    public JobChainSaveRequest withTargetJobNickname(String targetJobNickname) {
        setTargetJobNickname(targetJobNickname);
        return this;
    }

    @Override
    public String toString() {
        return "JobChainSaveRequest [sourceJobNickname=" + sourceJobNickname + ", targetJobNickname=" + targetJobNickname + ", schedule=" + schedule + ", active=" + active + ", triggerStates="
                + triggerStates + ", resultConditions=" + resultConditions + "]";
    }

}

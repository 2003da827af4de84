package com.renvilia.ops.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored job together with its schedule states, as returned by {@link ObsidianAdministrator}.
 * It is a {@link Job}, so it can be passed back for update, delete or submission.
 */
public class JobConfiguration extends Job {

    private List<JobState> mJobStates = new ArrayList<JobState>();

    public JobConfiguration(Long jobId, Long version, String jobClass, String nickname, Long pickupBufferMinutes, String recoveryType,
                            Boolean chainAll, String minExecutionDuration, String maxExecutionDuration) {
        setJobId(jobId);
        setVersion(version);
        setJobClass(jobClass);
        setNickname(nickname);
        setPickupBufferMinutes(pickupBufferMinutes);
        setRecoveryType(recoveryType);
        setChainAll(Boolean.TRUE.equals(chainAll));
        setMinExecutionDuration(minExecutionDuration);
        setMaxExecutionDuration(maxExecutionDuration);
    }

    public List<JobState> getJobStates() {
        return mJobStates;
    }

    public void setJobStates(List<JobState> jobStates) {
        mJobStates = jobStates;
    }

    @Override
    public String toString() {
        return super.toString() + " jobStates=" + mJobStates;
    }
}

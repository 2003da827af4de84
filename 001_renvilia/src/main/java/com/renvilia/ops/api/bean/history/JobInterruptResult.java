package com.renvilia.ops.api.bean.history;

/**
 * Result of an interrupt request
 */
public class JobInterruptResult {

    private JobInterruption interruption;

    public JobInterruption getInterruption() {
        return interruption;
    }

    public void setInterruption(JobInterruption interruption) {
        this.interruption = interruption;
    }

    public JobInterruptResult withInterruption(JobInterruption interruption) {
        this.interruption = interruption;
        return this;
    }

    @Override
    public String toString() {
        return "JobInterruptResult [" + "interruption=" + interruption + "]";
    }
}

/*
 * Wraps one JobInterruption as an interrupt reply; no method sets it, so a new instance returns
 * null.
 */
package com.renvilia.ops.api.bean.history;

/**
 * Result of an interrupt request
 */
public class JobInterruptResult {

    private JobInterruption interruption;

    public JobInterruption getInterruption() {
        return interruption;
    }

    @Override
    public String toString() {
        return "JobInterruptResult [" + "interruption=" + interruption + "]";
    }
}

package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;

/**
 * Who asked to interrupt a runtime and when
 */
public class JobInterruption {

    private String requester;

    private DateTime requestTime;

    private DateTime interruptTime;

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public JobInterruption withRequester(String requester) {
        this.requester = requester;
        return this;
    }

    public DateTime getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(DateTime requestTime) {
        this.requestTime = requestTime;
    }

    public JobInterruption withRequestTime(DateTime requestTime) {
        this.requestTime = requestTime;
        return this;
    }

    public DateTime getInterruptTime() {
        return interruptTime;
    }

    public void setInterruptTime(DateTime interruptTime) {
        this.interruptTime = interruptTime;
    }

    public JobInterruption withInterruptTime(DateTime interruptTime) {
        this.interruptTime = interruptTime;
        return this;
    }

    @Override
    public String toString() {
        return "JobInterruption [" + "requester=" + requester + ", " + "requestTime=" + requestTime + ", " + "interruptTime=" + interruptTime + "]";
    }
}

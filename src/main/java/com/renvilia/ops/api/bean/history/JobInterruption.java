/*
 * Records who requested an interruption, when it was requested and when it took effect, as
 * read-only values. The class has no setters, so a new instance returns null from every getter,
 * and toString prints such fields as the text null.
 */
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

    public DateTime getRequestTime() {
        return requestTime;
    }

    public DateTime getInterruptTime() {
        return interruptTime;
    }

    @Override
    public String toString() {
        return "JobInterruption [" + "requester=" + requester + ", " + "requestTime=" + requestTime + ", " + "interruptTime=" + interruptTime + "]";
    }
}

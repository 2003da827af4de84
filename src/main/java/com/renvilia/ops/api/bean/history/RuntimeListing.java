/*
 * Holds one page of JobRuntime results, the start and end of the window it covers, and a key for
 * asking for the next page. All four fields are read-only and stay null on a new instance.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import java.util.List;

/**
 * One page of runtimes within the searched window
 */
public class RuntimeListing {

    private List<JobRuntime> runtimes;

    private String nextPageStartKey;

    private DateTime start;

    private DateTime end;

    public List<JobRuntime> getRuntimes() {
        return runtimes;
    }

    public String getNextPageStartKey() {
        return nextPageStartKey;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "RuntimeListing [" + "runtimes=" + runtimes + ", " + "nextPageStartKey=" + nextPageStartKey + ", " + "start=" + start + ", " + "end=" + end + "]";
    }
}

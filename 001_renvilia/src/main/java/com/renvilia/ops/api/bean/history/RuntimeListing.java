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

    public void setRuntimes(List<JobRuntime> runtimes) {
        this.runtimes = runtimes;
    }

    public RuntimeListing withRuntimes(List<JobRuntime> runtimes) {
        this.runtimes = runtimes;
        return this;
    }

    public String getNextPageStartKey() {
        return nextPageStartKey;
    }

    public void setNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
    }

    public RuntimeListing withNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
        return this;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public RuntimeListing withStart(DateTime start) {
        this.start = start;
        return this;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public RuntimeListing withEnd(DateTime end) {
        this.end = end;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimeListing [" + "runtimes=" + runtimes + ", " + "nextPageStartKey=" + nextPageStartKey + ", " + "start=" + start + ", " + "end=" + end + "]";
    }
}

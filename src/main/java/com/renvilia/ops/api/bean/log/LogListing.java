/*
 * Carries one page of log entries together with the key under which the following page starts, as
 * a bean with getters, setters and chaining with-methods.
 */
package com.renvilia.ops.api.bean.log;

import java.util.List;

public class LogListing {
    private List<Log> logs;
    /**
     * Held as a plain string and returned exactly as set; nothing here parses it.
     */
    private String nextPageStartKey;

    public List<Log> getLogs() {
        return logs;
    }

    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    public LogListing withLogs(List<Log> logs) {
        this.logs = logs;
        return this;
    }

    public String getNextPageStartKey() {
        return nextPageStartKey;
    }

    public void setNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
    }

    public LogListing withNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
        return this;
    }

    @Override
    public String toString() {
        return "LogListing [logs=" + logs + ", nextPageStartKey=" + nextPageStartKey + "]";
    }
}

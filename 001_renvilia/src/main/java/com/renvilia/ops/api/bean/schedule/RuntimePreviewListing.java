package com.renvilia.ops.api.bean.schedule;

import com.renvilia.jdk.lang.DateTime;
import java.util.List;

/**
 * Upcoming runtimes within the previewed window
 */
public class RuntimePreviewListing {

    private List<RuntimePreview> runtimes;

    /** True when more runtimes fall in the window than were returned */
    private boolean capped;

    private DateTime start;

    private DateTime end;

    public List<RuntimePreview> getRuntimes() {
        return runtimes;
    }

    public void setRuntimes(List<RuntimePreview> runtimes) {
        this.runtimes = runtimes;
    }

    public RuntimePreviewListing withRuntimes(List<RuntimePreview> runtimes) {
        this.runtimes = runtimes;
        return this;
    }

    public boolean isCapped() {
        return capped;
    }

    public void setCapped(boolean capped) {
        this.capped = capped;
    }

    public RuntimePreviewListing withCapped(boolean capped) {
        this.capped = capped;
        return this;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public RuntimePreviewListing withStart(DateTime start) {
        this.start = start;
        return this;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public RuntimePreviewListing withEnd(DateTime end) {
        this.end = end;
        return this;
    }

    @Override
    public String toString() {
        return "RuntimePreviewListing [" + "runtimes=" + runtimes + ", " + "capped=" + capped + ", " + "start=" + start + ", " + "end=" + end + "]";
    }
}

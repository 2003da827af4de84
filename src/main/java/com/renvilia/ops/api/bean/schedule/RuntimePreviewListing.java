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

    public boolean isCapped() {
        return capped;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "RuntimePreviewListing [" + "runtimes=" + runtimes + ", " + "capped=" + capped + ", " + "start=" + start + ", " + "end=" + end + "]";
    }
}

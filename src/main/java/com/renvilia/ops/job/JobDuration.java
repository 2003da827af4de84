/*
 * Formats the gap between two times once, at construction, into fixed text that getValue returns.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.lang.DateTime;

/**
 * The elapsed time of a run, for display, e.g. "1h 2m 3s" or "450ms" under a second.
 */
public class JobDuration {
    private final String mValue;

    public JobDuration(DateTime pickupTime, DateTime endTime) {
        // An end before the pickup counts as zero, which gives "0ms".
        long millis = Math.max(0, endTime.getMillis() - pickupTime.getMillis());
        long seconds = millis / 1000;
        if (seconds == 0) {
            mValue = millis + "ms";
        } else {
            long hours = seconds / 3600;
            long minutes = seconds % 3600 / 60;
            StringBuilder sb = new StringBuilder();
            if (hours > 0) {
                sb.append(hours).append("h ");
            }
            // Minutes show whenever hours do, so 3605 seconds gives "1h 0m 5s" and 3723 seconds
            // gives "1h 2m 3s".
            if (hours > 0 || minutes > 0) {
                sb.append(minutes).append("m ");
            }
            mValue = sb.append(seconds % 60).append('s').toString();
        }
    }

    public String getValue() {
        return mValue;
    }
}

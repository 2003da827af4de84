package com.renvilia.ops.event;

import com.renvilia.jdk.util.StringUtil;

/**
 * Event levels, most severe first: subscriptions compare levels by their order.
 */
public enum Level {
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE;

    public String getDisplayName() {
        return StringUtil.getDisplayName(this);
    }
}

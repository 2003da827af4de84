package com.renvilia.ops.api.enums;

/**
 * Levels of logging.
 * 
 *
 */
public enum LogLevel {
    /**
     * Listed from most to least severe, FATAL first.
     */
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE;
}

/*
 * Describes one system log entry: a primitive id, event time, category, level, host name, summary
 * and message. Unlike the read-only history beans, every field here has a setter and a
 * with-method. The with-methods assign the field and return this same instance, so an entry can be
 * built in one chain such as new Log().withId(7).withLevel(level).withMessage(text). Calling a
 * setter afterwards changes the same object that any earlier caller holds.
 */
package com.renvilia.ops.api.bean.log;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;

/**
 * A system log entry
 */
public class Log {

    /**
     * Primitive long, so a new entry reports 0 until an id is set; every other field starts as
     * null.
     */
    private long id;

    private DateTime eventTime;

    private Category category;

    private LogLevel level;

    private String host;

    private String summary;

    private String message;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Log withId(long id) {
        this.id = id;
        return this;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
    }

    public Log withEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Log withCategory(Category category) {
        this.category = category;
        return this;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public Log withLevel(LogLevel level) {
        this.level = level;
        return this;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Log withHost(String host) {
        this.host = host;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Log withSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Log withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        // Prints all seven fields, showing null fields as null and an unset id as 0.
        return "Log [" + "id=" + id + ", " + "eventTime=" + eventTime + ", " + "category=" + category + ", " + "level=" + level + ", " + "host=" + host + ", " + "summary=" + summary + ", " + "message=" + message + "]";
    }
}

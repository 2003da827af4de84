/*
 * Describes one general subscription as returned data: a category, a log level, an active flag and
 * an optional job. appliesToAllJobs derives the job scope from that job.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;

public class GeneralSubscription {
    private Category category;
    private LogLevel level;
    private boolean active;

    // null means the subscription applies to all jobs
    private Job job;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public GeneralSubscription withCategory(Category category) {
        this.category = category;
        return this;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public GeneralSubscription withLevel(LogLevel level) {
        this.level = level;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public GeneralSubscription withActive(boolean active) {
        this.active = active;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public GeneralSubscription withJob(Job job) {
        this.job = job;
        return this;
    }

    /**
     * Derived from job rather than stored, so it stays in step with setJob: after withJob(null) it
     * returns true, and after withJob with a non-null job it returns false.
     */
    public boolean appliesToAllJobs() {
        return getJob() == null;
    }

    @Override
    public String toString() {
        // Prints level, active and job; category is not part of this string.
        return "GeneralSubscription [level=" + level + ", active=" + active + ", job=" + job + "]";
    }
}

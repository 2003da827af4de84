/*
 * Gathers the filters for a job listing: active statuses, an effective date, nicknames, hosts, job
 * classes, folders and a map of named parameter filters. Each one is set by a setter, or by a
 * with-method that returns this so a whole query can be built in one chain. The object only stores
 * the filters; any matching is done by the code that reads it.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.JobStatus;

import java.util.List;
import java.util.Map;

/**
 * Options which determine which {@link Job Jobs} will be listed
 */
public class JobListingParameters {

    /**
     * Each list field is stored and returned as the same reference the caller passed, so changing
     * that list afterwards also changes this object's filter.
     */
    private List<JobStatus> activeStatuses;

    /**
     * Uses the DateTime type from com.renvilia.jdk.lang and stays null unless a caller sets it.
     */
    private DateTime effectiveDate;

    private List<String> nicknames;

    private List<String> hosts;

    private List<String> jobClasses;

    /** Folders to be filtered by */
    private List<String> folders;

    /**
     * Keyed by parameter name, with each entry holding the list of values for that name; the map
     * is kept by reference like the list fields.
     */
    private Map<String, List<String>> filterParameters;

    /** @see JobListingParameters#activeStatuses */
    public List<JobStatus> getActiveStatuses() {
        return activeStatuses;
    }

    public void setActiveStatuses(List<JobStatus> activeStatuses) {
        this.activeStatuses = activeStatuses;
    }

    /**
     * Assigns the field and returns this, so withActiveStatuses(...).withHosts(...) sets two
     * filters on one object.
     */
    public JobListingParameters withActiveStatuses(List<JobStatus> activeStatuses) {
        this.activeStatuses = activeStatuses;
        return this;
    }

    /** @see JobListingParameters#effectiveDate */
    public DateTime getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public JobListingParameters withEffectiveDate(DateTime effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }

    /** @see JobListingParameters#hosts */
    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public JobListingParameters withHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    /** @see JobListingParameters#nicknames */
    public List<String> getNicknames() {
        return nicknames;
    }

    public void setNicknames(List<String> nicknames) {
        this.nicknames = nicknames;
    }

    public JobListingParameters withNicknames(List<String> nicknames) {
        this.nicknames = nicknames;
        return this;
    }

    /** @see JobListingParameters#jobClasses */
    public List<String> getJobClasses() {
        return jobClasses;
    }

    public void setJobClasses(List<String> jobClasses) {
        this.jobClasses = jobClasses;
    }

    public JobListingParameters withJobClasses(List<String> jobClasses) {
        this.jobClasses = jobClasses;
        return this;
    }

    /** @see JobListingParameters#folders */
    public List<String> getFolders() {
        return folders;
    }

    public void setFolders(List<String> folders) {
        this.folders = folders;
    }

    public JobListingParameters withFolders(List<String> folders) {
        this.folders = folders;
        return this;
    }

    /** @see JobListingParameters#filterParameters */
    public Map<String, List<String>> getFilterParameters() {
        return filterParameters;
    }

    public void setFilterParameters(Map<String, List<String>> filterParameters) {
        this.filterParameters = filterParameters;
    }

    public JobListingParameters withFilterParameters(Map<String, List<String>> filterParameters) {
        this.filterParameters = filterParameters;
        return this;
    }

    @Override
    public String toString() {
        return "JobListingParameters [activeStatuses=" + activeStatuses + ", effectiveDate=" + effectiveDate
                + ", nicknames=" + nicknames + ", hosts=" + hosts + ", filterParameters=" + filterParameters + "]";
    }

}

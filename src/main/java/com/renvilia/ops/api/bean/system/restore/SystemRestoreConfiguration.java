/*
 * Bundles everything for a system restore in one object. It holds jobs, users, chain entries with
 * a replace flag, global, calendar and system parameters, notification templates, subscribers, and
 * a list of string lists held as conflicts. Each part has a getter, a setter and a with method
 * that assigns the field and returns this, so a whole configuration can be built in one chain.
 * Every field starts null and none is checked or copied, so any part may be absent when read.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.api.bean.job.GlobalParameter;
import com.renvilia.ops.api.bean.system.SystemParameter;

import java.util.List;

/**
 * Restores jobs, users, templates, chains, and other configuration
 * 
 */
public class SystemRestoreConfiguration {
    private List<JobSaveRequest> jobs;
    private List<UserSaveRequest> users;
    /**
     * This is a single ChainsRequest rather than a list, so the chain entries travel together with
     * their replaceAll flag.
     */
    private ChainsRequest chains;
    /**
     * Holds nested lists of strings. Nothing here fixes the number of inner lists or the length of
     * each one.
     */
    private List<List<String>> conflicts;
    private List<GlobalParameter> globalParameters;
    /**
     * Calendars arrive as CustomCalendarUpdateRequest entries. JobSaveRequest and
     * ScheduleSaveRequest refer to calendars by name.
     */
    private List<CustomCalendarUpdateRequest> customCalendars;
    private List<SystemParameter> systemParameters;
    private List<TemplateSaveRequest> templates;
    private List<SubscriberSaveRequest> subscribers;
    
    public List<SubscriberSaveRequest> getSubscribers() {
        return subscribers;
    }
    public void setSubscribers(List<SubscriberSaveRequest> subscribers) {
        this.subscribers = subscribers;
    }
    /**
     * Like every with method in this class, it assigns the field directly instead of calling the
     * setter. Overriding a setter therefore does not change chained calls.
     */
    public SystemRestoreConfiguration withSubscribers(List<SubscriberSaveRequest> subscribers) {
        this.subscribers = subscribers;
        return this;
    }
    public List<TemplateSaveRequest> getTemplates() {
        return templates;
    }
    public void setTemplates(List<TemplateSaveRequest> templates) {
        this.templates = templates;
    }
    public SystemRestoreConfiguration withTemplates(List<TemplateSaveRequest> templates) {
        this.templates = templates;
        return this;
    }
    public List<SystemParameter> getSystemParameters() {
        return systemParameters;
    }
    public void setSystemParameters(List<SystemParameter> systemParameters) {
        this.systemParameters = systemParameters;
    }
    public SystemRestoreConfiguration withSystemParameters(List<SystemParameter> systemParameters) {
        this.systemParameters = systemParameters;
        return this;
    }
    public List<CustomCalendarUpdateRequest> getCustomCalendars() {
        return customCalendars;
    }
    public void setCustomCalendars(List<CustomCalendarUpdateRequest> customCalendars) {
        this.customCalendars = customCalendars;
    }
    public SystemRestoreConfiguration withCustomCalendars(List<CustomCalendarUpdateRequest> customCalendars) {
        this.customCalendars = customCalendars;
        return this;
    }
    public List<GlobalParameter> getGlobalParameters() {
        return globalParameters;
    }
    public void setGlobalParameters(List<GlobalParameter> globalParameters) {
        this.globalParameters = globalParameters;
    }
    public SystemRestoreConfiguration withGlobalParameters(List<GlobalParameter> globalParameters) {
        this.globalParameters = globalParameters;
        return this;
    }
    public ChainsRequest getChains() {
        return chains;
    }
    public void setChains(ChainsRequest chains) {
        this.chains = chains;
    }
    public SystemRestoreConfiguration withChains(ChainsRequest chains) {
        this.chains = chains;
        return this;
    }
    public List<List<String>> getConflicts() {
        return conflicts;
    }
    public void setConflicts(List<List<String>> conflicts) {
        this.conflicts = conflicts;
    }
    
    public SystemRestoreConfiguration withConflicts(List<List<String>> conflicts) {
        this.conflicts = conflicts;
        return this;
    }
    
    public List<UserSaveRequest> getUsers() {
        return users;
    }
    
    public void setUsers(List<UserSaveRequest> users) {
        this.users = users;
    }
    
    public SystemRestoreConfiguration withUsers(List<UserSaveRequest> users) {
        this.users = users;
        return this;
    }
    
    public List<JobSaveRequest> getJobs() {
        return jobs;
    }
    
    public void setJobs(List<JobSaveRequest> jobs) {
        this.jobs = jobs;
    }
    
    public SystemRestoreConfiguration withJobs(List<JobSaveRequest> jobs) {
        this.jobs = jobs;
        return this;
    }
    
    /**
     * Prints every part. Nested lists call their elements' toString, so each JobSaveRequest and
     * SubscriberSaveRequest adds its own full text and the output can grow long.
     */
    @Override
    public String toString() {
        return "SystemRestoreConfiguration [jobs=" + jobs + ", users=" + users + ", chains=" + chains + ", conflicts=" + conflicts + ", globalParameters=" + globalParameters + ", customCalendars=" + customCalendars + ", systemParameters=" + systemParameters
                + ", templates=" + templates + ", subscribers=" + subscribers + "]";
    }
}

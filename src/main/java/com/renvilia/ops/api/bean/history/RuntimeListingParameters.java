/*
 * Collects the filters for listing job runtimes: job ids, statuses, hosts, folders, a date window,
 * a paging key, a sort direction, a page size and free-form filter parameters. Each field has a
 * getter, a setter and a with-method. The with-methods assign the field and return this same
 * instance, so calls chain: new RuntimeListingParameters().withJobIds(ids).withQuantity(50) yields
 * one object with both fields set. Any field left unset stays null. To page through results, read
 * nextPageStartKey from the returned RuntimeListing and set it here as startKey before sending the
 * next request.
 */
package com.renvilia.ops.api.bean.history;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.SortDirection;
import java.util.List;
import java.util.Map;

/**
 * Options which determine which runtimes will be listed
 */
public class RuntimeListingParameters {

    /**
     * Stored by reference: setJobIds and withJobIds keep the caller's list itself, so editing that
     * list afterwards changes this request too.
     */
    private List<Long> jobIds;

    /** Runtime statuses such as COMPLETED or CONFLICT_MISSED */
    private List<String> statuses;

    private List<String> hosts;

    private List<String> folders;

    private DateTime startDate;

    private DateTime endDate;

    /** Paging key returned as RuntimeListing.nextPageStartKey */
    private String startKey;

    private SortDirection sortDirection;

    /**
     * An Integer wrapper, so null can stand for no page size given; unboxing a null value into an
     * int throws NullPointerException.
     */
    private Integer quantity;

    /**
     * Maps each filter name to a list of values, so one name can carry several values. Like the
     * lists, the map is kept by reference and not copied.
     */
    private Map<String, List<String>> filterParameters;

    public List<Long> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    /**
     * Does the same assignment as setJobIds but returns this, which is what lets the with-methods
     * chain. It never creates a new instance.
     */
    public RuntimeListingParameters withJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

    public RuntimeListingParameters withStatuses(List<String> statuses) {
        this.statuses = statuses;
        return this;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public RuntimeListingParameters withHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public List<String> getFolders() {
        return folders;
    }

    public void setFolders(List<String> folders) {
        this.folders = folders;
    }

    public RuntimeListingParameters withFolders(List<String> folders) {
        this.folders = folders;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public RuntimeListingParameters withStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public RuntimeListingParameters withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }

    public RuntimeListingParameters withStartKey(String startKey) {
        this.startKey = startKey;
        return this;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    public RuntimeListingParameters withSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
        return this;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public RuntimeListingParameters withQuantity(Integer quantity) {
        this.quantity = quantity;
        return this;
    }

    public Map<String, List<String>> getFilterParameters() {
        return filterParameters;
    }

    public void setFilterParameters(Map<String, List<String>> filterParameters) {
        this.filterParameters = filterParameters;
    }

    public RuntimeListingParameters withFilterParameters(Map<String, List<String>> filterParameters) {
        this.filterParameters = filterParameters;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, null ones included, so the output shows which filters were left
        // unset.
        return "RuntimeListingParameters [" + "jobIds=" + jobIds + ", " + "statuses=" + statuses + ", " + "hosts=" + hosts + ", " + "folders=" + folders + ", " + "startDate=" + startDate + ", " + "endDate=" + endDate + ", " + "startKey=" + startKey + ", " + "sortDirection=" + sortDirection + ", " + "quantity=" + quantity + ", " + "filterParameters=" + filterParameters + "]";
    }
}

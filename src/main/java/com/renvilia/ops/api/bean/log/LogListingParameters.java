/*
 * Collects the filters for listing system logs: free text, categories, levels, hosts, a date
 * window and a paging key. Each field has a getter, a setter and a with-method that assigns the
 * field and returns this instance, so filters can be chained. Any filter left out stays null. To
 * page, set startKey from the nextPageStartKey of the previous listing and send the request again.
 */
package com.renvilia.ops.api.bean.log;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import java.util.List;

/**
 * Options which determine which logs will be listed
 */
public class LogListingParameters {

    private String filterText;

    /**
     * Categories and levels are typed lists of Category and LogLevel, while hosts below is a plain
     * list of strings.
     */
    private List<Category> categories;

    private List<LogLevel> levels;

    private List<String> hosts;

    private DateTime startDate;

    private DateTime endDate;

    /** Paging key returned as LogListing.nextPageStartKey */
    private String startKey;

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public LogListingParameters withFilterText(String filterText) {
        this.filterText = filterText;
        return this;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Keeps the caller's list itself, so changing that list after this call changes the request.
     * An empty list is stored as given and is distinct from null.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public LogListingParameters withCategories(List<Category> categories) {
        this.categories = categories;
        return this;
    }

    public List<LogLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<LogLevel> levels) {
        this.levels = levels;
    }

    public LogListingParameters withLevels(List<LogLevel> levels) {
        this.levels = levels;
        return this;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public LogListingParameters withHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public LogListingParameters withStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public LogListingParameters withEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }

    /**
     * Setting startKey through the with-method keeps every other field of this same instance, so
     * one object can be reused across page requests by changing only the key.
     */
    public LogListingParameters withStartKey(String startKey) {
        this.startKey = startKey;
        return this;
    }

    @Override
    public String toString() {
        // Shows every filter, null ones included.
        return "LogListingParameters [" + "filterText=" + filterText + ", " + "categories=" + categories + ", " + "levels=" + levels + ", " + "hosts=" + hosts + ", " + "startDate=" + startDate + ", " + "endDate=" + endDate + ", " + "startKey=" + startKey + "]";
    }
}

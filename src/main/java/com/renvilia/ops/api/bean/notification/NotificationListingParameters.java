/*
 * Collects the filters for listing notifications: categories, levels, a date window and a paging
 * key. It matches LogListingParameters field for field, except that it has no filter text or
 * hosts. Each field has a getter, a setter and a with-method that assigns the field and returns
 * this instance for chaining. Fields left out stay null.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import java.util.List;

/**
 * Options which determine which notifications will be listed
 */
public class NotificationListingParameters {

    /**
     * Held by reference, so a list passed to setCategories or withCategories is not copied, and
     * later edits to it show here.
     */
    private List<Category> categories;

    private List<LogLevel> levels;

    private DateTime startDate;

    private DateTime endDate;

    /** Paging key returned as NotificationListing.nextPageStartKey */
    private String startKey;

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public NotificationListingParameters withCategories(List<Category> categories) {
        this.categories = categories;
        return this;
    }

    public List<LogLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<LogLevel> levels) {
        this.levels = levels;
    }

    public NotificationListingParameters withLevels(List<LogLevel> levels) {
        this.levels = levels;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public NotificationListingParameters withStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public NotificationListingParameters withEndDate(DateTime endDate) {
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
     * Returns this rather than a new object, so chaining withStartKey onto a request that was
     * already used changes that request in place.
     */
    public NotificationListingParameters withStartKey(String startKey) {
        this.startKey = startKey;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field, null ones included.
        return "NotificationListingParameters [" + "categories=" + categories + ", " + "levels=" + levels + ", " + "startDate=" + startDate + ", " + "endDate=" + endDate + ", " + "startKey=" + startKey + "]";
    }
}

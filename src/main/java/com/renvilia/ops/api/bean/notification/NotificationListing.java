/*
 * Carries one page of notifications and the key under which the following page starts, built like
 * LogListing with getters, setters and chaining with-methods.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

public class NotificationListing {
    private List<Notification> notifications;
    /**
     * Kept as a string and returned exactly as set; nothing here reads or builds it.
     */
    private String nextPageStartKey;

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show in this listing.
     */
    public NotificationListing withNotifications(List<Notification> notifications) {
        this.notifications = notifications;
        return this;
    }

    public String getNextPageStartKey() {
        return nextPageStartKey;
    }

    public void setNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
    }

    public NotificationListing withNextPageStartKey(String nextPageStartKey) {
        this.nextPageStartKey = nextPageStartKey;
        return this;
    }

    @Override
    public String toString() {
        return "NotificationListing [notifications=" + notifications + ", nextPageStartKey=" + nextPageStartKey + "]";
    }
}

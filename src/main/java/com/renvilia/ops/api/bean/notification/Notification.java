/*
 * Pairs a log entry with a subscriber under a numeric id, as a mutable bean with getters, setters
 * and chaining with-methods.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.bean.log.Log;

public class Notification {
    /**
     * A primitive long, so it reads 0 until set and can never be null.
     */
    private long id;
    private Log log;
    private NotificationSubscriber subscriber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Notification withId(long id) {
        this.id = id;
        return this;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public Notification withLog(Log log) {
        this.log = log;
        return this;
    }

    public NotificationSubscriber getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(NotificationSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    public Notification withSubscriber(NotificationSubscriber subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    @Override
    public String toString() {
        // Embeds the toString of the log and subscriber objects, so its content depends on those
        // types.
        return "Notification [id=" + id + ", log=" + log + ", subscriber=" + subscriber + "]";
    }
}

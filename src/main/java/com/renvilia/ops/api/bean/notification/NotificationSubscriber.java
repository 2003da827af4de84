/*
 * Mutable holder for one notification recipient: a numeric id, an email address and an active
 * flag. Each field has a getter, a setter and a with-method that sets the field and returns this,
 * so calls chain, as in new NotificationSubscriber().withId(7).withActive(true).
 */
package com.renvilia.ops.api.bean.notification;

/**
 * The subscriber a notification was sent to
 */
public class NotificationSubscriber {

    private long id;

    private String emailAddress;

    private boolean active;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public NotificationSubscriber withId(long id) {
        this.id = id;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public NotificationSubscriber withEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public NotificationSubscriber withActive(boolean active) {
        this.active = active;
        return this;
    }

    @Override
    public String toString() {
        // The email address is printed in full, so logging an instance writes the address into the
        // log.
        return "NotificationSubscriber [" + "id=" + id + ", " + "emailAddress=" + emailAddress + ", " + "active=" + active + "]";
    }
}

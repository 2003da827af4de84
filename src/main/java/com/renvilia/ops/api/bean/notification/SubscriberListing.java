/*
 * Wraps the list of Subscriber objects returned together. The setter and withSubscribers keep the
 * list reference they are given rather than a copy, so later changes to that list show through,
 * and getSubscribers returns null until a list is set.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

/**
 * All subscribers
 */
public class SubscriberListing {

    private List<Subscriber> subscribers;

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
    }

    public SubscriberListing withSubscribers(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
        return this;
    }

    @Override
    public String toString() {
        return "SubscriberListing [" + "subscribers=" + subscribers + "]";
    }
}

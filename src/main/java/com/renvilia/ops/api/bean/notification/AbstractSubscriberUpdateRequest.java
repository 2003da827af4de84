/*
 * Base for requests that create or change a subscriber, holding an email address and an active
 * flag. Its with-methods return this cast to the subclass type T, so chained calls keep that type,
 * the same pattern as the other update-request bases in this package.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.suite.action.Validator;

public abstract class AbstractSubscriberUpdateRequest<T extends AbstractSubscriberUpdateRequest<?>> {
    @Validator.FieldProperty(displayName = "emailAddress", maxLength = 255, required = true)
    protected String emailAddress;
    /**
     * No validation annotation; as a primitive it reads false when never set.
     */
    protected boolean active;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public T withEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return (T) this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public T withActive(boolean active) {
        this.active = active;
        return (T) this;
    }

    @Override
    public String toString() {
        return "AbstractSubscriberUpdateRequest [emailAddress=" + emailAddress + ", active=" + active + "]";
    }
}

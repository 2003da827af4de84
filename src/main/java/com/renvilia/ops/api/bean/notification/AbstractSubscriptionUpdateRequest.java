/*
 * Base for requests that create or change a general subscription, holding a category, a log level
 * and an active flag. Concrete subclasses decide job scope by implementing appliesToAllJobs. The
 * with-methods return this cast to T, so chains keep the subclass type.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.suite.action.Validator;

public abstract class AbstractSubscriptionUpdateRequest<T extends AbstractSubscriptionUpdateRequest<?>> {
    @Validator.FieldProperty(displayName = "category", maxLength = 255, required = true)
    protected Category category;
    @Validator.FieldProperty(displayName = "level", maxLength = 255, required = true)
    protected LogLevel level;
    protected boolean active;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public T withCategory(Category category) {
        this.category = category;
        return (T) this;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public T withLevel(LogLevel level) {
        this.level = level;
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

    /**
     * Lets code that only sees this base type ask about job scope;
     * GeneralSubscriptionUpdateRequest answers true when its jobId is null.
     */
    public abstract boolean appliesToAllJobs();

    @Override
    public String toString() {
        // Prints only the three fields declared here; GeneralSubscriptionUpdateRequest overrides
        // it to add jobId.
        return "AbstractSubscriptionUpdateRequest [category=" + category + ", level=" + level + ", active=" + active + "]";
    }
}

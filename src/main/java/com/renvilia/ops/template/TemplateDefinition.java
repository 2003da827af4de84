/*
 * Carries one template's submitted values in final fields, set once by the constructor and read
 * back through plain getters; nothing here checks or converts them.
 */
package com.renvilia.ops.template;

import com.renvilia.ops.event.Category;

/**
 * A notification template as submitted for saving. A null category stands for all categories.
 */
public class TemplateDefinition {
    private final String mName;
    private final boolean mActive;
    private final String mSubject;
    private final String mBody;
    private final Category mCategory;
    private final boolean mDefaultForCategory;
    /**
     * Kept as the very array passed in, not a copy, so later changes the caller makes to that
     * array show through getEntityIds.
     */
    private final Long[] mEntityIds;

    /**
     * Any argument of object type may be null, as none is checked here.
     */
    public TemplateDefinition(String name, boolean active, String subject, String body, Category category,
                              boolean defaultForCategory, Long[] entityIds) {
        mName = name;
        mActive = active;
        mSubject = subject;
        mBody = body;
        mCategory = category;
        mDefaultForCategory = defaultForCategory;
        mEntityIds = entityIds;
    }

    public String getName() {
        return mName;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public Category getCategory() {
        return mCategory;
    }

    public boolean isDefaultForCategory() {
        return mDefaultForCategory;
    }

    public Long[] getEntityIds() {
        return mEntityIds;
    }
}

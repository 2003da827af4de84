/*
 * Base for requests that create or change a notification template: a name, an active flag, a
 * category, a default-for-jobs flag, and the subject and body template texts. Name, active,
 * subject and body are annotated for the Validator as required, while category and defaultForJobs
 * carry no annotation. As in the other update-request bases, each with-method returns this cast to
 * the subclass type T, so chained calls keep the concrete type.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.enums.Category;
import com.renvilia.suite.action.Validator;

public abstract class AbstractTemplateUpdateRequest<T extends AbstractTemplateUpdateRequest<?>> {
    @Validator.FieldProperty(displayName = "name", maxLength = 255, required = true)
    protected String name;
    /**
     * The annotation sits on a primitive boolean, which always holds true or false and is false
     * when never set.
     */
    @Validator.FieldProperty(displayName = "active", maxLength = 0, required = true)
    protected boolean active;
    protected Category category;
    /**
     * Not annotated and false unless set; nothing here ties it to category.
     */
    protected boolean defaultForJobs;
    /**
     * Subject and body are plain strings stored as given; nothing here parses or renders them.
     */
    @Validator.FieldProperty(displayName = "subjectTemplate", maxLength = 0, required = true)
    protected String subjectTemplate;
    @Validator.FieldProperty(displayName = "bodyTemplate", maxLength = 0, required = true)
    protected String bodyTemplate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T withName(String name) {
        this.name = name;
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

    public boolean isDefaultForJobs() {
        return defaultForJobs;
    }

    public void setDefaultForJobs(boolean defaultForJobs) {
        this.defaultForJobs = defaultForJobs;
    }

    public T withDefaultForJobs(boolean defaultForJobs) {
        this.defaultForJobs = defaultForJobs;
        return (T) this;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public T withSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
        return (T) this;
    }

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    public T withBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
        return (T) this;
    }

    @Override
    public String toString() {
        // Includes both template texts in full, so the string grows with the length of the
        // templates.
        return "AbstractTemplateUpdateRequest [name=" + name + ", active=" + active + ", category=" + category + ", defaultForJobs=" + defaultForJobs + ", subjectTemplate=" + subjectTemplate + ", bodyTemplate=" + bodyTemplate + "]";
    }
}

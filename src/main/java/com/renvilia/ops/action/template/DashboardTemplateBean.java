/*
 * Carries the fields of a notification template form between the dashboard and the template
 * actions. The edit action uses the template ID to either load a template or start a new one. The
 * save action turns the other fields into a template definition, and the delete action reads only
 * the ID. Each field with a Validator.FieldProperty annotation gives the validator a display name,
 * a length limit and a required flag; SaveTemplateAction is the template action that asks for that
 * validation.
 */
package com.renvilia.ops.action.template;

import com.renvilia.suite.action.Validator;

import java.io.Serializable;

/**
 * Unified bean for processing create/edit/delete at dashboard. Performs
 * automated request validation.
 */
public class DashboardTemplateBean implements Serializable {
	private static final long serialVersionUID = 1L;

    /**
     * Not required, because a null ID is how the edit and save actions tell a new template from an
     * existing one.
     */
    @Validator.FieldProperty(displayName = "Template ID", maxLength = 20, required = false)
    private Long mTemplateId;
	private Long mRevision; // Not validated - used for optimistic concurrency when updating database
    @Validator.FieldProperty(displayName = "Template Name", maxLength = 255, required = true)
	private String mName;
    @Validator.FieldProperty(displayName = "Subject Template", maxLength = Integer.MAX_VALUE, required = true)
    private String mSubject;
    @Validator.FieldProperty(displayName = "Body Template", maxLength = Integer.MAX_VALUE, required = true)
    private String mBody;
    // Expecting either a 'null' style category (ie, ALL) or an actual Category.name() for fixed categories.
    @Validator.FieldProperty(displayName = "Category", maxLength = Integer.MAX_VALUE, required = true)
    private String mCategory;
    /**
     * The whole array is passed unchanged as the last argument of the TemplateDefinition built on
     * save.
     */
    @Validator.FieldProperty(displayName = "Entity Id", maxLength = 0, required = false)
    private Long[] mEntityId;
    /**
     * These flags are primitives, so a value that is never set reads as false rather than null.
     */
    private boolean mDefaultForCategory;
    private boolean mActive;

    public Long getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(Long templateId) {
        mTemplateId = templateId;
    }

    public Long getRevision() {
        return mRevision;
    }

    public void setRevision(Long revision) {
        mRevision = revision;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public Long[] getEntityId() {
        return mEntityId;
    }

    public void setEntityId(Long[] entityId) {
        mEntityId = entityId;
    }

    public boolean isDefaultForCategory() {
        return mDefaultForCategory;
    }

    public void setDefaultForCategory(boolean defaultForCategory) {
        mDefaultForCategory = defaultForCategory;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}

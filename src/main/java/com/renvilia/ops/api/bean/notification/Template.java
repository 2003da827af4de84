/*
 * Mutable notification template with an id, name, active flag, optional category, job-default
 * flag, subject and body template text, and an optional job list. Each field has a getter, a
 * setter and a with-method that returns this for chaining. The class itself ties no fields
 * together: the rules in the field comments about category and jobs are kept by whatever code
 * fills the template.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.enums.Category;
import java.util.List;

/**
 * A notification template
 */
public class Template {

    private long id;

    private String name;

    /**
     * Primitive flag, like defaultForJobs, so a template that was never set reads false.
     */
    private boolean active;

    /** Null means all categories */
    private Category category;

    private boolean defaultForJobs;

    /**
     * Subject and body are held as plain text; nothing in this class renders or checks them.
     */
    private String subjectTemplate;

    private String bodyTemplate;

    /** Null unless the category is a job category */
    private List<Job> jobs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Template withId(long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Template withName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Template withActive(boolean active) {
        this.active = active;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Template withCategory(Category category) {
        this.category = category;
        return this;
    }

    public boolean isDefaultForJobs() {
        return defaultForJobs;
    }

    public void setDefaultForJobs(boolean defaultForJobs) {
        this.defaultForJobs = defaultForJobs;
    }

    /**
     * Returns this so it can chain with the other with-methods, as in new
     * Template().withName(n).withDefaultForJobs(true).
     */
    public Template withDefaultForJobs(boolean defaultForJobs) {
        this.defaultForJobs = defaultForJobs;
        return this;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public Template withSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
        return this;
    }

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    public Template withBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
        return this;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    /**
     * Stores the given list reference itself, not a copy, so later changes to that list are seen
     * through getJobs.
     */
    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public Template withJobs(List<Job> jobs) {
        this.jobs = jobs;
        return this;
    }

    @Override
    public String toString() {
        // Prints the full subject and body text and each job's own toString, so one logged
        // template can make a long line.
        return "Template [" + "id=" + id + ", " + "name=" + name + ", " + "active=" + active + ", " + "category=" + category + ", " + "defaultForJobs=" + defaultForJobs + ", " + "subjectTemplate=" + subjectTemplate + ", " + "bodyTemplate=" + bodyTemplate + ", " + "jobs=" + jobs + "]";
    }
}

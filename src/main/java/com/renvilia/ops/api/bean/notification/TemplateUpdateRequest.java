/*
 * Extends the generic template update base with a list of numeric job ids. withJobIds sets the
 * same field as setJobIds and returns this for chaining, and toString prints the ids beside the
 * inherited name, category, flags and subject and body templates.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

/**
 * Save {@link Template}
 *
 */
public class TemplateUpdateRequest extends AbstractTemplateUpdateRequest<TemplateUpdateRequest> {
    protected List<Long> jobIds;

    public List<Long> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    public TemplateUpdateRequest withJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    @Override
    public String toString() {
        return "TemplateUpdateRequest [name=" + name + ", active=" + active + ", category=" + category + ", defaultForJobs=" + defaultForJobs + ", jobIds=" + jobIds + ", subjectTemplate="
                + subjectTemplate + ", bodyTemplate=" + bodyTemplate + "]";
    }

}

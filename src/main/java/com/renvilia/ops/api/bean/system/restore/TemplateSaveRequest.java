/*
 * Save request for a notification template that adds a list of job nicknames to the template
 * fields it inherits from AbstractTemplateUpdateRequest, whose type parameter makes the inherited
 * fluent methods return this class.
 */
package com.renvilia.ops.api.bean.system.restore;

import com.renvilia.ops.api.bean.notification.AbstractTemplateUpdateRequest;

import java.util.List;

public class TemplateSaveRequest extends AbstractTemplateUpdateRequest<TemplateSaveRequest> {
  
  private List<String> jobNicknames;
  
  public List<String> getJobNicknames() {
    return jobNicknames;
  }
  
  public void setJobNicknames(List<String> jobNicknames) {
    this.jobNicknames = jobNicknames;
  }
  
  /**
   * Routes through the setter, so any override of setJobNicknames also applies to chained calls.
   */
  public TemplateSaveRequest withJobNicknames(List<String>jobNicknames) {
    setJobNicknames(jobNicknames);
    return this;
  }
  
  @Override
  public String toString() {
    // Reads name, active, category, defaultForJobs, subjectTemplate and bodyTemplate directly from
    // the superclass's fields.
    return "TemplateSaveRequest [jobNicknames=" + jobNicknames + ", name=" + name + ", active=" + active + ", category=" + category + ", defaultForJobs=" + defaultForJobs + ", subjectTemplate=" + subjectTemplate + ", bodyTemplate=" + bodyTemplate + "]";
  }

}

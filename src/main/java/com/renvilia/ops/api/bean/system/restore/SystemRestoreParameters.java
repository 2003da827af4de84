/*
 * Mutable bean holding the job nicknames and excluded items for a system restore; the plain
 * setters and the chaining with* methods write the same fields.
 */
package com.renvilia.ops.api.bean.system.restore;

import java.util.List;

/**
 * Describes parameters for a system restore.
 */
public class SystemRestoreParameters {
  
  private List<String> jobNicknames;
  private List<String> excludeItems;
  
  public List<String> getJobNicknames() {
    return jobNicknames;
  }
  
  /**
   * Takes the whole list under a singular method name; withNicknames below writes the same field.
   */
  public void setJobNickname(List<String> jobNicknames) {
    this.jobNicknames = jobNicknames;
  }
  
  /**
   * Assigns the list and returns this instance so calls can be chained while building the
   * parameters.
   */
  public SystemRestoreParameters withNicknames(List<String> jobNicknames) {
    this.jobNicknames = jobNicknames;
    return this;
  }
  
  public List<String> getExcludeItems() {
    return excludeItems;
  }
  
  public void setExcludeItems(List<String> excludeItems) {
    this.excludeItems = excludeItems;
  }
  
  public SystemRestoreParameters withExcludeItems(List<String> excludeItems) {
    this.excludeItems = excludeItems;
    return this;
  }
}

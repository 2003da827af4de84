/*
 * Returns jobs split into conflict groups and non-conflicting jobs: conflictJobs holds one inner
 * list per group and nonConflictJobs a flat list, and each with-method stores the reference it is
 * given and returns this for chaining.
 */
package com.renvilia.ops.api.bean.job;

import java.util.List;

public class ConflictListing {

  private List<List<Job>> conflictJobs;

  private List<Job> nonConflictJobs;

  public List<List<Job>> getConflictJobs() {
    return conflictJobs;
  }

  public void setConflictJobs(List<List<Job>> conflictJobs) {
    this.conflictJobs = conflictJobs;
  }

  public ConflictListing withConflictJobs(List<List<Job>> conflictJobs) {
    this.conflictJobs = conflictJobs;
    return this;
  }

  public List<Job> getNonConflictJobs() {
    return nonConflictJobs;
  }

  public void setNonConflictJobs(List<Job> nonConflictJobs) {
    this.nonConflictJobs = nonConflictJobs;
  }

  public ConflictListing withNonConflictJobs(List<Job> nonConflictJobs) {
    this.nonConflictJobs = nonConflictJobs;
    return this;
  }

  @Override
  public String toString() {
    return "ConflictListing [conflictJobs=" + conflictJobs + ", nonConflictJobs=" + nonConflictJobs + "]";
  }

}

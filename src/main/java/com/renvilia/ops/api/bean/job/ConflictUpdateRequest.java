/*
 * Carries a list of Long sets for updating conflicts; each LinkedHashSet keeps its values in
 * insertion order and holds each value once.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.suite.action.Validator;

import java.util.LinkedHashSet;
import java.util.List;

public class ConflictUpdateRequest {

  @Validator.FieldProperty(displayName = "conflicts", maxLength = 0, required = false)
  private List<LinkedHashSet<Long>> conflicts;

  /**
   * Hands back the stored list itself, so edits to it change this request.
   */
  public List<LinkedHashSet<Long>> getConflicts() {
    return conflicts;
  }

  public void setConflicts(List<LinkedHashSet<Long>> conflicts) {
    this.conflicts = conflicts;
  }

  public ConflictUpdateRequest withConflicts(List<LinkedHashSet<Long>> conflicts) {
    this.conflicts = conflicts;
    return this;
  }

  @Override
  public String toString() {
    return "ConflictUpdateRequest [conflicts=" + conflicts + "]";
  }

}

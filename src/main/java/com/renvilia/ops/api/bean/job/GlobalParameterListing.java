/*
 * Wraps a list of GlobalParameter values for return as one object, with a getter, setter and
 * chaining with-method over the same stored list reference.
 */
package com.renvilia.ops.api.bean.job;

import java.util.List;

public class GlobalParameterListing {

  private List<GlobalParameter> parameters;

  public List<GlobalParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<GlobalParameter> parameters) {
    this.parameters = parameters;
  }

  public GlobalParameterListing withParameters(List<GlobalParameter> parameters) {
    this.parameters = parameters;
    return this;
  }

  @Override
  public String toString() {
    return "GlobalParameterlisting [parameters=" + parameters + "]";
  }

}

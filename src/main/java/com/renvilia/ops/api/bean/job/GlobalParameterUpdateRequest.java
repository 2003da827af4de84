/*
 * Wraps a list of GlobalParameter values for an update, shaped like GlobalParameterListing but
 * with a Validator annotation marking the list as not required.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.suite.action.Validator;

import java.util.List;

public class GlobalParameterUpdateRequest {

  /** list of parameters */
  @Validator.FieldProperty(displayName = "parameters", maxLength = 0, required = false)
  private List<GlobalParameter> parameters;

  public List<GlobalParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<GlobalParameter> parameters) {
    this.parameters = parameters;
  }

  public GlobalParameterUpdateRequest withParameters(List<GlobalParameter> parameters) {
    this.parameters = parameters;
    return this;
  }

  @Override
  public String toString() {
    return "GlobalParameterUpdateRequest [parameters=" + parameters + "]";
  }

}

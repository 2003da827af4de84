/*
 * Changes the value of one editable system parameter, found by the name set through setName, using
 * the request body, and returns the parameter as JSON.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.ops.api.bean.system.SystemParameter;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.system.ParamConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.List;

/**
 * PUT internal Ops admin system-wide parameter
 */
public class UpdateSystemParameterAction extends AbstractSystemParameterAction {

  private String mName;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    List<OperationsParameterBean> match = OperationsParameterBean.getOperationsParameterBeanRowsByName(getName());
    // A missing or explicitly non-editable parameter returns a null view, and nothing is parsed or
    // written.
    if (match.isEmpty() || Boolean.FALSE.equals(match.get(0).getEditable())) {
      return null;
    } else {
      OperationsParameterBean nameMatch = match.get(0);
      SystemParameterUpdateRequest requestBody = buildRequestBody(SystemParameterUpdateRequest.class, req);

      // A body without a value stores an empty string instead of null.
      String val = requestBody.getValue() == null ? "" : requestBody.getValue();

      new ParamConfigurator().updateValue(nameMatch, val);
      // The response is built from the same bean that was passed to updateValue.
      SystemParameter param = transformBean(nameMatch);
      return new JsonView(param);
    }
  }
}

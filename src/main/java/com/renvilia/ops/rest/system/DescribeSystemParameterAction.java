/*
 * Returns one system parameter as JSON, looked up by the name set through setName, using the base
 * class's bean mapping.
 */
package com.renvilia.ops.rest.system;

import com.renvilia.ops.api.bean.system.SystemParameter;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.List;

/**
 * GET internal Ops admin system-wide parameter by name
 */
public class DescribeSystemParameterAction extends AbstractSystemParameterAction {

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
    // Only the first matching row is used. A missing row, or one explicitly marked non-editable,
    // yields a null view instead of data, while a null editable flag is treated as visible.
    if (match.isEmpty() || Boolean.FALSE.equals(match.get(0).getEditable())) {
      return null;
    } else {
      SystemParameter param = transformBean(match.get(0));
      return new JsonView(param);
    }
  }
}

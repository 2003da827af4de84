/*
 * Returns the listing built by the inherited describeGlobalParams as a JSON view, ignoring the
 * request.
 */
package com.renvilia.ops.rest.job;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Rest action for listing global parameters.
 */
public class ListGlobalParametersAction extends AbstractGlobalParametersAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    return new JsonView(describeGlobalParams());
  }
}

package com.renvilia.ops.rest.job;

import com.renvilia.ops.action.job.ParamWrapper;
import com.renvilia.ops.api.bean.job.GlobalParameter;
import com.renvilia.ops.api.bean.job.GlobalParameterListing;
import com.renvilia.ops.api.enums.ParameterType;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared listing of the global parameters for the global parameter actions.
 */
public abstract class AbstractGlobalParametersAction extends RestAction {

  /**
   * @return every global parameter with all its values, ordered by name
   */
  protected GlobalParameterListing describeGlobalParams() throws Exception {
    List<GlobalParameter> params = new ArrayList<GlobalParameter>();
    for (ParamWrapper w : JobConfigurator.get().listGlobalParameters()) {
      params.add(new GlobalParameter().withName(w.getName()).withType(ParameterType.valueOf(w.getType().name())).withValues(w.getValues()));
    }
    return new GlobalParameterListing().withParameters(params);
  }
}

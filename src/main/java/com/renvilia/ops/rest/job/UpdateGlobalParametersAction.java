/*
 * Turns a request body of global parameter definitions into JobParameter objects, hands them to
 * the JobConfigurator to be saved, and answers with the global parameter listing read back
 * afterwards. Validation happens while the array is built, so a bad entry throws before anything
 * is saved.
 */
package com.renvilia.ops.rest.job;

import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.job.GlobalParameter;
import com.renvilia.ops.api.bean.job.GlobalParameterListing;
import com.renvilia.ops.api.bean.job.GlobalParameterUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rest action for updating global parameters.
 * 
 */
public class UpdateGlobalParametersAction extends AbstractGlobalParametersAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    GlobalParameterUpdateRequest body = buildRequestBody(GlobalParameterUpdateRequest.class, req);

    // A null parameter list gives an empty array, which is still passed on to
    // saveGlobalParameters.
    JobParameter[] params = getGlobalParameters(body.getParameters());

    JobConfigurator.get().saveGlobalParameters(params);
    // The reply is built after the save, so it shows what was stored instead of echoing the
    // request.
    GlobalParameterListing listing = describeGlobalParams();
    return new JsonView(listing);
  }

  /**
   * Builds JobParameter objects based on the incoming data.
   * 
   * @param inParams the list of parameter definitions
   * @return JobParameter objects. Empty array if null parameters
   * @throws ValidationException on validation error
   */
  protected JobParameter[] getGlobalParameters(List<GlobalParameter> inParams) throws ValidationException {
    List<JobParameter> params = new ArrayList<JobParameter>();
    if (inParams != null) {
      for (GlobalParameter gp : inParams) {
        if (StringUtil.isEmpty(gp.getName())) {
          throw new ValidationException("Parameter name is required.");
        }
        if (gp.getType() == null) {
          throw new ValidationException("Parameter type is required.");
        }
        // Rejects a missing or empty value list and any null or empty entry in it; the first
        // failing parameter stops the whole request.
        if (gp.getValues() == null || gp.getValues().isEmpty() || gp.getValues().contains(null) || gp.getValues().contains("")) {
          throw new ValidationException("Parameter value(s) are required.");
        }
        Type paramType = valueOfParamType(gp.getType() == null ? null : gp.getType().name());

        // One JobParameter is made per value, all sharing the name: name "region" with values
        // ["a","b"] yields two entries.
        for (String val : gp.getValues()) {
          params.add(new JobParameter(gp.getName(), paramType, val));
        }
      }
    }
    return params.toArray(new JobParameter[params.size()]);
  }
}

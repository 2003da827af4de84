package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.system.SystemParameter;
import com.renvilia.ops.api.bean.system.SystemParameterListing;
import com.renvilia.ops.rest.system.DescribeSystemParameterAction;
import com.renvilia.ops.rest.system.ListSystemParametersAction;
import com.renvilia.ops.rest.system.SystemParameterUpdateRequest;
import com.renvilia.ops.rest.system.UpdateSystemParameterAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;

/**
 * Interface to manage system parameters
 */
public class SystemParameterManager extends AbstractAPIManager {
	
	/**
	 * list all params
	 * @return SystemParameterListing
	 * @throws Exception
	 */
	public SystemParameterListing listParameters() throws Exception {
		return runApiTarget(new ListSystemParametersAction(), null, SystemParameterListing.class, null, null, null);
	}
	/**
	 * get a single param by name
	 * @param name parameter name
	 * @return SystemParameter 
	 * @throws MissingEntityException
	 * @throws Exception
	 */
	public SystemParameter getParameter(String name) throws MissingEntityException, Exception {
		// Parameters are keyed by name rather than a numeric id. The name is checked before it
		// goes into the "name" map.
		validateRequired("Name", name);
		return runApiTarget(new DescribeSystemParameterAction(), null, SystemParameter.class, Collections.singletonMap("name", name), null, null);
	}
	
	/**
	 * update parameter
	 * @param name param to update
	 * @param value value
	 * @param auditUser user info
	 * @return SystemParameter
	 * @throws MissingEntityException
	 * @throws ValidationException
	 * @throws Exception
	 */
	public SystemParameter updateParameter(String name, String value, String auditUser) throws MissingEntityException, ValidationException, Exception {
		// Only the name is checked. The value is copied into the request as given, null included.
		validateRequired("Name", name);
		// The request object is built here, so callers supply only a name and a value.
		SystemParameterUpdateRequest req = new SystemParameterUpdateRequest();
		req.setValue(value);
		return runApiTarget(new UpdateSystemParameterAction(), req, SystemParameter.class, Collections.singletonMap("name", name), null, auditUser);
	}
}

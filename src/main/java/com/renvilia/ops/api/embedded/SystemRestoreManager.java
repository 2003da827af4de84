package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.system.restore.SystemRestoreConfiguration;
import com.renvilia.ops.api.bean.system.restore.SystemRestoreParameters;
import com.renvilia.ops.rest.system.GetConfigurationAction;
import com.renvilia.ops.rest.system.UpdateConfigurationAction;
import com.renvilia.suite.action.ValidationException;

import java.util.HashMap;
import java.util.Map;

/**
 * interface to export / import configuration actions
 */
public class SystemRestoreManager extends AbstractAPIManager {
	
	/**
	 * get configuration for entire system
	 * @return SystemRestoreConfiguration
	 * @throws Exception
	 */
	public SystemRestoreConfiguration getConfiguration() throws Exception {
		// Delegating with null leads to an empty parameters object in the overload below, so
		// nothing is excluded.
		return getConfiguration(null);
	}
	
	/**
	 * get configuration for entire system but skip certain items
	 * @param parameters parameters
	 * @return SystemRestoreConfiguration
	 * @throws Exception
	 */
	public SystemRestoreConfiguration getConfiguration(SystemRestoreParameters parameters) throws Exception {
		if (parameters == null) {
			parameters = new SystemRestoreParameters();
		}
		Map<String, String[]> params = new HashMap<String, String[]>();
		// Both keys narrow what the returned configuration holds. Exclusions apply by item and by
		// job nickname.
		addParameter(params, "excludeItem", parameters.getExcludeItems());
		addParameter(params, "jobNickname", parameters.getJobNicknames());
		return runApiTarget(new GetConfigurationAction(), null, SystemRestoreConfiguration.class, null, params, null);
	}
	
	/**
	 * update configuration for entire system
	 * @param config object
	 * @param auditUser user info
	 * @return SystemRestoreConfiguration
	 * @throws ValidationException
	 * @throws Exception
	 */
	public SystemRestoreConfiguration updateConfiguration(SystemRestoreConfiguration config, String auditUser) throws ValidationException, Exception {
		// Query parameters come from getUpdateConfigParams so subclasses can supply them. The base
		// class sends none.
		return runApiTarget(new UpdateConfigurationAction(), config, SystemRestoreConfiguration.class, null, getUpdateConfigParams(), auditUser);
	}
	
	/**
	 * This is a hook for subclasses. The default null means the update carries no query
	 * parameters.
	 */
	protected Map<String, String[]> getUpdateConfigParams() {
		return null;
	}
}

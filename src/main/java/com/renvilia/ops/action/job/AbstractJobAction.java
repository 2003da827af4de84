/*
 * Turns the parameter entries of a dashboard job into the JobParameter array that job submission
 * takes, checking parameter names as it goes.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobConfigurationBean;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.ValidationException;

public abstract class AbstractJobAction extends Action<DashboardJobBean> {
	/**
	 * Each non-empty value becomes its own JobParameter. For example, name "x" with values ["a",
	 * "", "b"] gives two entries, x=a and x=b. A null parameter array or a null values list adds
	 * nothing, so the result may be an empty array. A name is checked only when a non-empty value
	 * reaches it, so a nameless entry with only blank values passes.
	 */
	public static JobParameter[] buildJobParams(
		DashboardJobBean t
	) throws ValidationException {
		List<JobParameter> params		= new ArrayList<JobParameter>();
		// The longest name allowed is the size of the parameter-name column in the job
		// configuration table.
		int maxNameLength				= JobConfigurationBean.Columns.PARAMETER_NAME.getSize();

		if (t.getParameters() != null) {
			for (DashboardParameter p : t.getParameters()) {
				if (p.getValues() != null) {
					Type type = Type.valueOf(p.getType());

					for (String val : p.getValues()) {
						if (!StringUtil.isEmpty(val)) {
							if (StringUtil.isEmpty(p.getName())) {
								throw new ValidationException("Parameter name is a required field.");
							} else if (p.getName().length() > maxNameLength) {
								throw new ValidationException(
									"Parameter name [" + p.getName() + "] cannot exceed " + maxNameLength + " characters."
								);
							}

							params.add(new JobParameter(p.getName(), type, val));
						}
					}
				}
			}
		}

		return params.toArray(new JobParameter[params.size()]);
	}
}

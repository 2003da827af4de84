package com.renvilia.ops.action.job;

import java.io.Serializable;

/**
 * One named, typed entry with its values as posted by the dashboard: a job parameter, or a chain
 * or subscription condition. The type is a {@code Type} name for parameters and an
 * {@code Operator} name for conditions.
 */
public class DashboardParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mType;
	private String[] mValues;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String[] getValues() {
		return mValues;
	}

	public void setValues(String[] values) {
		mValues = values;
	}
}

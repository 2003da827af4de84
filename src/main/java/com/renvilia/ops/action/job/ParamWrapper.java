/*
 * Holds one job parameter's settings together with the values supplied for it, so a parameter
 * declared on a job and a bare named value can be handled the same way. The first constructor
 * copies settings from a DefinedParameter and marks the wrapper defined. The second builds an
 * undeclared parameter that allows multiple values, is not required, and has no valid-value list,
 * default or description. Every field except the default value is fixed at construction. equals
 * and hashCode cover all ten fields, so setDefaultValue changes both results.
 */
package com.renvilia.ops.action.job;

import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.Type;

import java.util.List;

public class ParamWrapper {
	private final String mName;
	private final Type mType;
	private final boolean mAllowMultiple;
	private final boolean mRequired;
	private final boolean mRequiredAtRuntime;
	private final List<String> mValues;
	private final List<String> mValidValues;
	private String mDefaultValue;
	private final boolean mDefined;
	private final String mDescription;
	
	/**
	 * The values list is stored by reference, so later changes to the caller's list show through
	 * getValues and alter equals and hashCode.
	 */
	public ParamWrapper(DefinedParameter param, List<String> values) {
		mValues = values;
		mName = param.getName();
		mType = param.getType();
		mAllowMultiple = param.isAllowMultiple();
		mValidValues = param.getValidValues();
		mRequired = param.isRequired();
		mRequiredAtRuntime = param.isRequiredAtRuntime();
		// An empty-string default is turned into null, so callers need only a null check for "no
		// default". getDefaultValue is read twice here, and a non-empty result is kept as
		// returned.
		mDefaultValue = "".equals(param.getDefaultValue()) ? null : param.getDefaultValue();
		mDefined = true;
		// Descriptions that StringUtil.isEmpty reports as empty are stored as null, which matches
		// the handling of the default value.
		if (StringUtil.isEmpty(param.getDescription())) {
			mDescription = null;
		} else {
			mDescription = param.getDescription();
		}
	}
	
	/**
	 * mDefined is false and mValidValues is null rather than an empty list, so callers must
	 * null-check getValidValues for these wrappers.
	 */
	public ParamWrapper(String name, Type type, List<String> values) {
		mName = name;
		mType = type;
		mValues = values;
		mValidValues = null;
		mAllowMultiple = true;
		mRequired = false;
		mRequiredAtRuntime = false;
		mDefaultValue = null;
		mDefined = false;
		mDescription = null;
	}
	
	public String getName() {
		return mName;
	}
	
	public Type getType() {
		return mType;
	}

	public boolean isAllowMultiple() {
		return mAllowMultiple;
	}

	public boolean isRequired() {
		return mRequired;
	}
	
	public boolean isRequiredAtRuntime() {
		return mRequiredAtRuntime;
	}
	
	public List<String> getValues() {
		return mValues;
	}

	public List<String> getValidValues() {
		return mValidValues;
	}

	public String getDefaultValue() {
		return mDefaultValue;
	}

	public boolean isDefined() {
		return mDefined;
	}
	
	/**
	 * This is the only mutable field. Changing it after the wrapper is placed in a hash-based set
	 * or map changes hashCode, and the wrapper can then no longer be looked up there.
	 */
	public void setDefaultValue(String mDefaultValue) {
		this.mDefaultValue = mDefaultValue;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Each boolean adds 1231 or 1237 and each null field adds 0, folded in with the multiplier 31.
	 * The fields match those in equals, so equal wrappers hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mAllowMultiple ? 1231 : 1237);
		result = prime * result + ((mDefaultValue == null) ? 0 : mDefaultValue.hashCode());
		result = prime * result + (mDefined ? 1231 : 1237);
		result = prime * result + ((getDescription() == null) ? 0 : getDescription().hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + (mRequired ? 1231 : 1237);
		result = prime * result + (mRequiredAtRuntime ? 1231 : 1237);
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mValidValues == null) ? 0 : mValidValues.hashCode());
		result = prime * result + ((mValues == null) ? 0 : mValues.hashCode());
		return result;
	}

	/**
	 * Because getClass is compared, a subclass instance never equals a plain ParamWrapper. The
	 * lists use List.equals, so order matters: values ["a","b"] and ["b","a"] are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ParamWrapper other = (ParamWrapper) obj;
		if (mAllowMultiple != other.mAllowMultiple) {
			return false;
		}
		if (mDefaultValue == null) {
			if (other.mDefaultValue != null) {
				return false;
			}
		} else if (!mDefaultValue.equals(other.mDefaultValue)) {
			return false;
		}
		if (mDefined != other.mDefined) {
			return false;
		}
		if (getDescription() == null) {
			if (other.getDescription() != null) {
				return false;
			}
		} else if (!getDescription().equals(other.getDescription())) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mRequired != other.mRequired) {
			return false;
		}
		if (mRequiredAtRuntime != other.mRequiredAtRuntime) {
			return false;
		}
		if (mType != other.mType) {
			return false;
		}
		if (mValidValues == null) {
			if (other.mValidValues != null) {
				return false;
			}
		} else if (!mValidValues.equals(other.mValidValues)) {
			return false;
		}
		if (mValues == null) {
			if (other.mValues != null) {
				return false;
			}
		} else if (!mValues.equals(other.mValues)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ParamWrapper [mName=" + mName + ", mType=" + mType + ", mAllowMultiple=" + mAllowMultiple + ", mRequired=" + mRequired + ", mRequiredAtRuntime=" + mRequiredAtRuntime + ", mValues=" + mValues + ", mValidValues=" + mValidValues + ", mDefaultValue=" + mDefaultValue + ", mDefined=" + mDefined + ", mDescription=" + getDescription() + "]";
	}
}

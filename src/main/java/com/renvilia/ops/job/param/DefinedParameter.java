/*
 * Copies the fields of a Parameter annotation into a plain object that can be listed, checked and
 * shown without the annotation; only the required flag depends on the purpose it is built for.
 */
package com.renvilia.ops.job.param;

import java.util.Arrays;
import java.util.List;

/**
 * A parameter definition taken from a {@link Parameter} annotation. Definitions built for
 * execution treat a parameter required at runtime as required.
 */
public class DefinedParameter {
    private String mName;
    private Type mType;
    private boolean mAllowMultiple;
    private boolean mRequired;
    private boolean mRequiredAtRuntime;
    private String mDefaultValue;
    private List<String> mValidValues;
    private String mDescription;

    public DefinedParameter(Parameter annotation, boolean beforeExecute) {
        mName = annotation.name();
        mType = annotation.type();
        mAllowMultiple = annotation.allowMultiple();
        mRequiredAtRuntime = annotation.requiredAtRuntime();
        // With beforeExecute true, a parameter marked requiredAtRuntime but not required becomes
        // required; otherwise only the annotation's required flag counts, while requiredAtRuntime
        // is still kept on its own.
        mRequired = annotation.required() || (beforeExecute && mRequiredAtRuntime);
        mDefaultValue = annotation.defaultValue();
        // An empty listArgs array turns into null, which getValidValues reports as any value being
        // valid.
        mValidValues = annotation.listArgs().length == 0 ? null : Arrays.asList(annotation.listArgs());
        mDescription = annotation.description();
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

    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @return the valid values, null when any value is valid
     */
    public List<String> getValidValues() {
        return mValidValues;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        // For example, a required INTEGER named count with listArgs 1 and 2 reads "count (INTEGER,
        // required, valid values [1, 2])".
        return mName + " (" + mType + (mRequired ? ", required" : "") + (mAllowMultiple ? ", multiple" : "")
                + (mValidValues == null ? "" : ", valid values " + mValidValues) + ")";
    }
}

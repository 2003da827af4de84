/*
 * Holds a parameter's name, type and value, fixed once built and compared by value.
 */
package com.renvilia.ops.job.param;

import java.util.Objects;

/**
 * One configured value of a job parameter.
 */
public class JobParameter {
    private String mName;
    private Type mType;
    private String mValue;

    public JobParameter(String name, Type type, String value) {
        mName = name;
        mType = type;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JobParameter)) {
            return false;
        }
        JobParameter other = (JobParameter) o;
        // Equal only when name, type and value all match; two null names or two null values count
        // as equal.
        return Objects.equals(mName, other.mName) && mType == other.mType && Objects.equals(mValue, other.mValue);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal parameters hash alike.
        return Objects.hash(mName, mType, mValue);
    }

    @Override
    public String toString() {
        return mName + " (" + mType + ") = " + mValue;
    }
}

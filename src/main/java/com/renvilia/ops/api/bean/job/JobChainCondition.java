package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.JobChainConditionOperator;
import com.renvilia.suite.action.Validator;

import java.util.Arrays;
import java.util.List;

/**
 * A condition that is evaluated against a {@link JobChain}'s variable set to determine whether the target job of the chain will be triggered
 */
public class JobChainCondition {

    /**
     * Marked required with a 255 character limit for validation, as is operator below.
     */
    @Validator.FieldProperty(displayName = "variableName", maxLength = 255, required = true)
    private String variableName;

    @Validator.FieldProperty(displayName = "operator", maxLength = 255, required = true)
    private JobChainConditionOperator operator;

    /** Comparison values */
    @Validator.FieldProperty(displayName = "values", maxLength = 0, required = false)
    private List<String> values;

    /** @see JobChainCondition#variableName */
    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public JobChainCondition withVariableName(String variableName) {
        this.variableName = variableName;
        return this;
    }

    /** @see JobChainCondition#operator */
    public JobChainConditionOperator getOperator() {
        return operator;
    }

    public void setOperator(JobChainConditionOperator operator) {
        this.operator = operator;
    }

    public JobChainCondition withOperator(JobChainConditionOperator operator) {
        this.operator = operator;
        return this;
    }

    /** @see JobChainCondition#values */
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * The list is stored as given, not copied, so the caller's later changes show through
     * getValues().
     */
    public JobChainCondition withValues(List<String> values) {
        this.values = values;
        return this;
    }

    /**
     * Convenience setter for single-element values lists
     * @param value
     */
    public void setValue(String value) {
        // Arrays.asList gives a fixed-size list, so adding to or removing from getValues()
        // afterwards throws UnsupportedOperationException. A null value gives a one-element list
        // holding null, not a null list.
        setValues(Arrays.asList(value));
    }

    /**
     * Convenience setter for single-element values lists
     * @param value
     */
    public JobChainCondition withValue(String value) {
        // Builds the same fixed-size single-element list as setValue, then returns this for
        // chaining.
        setValues(Arrays.asList(value));
        return this;
    }

    @Override
    public String toString() {
        return "JobChainCondition [variableName=" + variableName + ", operator=" + operator + ", values=" + values
                + "]";
    }

}

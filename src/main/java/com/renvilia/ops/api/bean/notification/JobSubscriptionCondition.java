/*
 * Describes one condition on a job variable for a job subscription: a variable name, an operator
 * and a list of values. The first two are marked required for the Validator and values is not.
 * Values can be set as a whole list, or as a single string through setValue and withValue.
 */
package com.renvilia.ops.api.bean.notification;

import com.renvilia.ops.api.enums.JobSubscriptionConditionOperator;
import com.renvilia.suite.action.Validator;

import java.util.Arrays;
import java.util.List;

public class JobSubscriptionCondition {
    @Validator.FieldProperty(displayName = "variableName", maxLength = 255, required = true)
    private String variableName;
    @Validator.FieldProperty(displayName = "operator", maxLength = 255, required = true)
    private JobSubscriptionConditionOperator operator;
    @Validator.FieldProperty(displayName = "values", maxLength = 0, required = false)
    private List<String> values;

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public JobSubscriptionCondition withVariableName(String variableName) {
        this.variableName = variableName;
        return this;
    }

    public JobSubscriptionConditionOperator getOperator() {
        return operator;
    }

    public void setOperator(JobSubscriptionConditionOperator operator) {
        this.operator = operator;
    }

    public JobSubscriptionCondition withOperator(JobSubscriptionConditionOperator operator) {
        this.operator = operator;
        return this;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public JobSubscriptionCondition withValues(List<String> values) {
        this.values = values;
        return this;
    }

    public void setValue(String value) {
        // Wraps the one string with Arrays.asList, giving a fixed-size list of size one that
        // allows set but throws on add or remove; setValue(null) stores a list holding one null,
        // not a null list.
        this.setValues(Arrays.asList(value));
    }

    public JobSubscriptionCondition withValue(String value) {
        // Same wrapping as setValue, then returns this for chaining.
        this.setValues(Arrays.asList(value));
        return this;
    }

    @Override
    public String toString() {
        return "JobSubscriptionCondition [variableName=" + variableName + ", operator=" + operator + ", values=" + values + "]";
    }
}

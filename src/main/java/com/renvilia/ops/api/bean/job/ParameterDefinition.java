/*
 * Holds the description of one job parameter as a mutable bean: its name, its type, whether
 * several values are allowed, whether a value is required, two string lists, a default, a defined
 * flag and free text. Each property has a getter, a void setter and a with-method that assigns the
 * same field and returns this. A definition can therefore be built in one chained expression such
 * as new ParameterDefinition().withName("env").withRequired(true). Nothing checks the fields
 * against each other; each holds whatever was last assigned.
 */
package com.renvilia.ops.api.bean.job;

import com.renvilia.ops.api.enums.ParameterType;

import java.util.List;

public class ParameterDefinition {
    private String name;
    private ParameterType type;
    private boolean allowMultiple;
    private boolean required;
    /**
     * The list passed in is stored as given, not copied, so later changes by the caller show
     * through getValues; validValues below is held the same way.
     */
    private List<String> values;
    private List<String> validValues;
    private String defaultValue;
    /**
     * A plain boolean, false until set; no code here links it to whether defaultValue is present.
     */
    private boolean defined;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterDefinition withName(String name) {
        this.name = name;
        return this;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public ParameterDefinition withType(ParameterType type) {
        this.type = type;
        return this;
    }

    public boolean isAllowMultiple() {
        return allowMultiple;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public ParameterDefinition withAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ParameterDefinition withRequired(boolean required) {
        this.required = required;
        return this;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public ParameterDefinition withValues(List<String> values) {
        this.values = values;
        return this;
    }

    public void setValidValues(List<String> validValues) {
        this.validValues = validValues;
    }

    public ParameterDefinition withValidValues(List<String> validValues) {
        this.validValues = validValues;
        return this;
    }

    public List<String> getValidValues() {
        return validValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ParameterDefinition withDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public boolean isDefined() {
        return defined;
    }

    public void setDefined(boolean defined) {
        this.defined = defined;
    }

    public ParameterDefinition withDefined(boolean defined) {
        this.defined = defined;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unlike the other with-methods, this one goes through setDescription, so a subclass that
     * overrides that setter changes the chained path too.
     */
    public ParameterDefinition withDescription(String description) {
        this.setDescription(description);
        return this;
    }

    @Override
    public String toString() {
        // Lists all nine fields in declaration order; null lists and strings print as "null".
        return "ParameterDefinition [name=" + name + ", type=" + type + ", allowMultiple=" + allowMultiple + ", required=" + required + ", values=" + values + ", validValues=" + validValues + ", defaultValue=" + defaultValue + ", defined=" + defined + ", description=" + description + "]";
    }
}

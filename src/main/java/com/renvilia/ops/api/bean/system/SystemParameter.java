/*
 * Mutable description of one system setting: its name, a description, the value as text, the
 * value's type and its category. Each field has a getter, a setter and a chaining with-method that
 * returns this.
 */
package com.renvilia.ops.api.bean.system;

import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.ParameterType;

/**
 * A system-wide setting
 */
public class SystemParameter {

    private String name;

    private String description;

    /**
     * Held as a String whatever the type field says; an INTEGER parameter, for example, carries
     * its value as text such as "30".
     */
    private String value;

    /**
     * The API's own ParameterType, whose names match the internal parameter types.
     */
    private ParameterType type;

    /**
     * This is the Category from the api enums package, a different type from the event Category
     * used by the job scanner.
     */
    private Category category;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SystemParameter withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SystemParameter withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SystemParameter withValue(String value) {
        this.value = value;
        return this;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public SystemParameter withType(ParameterType type) {
        this.type = type;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public SystemParameter withCategory(Category category) {
        this.category = category;
        return this;
    }

    @Override
    public String toString() {
        // Prints the value in full along with the other fields.
        return "SystemParameter [" + "name=" + name + ", " + "description=" + description + ", " + "value=" + value + ", " + "type=" + type + ", " + "category=" + category + "]";
    }
}

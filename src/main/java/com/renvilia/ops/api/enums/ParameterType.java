package com.renvilia.ops.api.enums;

/**
 * Value type of a parameter. The names equal those of the internal parameter types, which they
 * are converted to by name.
 */
public enum ParameterType {
    STRING,
    INTEGER,
    LONG,
    DECIMAL,
    BOOLEAN,
    CLASS;
}

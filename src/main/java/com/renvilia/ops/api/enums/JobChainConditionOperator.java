package com.renvilia.ops.api.enums;

/**
 * Pre-built job chain condition operator types.
 * 
 *
 */
public enum JobChainConditionOperator {
    /** Object must have attribute with a value that starts with a given string. */
    STARTS_WITH,
    /** Object must have attribute with a value greater than or equal a given value. */
    GREATER_THAN_OR_EQUAL,
    /** Object must have attribute with a value less than or equal a given value. */
    LESS_THAN_OR_EQUAL,
    /**
     * Object must have attribute with a value that is in a given list. Attribute value types: Comma delimited String, Object[], Set, Map (key
     * present), List.class.
     */
    IN,
    /** Object must have attribute with a value greater than a given value. */
    GREATER_THAN,
    /**
     * Object must have attribute with a value that is not in a given list. Attribute value types: Comma delimited String, Object[], Set,
     * Map (key present), List.class.
     */
    NOT_IN,
    /** A very simple full text search on the the object's attributes against a given string. */
    CONTAINS,
    /** Object must have attribute with a value less than a given value. */
    LESS_THAN,
    /** Object must have attribute with a value that ends with a given string. */
    ENDS_WITH,
    /** Object must have attribute with a value that matches a given regular expression. */
    REGEXP,
    /** Object must have attribute with a value equal to a given value. */
    EQUALS,
    /** Object must have attribute with a value that is not null. */
    EXISTS,
    /** Object must have attribute with a value not equal a given value. */
    NOT_EQUALS,
    /** Object must have attribute with a null value. */
    NOT_EXISTS;
}

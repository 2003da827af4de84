package com.renvilia.ops.api.enums;

/**
 * SortDirection.
 * 
 *
 */
public enum SortDirection {
    /**
     * Ascending
     */
    ASC,
    /**
     * Descending
     */
    DESC;
}

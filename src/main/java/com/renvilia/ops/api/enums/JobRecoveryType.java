package com.renvilia.ops.api.enums;

/**
 * What happens to runtimes missed while no scheduler was running. The names equal those of the
 * internal recovery types, which they are converted to by name.
 */
public enum JobRecoveryType {
    /** Recover every missed runtime */
    ALL,
    /** Recover only the last missed runtime */
    LAST,
    /** Recover runtimes missed because of a conflict */
    CONFLICTED,
    /** Recover nothing */
    NONE;
}

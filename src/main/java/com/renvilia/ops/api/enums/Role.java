package com.renvilia.ops.api.enums;

/**
 * Levels of system user level access.
 * 
 *
 */
public enum Role {
    /**
     * Can manipulate system at the highest level. Good for application managers etc.
     */
    ADMIN,
    /**
     * Some basic update capabilities. Good for power users.
     */
    WRITE,
    /**
     * Same as write access but using the public API.
     */
    API,
    /**
     * Very limited read access.
     */
    LIMITED_READ;
}

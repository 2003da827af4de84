package com.renvilia.ops.job.param;

import java.math.BigDecimal;

/**
 * Parameter value types and the classes that hold their values. The backing class name is what
 * parameter rows store as their type.
 */
public enum Type {
    STRING(String.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    DECIMAL(BigDecimal.class),
    BOOLEAN(Boolean.class),
    CLASS(Class.class);

    private final Class<?> mBackingType;

    Type(Class<?> backingType) {
        mBackingType = backingType;
    }

    public Class<?> getBackingType() {
        return mBackingType;
    }

    /**
     * @throws IllegalArgumentException if no type is backed by the named class
     */
    public static Type fromClassName(String backingClassName) {
        for (Type type : values()) {
            if (type.mBackingType.getName().equals(backingClassName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No parameter type for class " + backingClassName);
    }
}

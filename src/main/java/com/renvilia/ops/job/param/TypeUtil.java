package com.renvilia.ops.job.param;

import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.ops.parameter.ParameterException;

import java.math.BigDecimal;

/**
 * Converts stored parameter and result values to their typed form.
 */
public class TypeUtil {
    /**
     * @param paramName        the parameter name, for messages
     * @param value            the string value; null gives null
     * @param backingClassName the backing class of the type, e.g. java.lang.Integer
     * @throws ParameterException if the type is unknown or the value does not convert
     */
    public static Object getTypedValue(String paramName, String value, String backingClassName) throws ParameterException {
        Type type;
        try {
            type = Type.fromClassName(backingClassName);
        } catch (IllegalArgumentException e) {
            throw new ParameterException("Unsupported type " + backingClassName + " for parameter '" + paramName + "'.");
        }
        if (value == null || type == Type.STRING) {
            return value;
        }
        String trimmed = value.trim();
        try {
            switch (type) {
                case INTEGER:
                    return Integer.valueOf(trimmed);
                case LONG:
                    return Long.valueOf(trimmed);
                case DECIMAL:
                    return new BigDecimal(trimmed);
                case BOOLEAN:
                    if (!"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
                        throw new IllegalArgumentException();
                    }
                    return Boolean.valueOf(trimmed);
                default:
                    return ClassUtil.forName(trimmed);
            }
        } catch (Exception e) {
            throw new ParameterException("Invalid value '" + value + "' for parameter '" + paramName + "' of type " + type.name() + ".");
        }
    }
}

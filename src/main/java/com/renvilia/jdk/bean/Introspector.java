package com.renvilia.jdk.bean;

import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.text.Json;

import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fills beans from request parameters: each parameter goes to the bean's public setter of the same
 * name ("fromDate" to setFromDate), converted from text to the setter's type.
 * <p>
 * Converted types: String, boolean/Boolean, long/Long, int/Integer, enums, DateTime and Date (epoch
 * milliseconds or the REST formats of {@link Json}), arrays of these, and any type with a
 * registered {@link TypeIntrospector}. Parameters without a matching setter are ignored. An empty
 * value sets null (primitive setters are then not called).
 */
public class Introspector {

private static final Map<Class<?>, Class<? extends TypeIntrospector<?>>> INTROSPECTORS = new ConcurrentHashMap<Class<?>, Class<? extends TypeIntrospector<?>>>();

/** Marks a value that must not be set (an empty value for a primitive). */
private static final Object SKIP = new Object();

private Introspector() {
}

/**
 * Converts one type from and to text, in the manner of java.beans.PropertyEditor. A new instance is
 * created (public no-argument constructor) for every conversion.
 */
public interface TypeIntrospector<T> {
	void setValue(T value);

	T getValue();

	String getAsText();

	void setFromText(String text) throws IllegalArgumentException;
}

public static class IntrospectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IntrospectionException(String message) {
		super(message);
	}

	public IntrospectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

/**
 * Registers the converter used for values of the given type.
 */
public static <T> void registerIntrospector(Class<T> type, Class<? extends TypeIntrospector<T>> introspectorClass)
		throws IntrospectionException {
	try {
		introspectorClass.getConstructor();
	} catch (NoSuchMethodException e) {
		throw new IntrospectionException(introspectorClass.getName() + " has no public no-argument constructor.", e);
	}
	INTROSPECTORS.put(type, introspectorClass);
}

/**
 * Sets the request parameters on the bean.
 */
public static void introspect(Object bean, Request request) throws IntrospectionException {
	Map<String, String[]> params = request.getParameterMap();
	if (bean == null || params == null) {
		return;
	}
	for (Map.Entry<String, String[]> param : params.entrySet()) {
		Method setter = findSetter(bean.getClass(), param.getKey());
		if (setter == null) {
			continue;
		}
		Object value;
		try {
			value = convert(setter.getParameterTypes()[0], param.getValue());
		} catch (IntrospectionException e) {
			throw e;
		} catch (Exception e) {
			throw new IntrospectionException("Invalid value for " + param.getKey() + ": " + String.join(",", param.getValue()), e);
		}
		if (value == SKIP) {
			continue;
		}
		try {
			setter.invoke(bean, value);
		} catch (InvocationTargetException e) {
			throw new IntrospectionException("Error setting " + param.getKey() + " on " + bean.getClass().getName(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new IntrospectionException("Error setting " + param.getKey() + " on " + bean.getClass().getName(), e);
		}
	}
}

private static Method findSetter(Class<?> beanClass, String property) {
	if (property == null || property.isEmpty()) {
		return null;
	}
	String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
	for (Method m : beanClass.getMethods()) {
		if (m.getName().equals(name) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
				&& isConvertible(m.getParameterTypes()[0])) {
			return m;
		}
	}
	return null;
}

private static boolean isConvertible(Class<?> type) {
	Class<?> t = type.isArray() ? type.getComponentType() : type;
	return t == String.class || t == boolean.class || t == Boolean.class || t == long.class || t == Long.class
			|| t == int.class || t == Integer.class || t.isEnum() || t == DateTime.class || t == Date.class
			|| INTROSPECTORS.containsKey(t);
}

private static Object convert(Class<?> type, String[] values) throws Exception {
	if (type.isArray()) {
		Class<?> component = type.getComponentType();
		Object array = Array.newInstance(component, values.length);
		for (int i = 0; i < values.length; i++) {
			Object value = convertText(component, values[i]);
			if (value != SKIP) {
				Array.set(array, i, value);
			}
		}
		return array;
	}
	return convertText(type, values.length == 0 ? null : values[0]);
}

@SuppressWarnings({ "unchecked", "rawtypes" })
private static Object convertText(Class<?> type, String text) throws Exception {
	if (type == String.class) {
		return text;
	}
	Class<? extends TypeIntrospector<?>> introspectorClass = INTROSPECTORS.get(type);
	if (introspectorClass != null) {
		TypeIntrospector<?> introspector = introspectorClass.getConstructor().newInstance();
		introspector.setFromText(text);
		return introspector.getValue();
	}
	if (text == null || text.trim().isEmpty()) {
		return type.isPrimitive() ? SKIP : null;
	}
	text = text.trim();
	if (type == boolean.class || type == Boolean.class) {
		// "on" is what a checkbox without a value attribute sends
		return Boolean.valueOf(Boolean.parseBoolean(text) || "on".equalsIgnoreCase(text));
	} else if (type == long.class || type == Long.class) {
		return Long.valueOf(text);
	} else if (type == int.class || type == Integer.class) {
		return Integer.valueOf(text);
	} else if (type.isEnum()) {
		return Enum.valueOf((Class<Enum>) type, text);
	} else {
		// DateTime or Date, read as Json reads REST dates
		return Json.REST_SERIALIZER.deserialize(new JsonPrimitive(text), type, null);
	}
}

}

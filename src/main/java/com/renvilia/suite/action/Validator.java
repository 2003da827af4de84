package com.renvilia.suite.action;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Validates the fields of a bean, its own and its superclasses', that carry a
 * {@link FieldProperty}. Nested beans are not validated.
 */
public class Validator {

	/**
	 * Marks a bean field for validation.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface FieldProperty {
		/** Name of the field in messages. */
		String displayName();

		/** Longest allowed text form of the value, or of each element of an array or collection; 0 means unlimited. */
		int maxLength() default 0;

		/** Whether a value must be given. */
		boolean required() default false;
	}

	public Validator() {
	}

	/**
	 * @return one exception per failed rule; empty when the bean is valid.
	 */
	public List<Exception> validate(Object bean) {
		List<Exception> exceptions = new ArrayList<Exception>();
		if (bean == null) {
			return exceptions;
		}
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				FieldProperty property = field.getAnnotation(FieldProperty.class);
				if (property == null) {
					continue;
				}
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(bean);
				} catch (Exception e) {
					exceptions.add(e);
					continue;
				}
				if (property.required() && isEmpty(value)) {
					exceptions.add(new ValidationException(property.displayName() + " is a required field."));
				} else if (property.maxLength() > 0 && value != null && tooLong(value, property.maxLength())) {
					exceptions.add(new ValidationException(property.displayName() + " cannot exceed " + property.maxLength() + " characters."));
				}
			}
		}
		return exceptions;
	}

	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		return false;
	}

	private static boolean tooLong(Object value, int maxLength) {
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				if (tooLong(Array.get(value, i), maxLength)) {
					return true;
				}
			}
			return false;
		}
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				if (tooLong(element, maxLength)) {
					return true;
				}
			}
			return false;
		}
		return value != null && String.valueOf(value).length() > maxLength;
	}
}

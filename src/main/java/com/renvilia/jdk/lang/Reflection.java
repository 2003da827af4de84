package com.renvilia.jdk.lang;

import com.renvilia.jdk.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utilities for java reflection
 *
 *
 */
public final class Reflection {

	/**
	 * The name comes from the first stack frame outside Logger, which is this class's static
	 * initializer, so log output appears under com.renvilia.jdk.lang.Reflection.
	 */
	private static final Logger LOGGER = Logger.get();

	/**
	 * Suppress constructor on final class
	 */
	private Reflection(){
	}

	/**
	 * Uses reflection to retrieve a field value from a class, traversing up the inheritance tree if needed
	 * @param object object retrieve field from
	 * @param fieldName name of field
	 * @return field value of object
	 * @throws NoSuchFieldException if field does not exist for object
	 */
	public static Object getFieldValue(final Object object, final String fieldName) throws NoSuchFieldException {
		return getFieldValue(object, getField(object, fieldName));
	}

	/**
	 * Gets reflection object field for object, traversing up the inheritance tree if needed
	 * @param object class instance to retrieve field from
	 * @param fieldName name of field
	 * @return the field
	 * @throws NoSuchFieldException if field does not exist for object
	 */
	public static Field getField(final Object object, final String fieldName) throws NoSuchFieldException {
		// The loop walks from the runtime class up through every superclass. The first declaration
		// found wins, so a subclass field shadows a same-named superclass field. A null object
		// throws NullPointerException.
		Field f = null;
		Class<?> clazz = object.getClass();
		while(f == null){
			try {
				f = clazz.getDeclaredField(fieldName);
			} catch(NoSuchFieldException e){
				// When even Object lacks the field, its superclass is null and the last
				// NoSuchFieldException is rethrown.
				clazz = clazz.getSuperclass();
				if(clazz == null){
					throw e;
				}
			}
		}
		return f;
	}

	/**
	 * Uses reflection to copy field values from an object to another
	 * @param from the object to copy field values from
	 * @param to the object to copy field values to
	 * @param <T> the class of the objects
	 */
	public static <T> void copyFields(final T from, final T to){

		// The walk uses the runtime class of from. If to is not an instance of each declaring
		// class, Field.set throws IllegalArgumentException.
		Class<?> clazz = from.getClass();
		copyFieldsForClass(from, to, clazz);
		// The walk stops below Object, which declares no instance fields to copy.
		while(clazz.getSuperclass() != null && !clazz.getSuperclass().equals(Object.class)){
			clazz = clazz.getSuperclass();
			copyFieldsForClass(from, to, clazz);
		}

	}

	private static <T> void copyFieldsForClass(final T from, final T to, final Class<?> clazz) {
		for(Field field : clazz.getDeclaredFields()){
			// Final fields are skipped because Field.set refuses them on most fields even after
			// setAccessible. Static fields are skipped because they are shared by all instances,
			// not per-object.
			if(!Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())){
				Object value = getFieldValue(from, field);
				setField(to, field, value);
			}
		}
	}

	/**
	 * Gets all declared fields for a class and all of its superclasses. Static fields are skipped.
	 * @param c the class to start walking up the hierarchy
	 * @return the collection of fields that can be reflected on for a class, traverses up the hierarchy
	 */
	public static List<Field> getDeclaredFieldsFromHierarchy(Class c){
		final List<Field> fields = new ArrayList<>();
		// The walk runs from the given class up to and including Object. Shadowed fields appear
		// once per declaring class, subclass first.
		while(c != null) {
			for(final Field candField : c.getDeclaredFields()) {
				if(!Modifier.isStatic(candField.getModifiers())){
					fields.add(candField);
				}
			}
			c = c.getSuperclass();
		}
		return fields;
	}

	/**
	 * Uses reflection to retrieve a field value from a class
	 * @param object object retrieve field from
	 * @param f field to retrieve value for
	 * @return field value of object
	 */
	public static Object getFieldValue(final Object object, final Field f) {
		Object o;
		// The lock only serialises callers holding this same Field instance. It keeps one caller
		// from restoring the accessible flag while another is mid-read.
		synchronized(f){
			boolean accessable = f.isAccessible();
			if(!accessable){
				f.setAccessible(true);
			}
			try {
				o = f.get(object);
			} catch(IllegalAccessException ex){
				throw new RuntimeException(ex);
			} finally {
				// The flag is restored in finally, so a failed read does not leave the field
				// accessible.
				if(f.isAccessible() != accessable){
					f.setAccessible(accessable);
				}
			}
		}
		return o;
	}

	/**
	 * Uses reflection to set a field value to an object
	 * @param instance object instance to set field value of
	 * @param field field to set
	 * @param value value to set to
	 */
	public static void setField(final Object instance, final Field field, final Object value){
		synchronized(field){
			boolean accessible = field.isAccessible();
			if(!accessible){
				field.setAccessible(true);
			}
			try{
				field.set(instance, value);
			} catch(IllegalAccessException ex){
				throw new RuntimeException(ex);
			} finally {
				if(!accessible){
					field.setAccessible(false);
				}
			}
		}
	}

	/**
	 * Simplifies construction of a class using introspection.
	 * @param clazz the class to construct
	 * @param argTypes the types of the arguments for the constructor
	 * @param args the argument values for the contructor
	 * @return an instance of the class
	 * @throws Throwable exceptions raised in the invocation of the constructor are raised
	 */
	public static final <T> T construct(final Class<T> clazz, final Class[] argTypes, final Object[] args) throws Throwable {
		// argTypes must match the declared parameter types exactly, for example int.class rather
		// than Integer.class. A non-public constructor is found but fails in newInstance, and that
		// IllegalAccessException is thrown as-is.
		try {
			final Constructor<T> ctor = clazz.getDeclaredConstructor(argTypes);
			return ctor.newInstance(args);
		} catch(Exception e){
			throw handleException(e);
		}
	}

	/**
	 * Gets class using class name
	 * @param className the class name
	 * @return the loaded class
	 * @throws ClassNotFoundException if the class is not found
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClass(final String className) throws ClassNotFoundException, ClassCastException {
		// The cast is unchecked. A class that does not match T only fails later, where the caller
		// uses the result as T.
		return (Class<T>) ClassUtil.forName(className);
	}

	/**
	 * Pseudo-utility method to determine which exception (if any) should be thrown after having raised an exception through
	 * a method invocation. Usage: either use return value to throw, or declare to throw Throwable. So::
	 * <pre>
	 *    try {
	 *        obj = method.invoke(args);
	 *    } catch(Exception e){
	 *        throw Reflection.handleException(e);
	 *    }
	 * </pre>
	 * or::
	 * <pre>
	 *    public Object invoke(Method method, Object obj, Object[] args) throws Throwable {
	 *        try {
	 *            return method.invoke(args);
	 *        } catch(Exception e){
	 *            throw Reflection.handleException(e);
	 *        }
	 *    }
	 * </pre>
	 * @param e the exception raised in invoking reflected method
	 * @return exception to raise
	 */
	public static Throwable handleException(final Exception e){
		// Only one level is unwrapped, so the constructor's or method's own exception propagates.
		// Any other exception is returned unchanged.
		if(e instanceof InvocationTargetException){
			return ((InvocationTargetException) e).getTargetException();
		}
		return e;
	}

	/**
	 * Verifies that an object conforms to a type.
	 * @param obj the object ot check
	 * @param field the field to check against
	 * @throws TypeCheckingException if the object does not conform to the field type
	 */
	public static void verifyTypeSafety(final Object obj, final Field field) throws TypeCheckingException{
		verifyTypeSafety(obj, field.getGenericType());
	}

	/**
	 * Null always passes. Type variables and generic array types match no branch and are not
	 * checked.
	 */
	private static void verifyTypeSafety(final Object obj, final Type type) throws TypeCheckingException{
		if(obj == null){
			return;
		}
		if(type instanceof ParameterizedType){
			final ParameterizedType paramType = (ParameterizedType) type;
			if((paramType.getRawType() instanceof Class)){
				final Class<?> rawTypeClass = (Class<?>) paramType.getRawType();
				if(!rawTypeClass.isAssignableFrom(obj.getClass())){
					throw new TypeCheckingException("Illegal argument " + obj.getClass() + "  where "+paramType.getRawType() + " was expected.");
				}
			}
			// Only Map with two type arguments and Collection with one are checked element by
			// element. Other parameterized types pass after the raw-type check.
			final Type[] actualTypeArguments = paramType.getActualTypeArguments();

			if(obj instanceof Map && actualTypeArguments.length == 2){
				final Map<?,?> map = (Map<?, ?>) obj;
				for(final Map.Entry<?, ?> entry : map.entrySet()){
					verifyTypeSafety(entry.getKey(), actualTypeArguments[0]);
					verifyTypeSafety(entry.getValue(), actualTypeArguments[1]);
				}
			} else if(obj instanceof Collection && actualTypeArguments.length == 1){
				final Collection col = (Collection) obj;
				for(final Object object : col){
					verifyTypeSafety(object, actualTypeArguments[0]);
				}
			} else if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Unsupported parameterized type " + paramType);
			}
		} else if(type instanceof WildcardType){
			final WildcardType wcType = (WildcardType) type;
			verifyBounds(obj, wcType);
		} else if(type instanceof Class) {
			final Class<?> clazz = (Class<?>) type;
			// A primitive field would hold a boxed value, and
			// int.class.isAssignableFrom(Integer.class) is false, so primitives are skipped.
			if(clazz.isPrimitive()){
				return;
			}
			if(!clazz.isAssignableFrom(obj.getClass())){
				throw new TypeCheckingException("Illegal argument " + obj.getClass() + " in collection where "+type+ " was expected.");
			}
			// This step recurses into the generic superclass. For class IntList extends
			// ArrayList<Integer>, the elements are then checked against Integer. Generic
			// interfaces are not followed.
			final Type genericSuperclass = clazz.getGenericSuperclass();
			if(genericSuperclass != null){
				verifyTypeSafety(obj, genericSuperclass);
			}
		}
	}

	/**
	 * Each Class upper bound must be assignable from the object's runtime class. A Class lower bound
	 * places no limit on the object, since the container may hold any supertype of it. For an unbounded ? the
	 * upper bound is Object, which always passes. Non-Class bounds are only warned about.
	 */
	private static void verifyBounds(final Object obj, final WildcardType wcType) throws TypeCheckingException {
		final Type[] lowerBounds = wcType.getLowerBounds();
		for(final Type type2 : lowerBounds){
			if(type2 instanceof Class){
				// A container typed with a lower bound may hold any supertype of the bound, so
				// every element is accepted here.
				continue;
			} else {
				LOGGER.warn("Unsupported lower bounds type " + type2);
			}
		}
		final Type[] upperBounds = wcType.getUpperBounds();
		for(final Type type2 : upperBounds){
			if(type2 instanceof Class){
				final Class<?> clazz = (Class<?>) type2;
				if(!clazz.isAssignableFrom(obj.getClass())){
					throw new TypeCheckingException("Illegal argument " + obj.getClass() + " in collection where upper bound " + clazz + " was expected.");
				}
			} else {
				LOGGER.warn("Unsupported upper bounds type " + type2);
			}
		}
	}

	/**
	 * Exception to indicate invalid type setting
	 */
	public static class TypeCheckingException extends Exception {
		private static final long serialVersionUID=6751971277763465424L;

		/**
		 * Constructs exception and passes message to super
		 * @param msg message to pass
		 */
        public TypeCheckingException(final String msg) {
			super(msg);
		}
	}

	/**
	 * Uses reflection to invoke every public method of the given name that takes exactly one argument,
	 * passing the given value to each of them.
	 * @param o the object to invoke the setter on
	 * @param setterName the setter method name to find and invoke
	 * @param typedValue the value to set to the setter
	 */
	public static void setTypedValue(final Object o, final String setterName, final Object typedValue) {
		// getMethods returns public methods only, including inherited ones. Every one-argument
		// overload with this name is invoked, in unspecified order. If none exists, nothing
		// happens.
		final Method[] methods = o.getClass().getMethods();
        for (final Method method : methods) {
            final String methodName = method.getName();
            if (!methodName.equals(setterName)) {
                continue;
            }
            if (method.getParameterTypes().length != 1) {
                continue;
            }
            final Class<?> clazz = method.getParameterTypes()[0];
            try {
                // A value that does not fit an overload's parameter raises
                // IllegalArgumentException, which stops the loop. Overloads after it are not
                // invoked.
                method.invoke(o, typedValue);
            } catch (RuntimeException e){
                throw e;
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }
	}

	/**
	 * Gets methods from a class and all its superclasses that match a given name
	 * @param clazz the class that may have the method or superclass thereof 
	 * @param name the name to match
	 * @return list of methods in an ascending hierarchical order (from subclass to superclass)
	 */
	public static List<Method> getHierarchyMethodsByName(Class<?> clazz, final String name) {
		List<Method> methods = new ArrayList<>();
		Class<?> c = clazz;
		// All access levels are included. An overridden method appears once per declaring class,
		// and Object's methods are included.
		while(c != null){
			Method[] declaredMethod = c.getDeclaredMethods();
            for (Method meth : declaredMethod) {
                if (meth.getName().equals(name)) {
                    methods.add(meth);
                }
            }
            c = c.getSuperclass();
        }
        return methods;
	}

}

package com.renvilia.jdk.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Equality and comparison helpers.
 */
public final class LangUtil
{
	/**
	 * Marks a field that takes part in {@link LangUtil#equals(Object, Object)}.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EqualityMember
	{
	}

	/**
	 * Pairs of objects whose comparison is in progress on this thread. Objects that refer to each
	 * other through equality members (a user and its roles, a role and its user) would otherwise
	 * recurse without end; a pair met again while being compared is taken as equal so far.
	 */
	private static final ThreadLocal<List<Object[]>> IN_PROGRESS = ThreadLocal.withInitial(ArrayList::new);

	private LangUtil()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal. Arrays are compared by content.
	 */
	public static boolean objsEquals(Object a, Object b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null || b == null)
		{
			return false;
		}
		if (a.getClass().isArray() && b.getClass().isArray())
		{
			return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
		}
		return a.equals(b);
	}

	/**
	 * Compares every field marked {@link EqualityMember}, over the whole class hierarchy of a,
	 * with {@link #objsEquals(Object, Object)}. Callers check beforehand that both are non-null
	 * and of the same class.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == b)
		{
			return true;
		}
		List<Object[]> inProgress = IN_PROGRESS.get();
		for (Object[] pair : inProgress)
		{
			if ((pair[0] == a && pair[1] == b) || (pair[0] == b && pair[1] == a))
			{
				return true;
			}
		}
		Object[] pair = new Object[] { a, b };
		inProgress.add(pair);
		try
		{
			for (Field f : Reflection.getDeclaredFieldsFromHierarchy(a.getClass()))
			{
				if (f.isAnnotationPresent(EqualityMember.class)
						&& !objsEquals(Reflection.getFieldValue(a, f), Reflection.getFieldValue(b, f)))
				{
					return false;
				}
			}
			return true;
		}
		finally
		{
			inProgress.remove(inProgress.size() - 1);
		}
	}

	/**
	 * @return the greater of the two; a when they are equal.
	 */
	public static <T extends Comparable<? super T>> T max(T a, T b)
	{
		return a.compareTo(b) >= 0 ? a : b;
	}

	/**
	 * @return the constant of the given name, or null if the name is null or unknown.
	 */
	public static <E extends Enum<E>> E safeValueOf(Class<E> type, String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			return Enum.valueOf(type, name);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}

package com.renvilia.jdk.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * Type-checked views of untyped collections.
 */
public final class CollectionUtil
{
	private CollectionUtil()
	{
	}

	/**
	 * @throws ClassCastException if an element is not of the given type
	 */
	public static <T> List<T> convertToList(Enumeration<?> e, Class<T> type)
	{
		List<T> retVal = new ArrayList<>();
		while (e.hasMoreElements())
		{
			retVal.add(type.cast(e.nextElement()));
		}
		return retVal;
	}

	/**
	 * Checks that every element has the given type and returns the same collection, typed; null
	 * stays null.
	 *
	 * @throws ClassCastException if an element is not of the given type
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> verifyTypeSafety(Collection<?> c, Class<T> type)
	{
		if (c == null)
		{
			return null;
		}
		for (Object o : c)
		{
			type.cast(o);
		}
		return c instanceof List ? (List<T>)c : new ArrayList<>((Collection<T>)c);
	}
}

package com.renvilia.jdk.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
	private ArrayUtil()
	{
	}

	/**
	 * @return a new ArrayList holding the items, which the caller may change.
	 */
	@SafeVarargs
	public static <T> List<T> asModifiableList(T... items)
	{
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * @return a new array with the element appended; a one-element array when array is null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] addElement(T[] array, T element)
	{
		if (array == null)
		{
			T[] retVal = (T[])Array.newInstance(element.getClass(), 1);
			retVal[0] = element;
			return retVal;
		}
		T[] retVal = Arrays.copyOf(array, array.length + 1);
		retVal[array.length] = element;
		return retVal;
	}
}

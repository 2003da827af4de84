package com.renvilia.jdk.collection;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A last-in first-out list. Iteration runs from the bottom to the top.
 */
public class Stack<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	public T push(T item)
	{
		add(item);
		return item;
	}

	/**
	 * @throws EmptyStackException if the stack is empty
	 */
	public T pop()
	{
		T item = peek();
		remove(size() - 1);
		return item;
	}

	/**
	 * @throws EmptyStackException if the stack is empty
	 */
	public T peek()
	{
		if (isEmpty())
		{
			throw new EmptyStackException();
		}
		return get(size() - 1);
	}
}

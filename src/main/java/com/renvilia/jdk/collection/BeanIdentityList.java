package com.renvilia.jdk.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A list whose membership tests use object identity (==) instead of equals. Beans compare equal
 * by their column values, so an edited bean would no longer be found by equals, and two distinct
 * new beans with the same values would be taken for one.
 */
public class BeanIdentityList<E> extends ArrayList<E>
{
	private static final long serialVersionUID = 1L;

	public BeanIdentityList()
	{
	}

	/**
	 * A shallow copy: the same instances, in the same order.
	 */
	public BeanIdentityList(Collection<? extends E> c)
	{
		super(c);
	}

	@Override
	public int indexOf(Object o)
	{
		for (int i = 0; i < size(); i++)
		{
			if (get(i) == o)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o)
	{
		for (int i = size() - 1; i >= 0; i--)
		{
			if (get(i) == o)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean contains(Object o)
	{
		return indexOf(o) >= 0;
	}

	@Override
	public boolean remove(Object o)
	{
		int idx = indexOf(o);
		if (idx < 0)
		{
			return false;
		}
		remove(idx);
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		return removeByIdentity(c, true);
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		return removeByIdentity(c, false);
	}

	/**
	 * The lookup in c is by identity too, whatever kind of collection c is.
	 */
	private boolean removeByIdentity(Collection<?> c, boolean ifPresent)
	{
		boolean changed = false;
		for (Iterator<E> it = iterator(); it.hasNext();)
		{
			if (containsIdentical(c, it.next()) == ifPresent)
			{
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	private static boolean containsIdentical(Collection<?> c, Object o)
	{
		for (Object x : c)
		{
			if (x == o)
			{
				return true;
			}
		}
		return false;
	}
}

package com.renvilia.jdk.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The difference between an original and a current collection. Null counts as empty.
 */
public class SetEvaluator<T>
{
	private final Set<T> mAdded;
	private final Set<T> mDeleted;

	public SetEvaluator(Collection<? extends T> original, Collection<? extends T> current)
	{
		Collection<? extends T> orig = original == null ? Collections.<T>emptySet() : original;
		Collection<? extends T> curr = current == null ? Collections.<T>emptySet() : current;
		mAdded = new LinkedHashSet<>(curr);
		mAdded.removeAll(orig);
		mDeleted = new LinkedHashSet<>(orig);
		mDeleted.removeAll(curr);
	}

	/**
	 * @return the elements in current but not in original.
	 */
	public Set<T> getAdded()
	{
		return mAdded;
	}

	/**
	 * @return the elements in original but not in current.
	 */
	public Set<T> getDeleted()
	{
		return mDeleted;
	}
}

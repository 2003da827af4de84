/*
 * Tests that BeanIdentityList matches elements by reference and not by equals. Bean is equal to
 * every other Bean and has a constant hash, so any lookup based on equals would confuse two
 * instances.
 */
package com.renvilia.jdk.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BeanIdentityListTest
{
	/** Equal to every other Bean, as edited beans may be by their column values. */
	private static class Bean
	{
		@Override
		public boolean equals(Object o)
		{
			return o instanceof Bean;
		}

		@Override
		public int hashCode()
		{
			return 0;
		}
	}

	@Test
	public void membershipIsByIdentity()
	{
		Bean a = new Bean();
		Bean b = new Bean();
		// b equals a but is not the same object, so contains and remove both miss it.
		BeanIdentityList<Bean> list = new BeanIdentityList<>(Arrays.asList(a));
		assertFalse(list.contains(b));
		assertFalse(list.remove(b));
		assertTrue(list.remove(a));
		assertTrue(list.isEmpty());
	}

	@Test
	public void removeAllAndRetainAllUseIdentityForAnyArgument()
	{
		Bean kept = new Bean();
		Bean gone = new Bean();
		// the argument is a plain ArrayList holding an equal but different bean
		List<Bean> other = new ArrayList<>(Arrays.asList(gone, new Bean()));

		BeanIdentityList<Bean> list = new BeanIdentityList<>(Arrays.asList(kept, gone));
		// Only gone is removed, even though other also holds a Bean equal to kept.
		list.removeAll(other);
		assertEquals(1, list.size());
		assertSame(kept, list.get(0));

		list = new BeanIdentityList<>(Arrays.asList(kept, gone));
		// retainAll keeps gone, the only element other holds by reference.
		list.retainAll(other);
		assertEquals(1, list.size());
		assertSame(gone, list.get(0));
	}
}

/*
 * Checks LangUtil.equals on a class whose marked fields include a list that refers back to the
 * object, and checks LangUtil.objsEquals on nulls and arrays.
 */
package com.renvilia.jdk.lang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LangUtilTest
{
	private static class Member
	{
		@LangUtil.EqualityMember
		private String mName;
		@LangUtil.EqualityMember
		private List<Member> mLinks = new ArrayList<>();
		/**
		 * This field is unmarked, so the differing values x and y below do not affect equality.
		 */
		private String mIgnored;

		Member(String name, String ignored)
		{
			mName = name;
			mIgnored = ignored;
		}

		@Override
		public boolean equals(Object o)
		{
			// The class check comes first, so LangUtil.equals only ever gets two objects of the
			// same class.
			return o != null && o.getClass().equals(getClass()) && LangUtil.equals(this, o);
		}

		@Override
		public int hashCode()
		{
			// A constant hash agrees with equals for any field values.
			return 0;
		}
	}

	@Test
	public void comparesMarkedFieldsAndSurvivesCycles()
	{
		// user <-> role references in both directions, as DBUser and DBUserRole have
		Member user1 = new Member("user", "x");
		Member role1 = new Member("role", "x");
		user1.mLinks.add(role1);
		role1.mLinks.add(user1);
		Member user2 = new Member("user", "y");
		Member role2 = new Member("role", "y");
		user2.mLinks.add(role2);
		role2.mLinks.add(user2);

		// Comparing mLinks compares role1 with role2, whose links lead back to user1 and user2, so
		// this passes only if LangUtil.equals ends on the cycle.
		assertTrue(user1.equals(user2));
		role2.mName = "other";
		assertFalse(user1.equals(user2));
	}

	@Test
	public void objsEqualsIsNullSafeAndComparesArraysByContent()
	{
		assertTrue(LangUtil.objsEquals(null, null));
		assertFalse(LangUtil.objsEquals(null, 1L));
		assertTrue(LangUtil.objsEquals(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
		assertFalse(LangUtil.objsEquals(new byte[] { 1, 2 }, new byte[] { 1, 3 }));
	}
}

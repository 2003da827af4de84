/*
 * Checks StringUtil.split, join and getDisplayName on small inputs.
 */
package com.renvilia.jdk.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringUtilTest
{
	@Test
	public void splitIsLiteralKeepsEmptyPiecesAndIsModifiable()
	{
		// The separator is kept out of the pieces, and the text after the last separator, here a
		// newline, becomes a final piece.
		List<String> stmts = StringUtil.split("create table A (X int);\n\ncreate table B (Y int);\n", ";");
		assertEquals(Arrays.asList("create table A (X int)", "\n\ncreate table B (Y int)", "\n"), stmts);
		// schema scripts rejoin function bodies in place
		stmts.remove(0);
		stmts.add(0, "merged");
		assertEquals("merged", stmts.get(0));

		// The dot is matched literally, and the empty piece after the trailing dot is kept.
		assertEquals(Arrays.asList("a", "b", ""), StringUtil.split("a.b.", "."));
	}

	@Test
	public void joinRepeatsPlaceholders()
	{
		assertEquals("?,?,?", StringUtil.join("?", ",", 3));
		assertEquals("", StringUtil.join("?", ",", 0));
	}

	@Test
	public void displayNameOfEnum()
	{
		assertEquals("Conflict Missed", StringUtil.getDisplayName(Sample.CONFLICT_MISSED));
	}

	private enum Sample
	{
		CONFLICT_MISSED
	}
}

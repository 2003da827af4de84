package com.renvilia.jdk.collection;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two values. In JSON the fields show as "left" and "right".
 */
public class Pair<L, R> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final L mLeft;
	private final R mRight;

	public Pair(L left, R right)
	{
		mLeft = left;
		mRight = right;
	}

	public L getLeft()
	{
		return mLeft;
	}

	public R getRight()
	{
		return mRight;
	}

	/**
	 * @return {"left": left, "right": right}
	 */
	public Map<String, Object> toMap()
	{
		Map<String, Object> retVal = new LinkedHashMap<>();
		retVal.put("left", mLeft);
		retVal.put("right", mRight);
		return retVal;
	}

	@Override
	public String toString()
	{
		return "(" + mLeft + ", " + mRight + ")";
	}
}

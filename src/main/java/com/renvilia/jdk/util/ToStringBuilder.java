package com.renvilia.jdk.util;

import java.util.Arrays;

/**
 * Builds toString() text of the form Name[field=value, field=value].
 */
public class ToStringBuilder
{
	private final StringBuilder mBuffer = new StringBuilder();
	private boolean mFirst = true;

	/**
	 * Uses the simple class name of the target.
	 */
	public ToStringBuilder(Object target)
	{
		this(target.getClass().getSimpleName());
	}

	public ToStringBuilder(String name)
	{
		mBuffer.append(name).append('[');
	}

	public ToStringBuilder appendField(String name, Object value)
	{
		if (!mFirst)
		{
			mBuffer.append(", ");
		}
		mFirst = false;
		mBuffer.append(name).append('=');
		if (value != null && value.getClass().isArray())
		{
			// deepToString formats arrays of any component type; drop the wrapper's brackets
			String text = Arrays.deepToString(new Object[] { value });
			mBuffer.append(text, 1, text.length() - 1);
		}
		else
		{
			mBuffer.append(value);
		}
		return this;
	}

	@Override
	public String toString()
	{
		return mBuffer.toString() + ']';
	}
}

package com.renvilia.jdk.collection;

import java.util.LinkedHashMap;

/**
 * A map of strings to strings that keeps insertion order.
 */
public class StringMap extends LinkedHashMap<String, String>
{
	private static final long serialVersionUID = 1L;
}

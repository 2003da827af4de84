package com.renvilia.jdk.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil
{
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtil()
	{
	}

	/**
	 * @return whether the string is null or has no characters.
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/**
	 * @return "" for null, otherwise the string itself.
	 */
	public static String maskNullString(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * @return the non-blank entries of the array; an empty array (never null) for null.
	 */
	public static String[] maskEmptyArray(String[] array)
	{
		if (array == null)
		{
			return new String[0];
		}
		List<String> retVal = new ArrayList<>();
		for (String s : array)
		{
			if (s != null && !s.trim().isEmpty())
			{
				retVal.add(s);
			}
		}
		return retVal.toArray(new String[retVal.size()]);
	}

	/**
	 * Joins the string forms of the items with the delimiter.
	 */
	public static String join(Collection<?> items, String delim)
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();)
		{
			sb.append(it.next());
			if (it.hasNext())
			{
				sb.append(delim);
			}
		}
		return sb.toString();
	}

	public static String join(Object[] items, String delim)
	{
		return join(Arrays.asList(items), delim);
	}

	/**
	 * Repeats the token count times with the delimiter between: join("?", ",", 3) is "?,?,?".
	 */
	public static String join(String token, String delim, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				sb.append(delim);
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * Splits at each occurrence of the literal delimiter (not a regular expression). Empty and
	 * blank pieces are kept, including the one after a trailing delimiter. The returned list can be
	 * modified.
	 */
	public static List<String> split(String s, String delim)
	{
		List<String> retVal = new ArrayList<>();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(delim, start)) >= 0)
		{
			retVal.add(s.substring(start, idx));
			start = idx + delim.length();
		}
		retVal.add(s.substring(start));
		return retVal;
	}

	/**
	 * CONFLICT_MISSED becomes "Conflict Missed".
	 */
	public static <E extends Enum<E>> String getDisplayName(E value)
	{
		StringBuilder sb = new StringBuilder();
		for (String word : value.name().split("_"))
		{
			if (word.isEmpty())
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
		}
		return sb.toString();
	}

	/**
	 * @return the first maxLength characters of s, or s itself if it is null or short enough.
	 */
	public static String truncateEnd(String s, int maxLength)
	{
		return (s == null || s.length() <= maxLength) ? s : s.substring(0, maxLength);
	}

	/**
	 * A random string of letters and digits from a secure random source.
	 */
	public static String generateRandomString(int length)
	{
		return generateRandomString(length, ALPHANUMERIC);
	}

	/**
	 * A random string of characters drawn from the alphabet.
	 */
	public static String generateRandomString(int length, String alphabet)
	{
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
		{
			chars[i] = alphabet.charAt(RANDOM.nextInt(alphabet.length()));
		}
		return new String(chars);
	}

	/**
	 * Database name to Java name: JOB_HISTORY_ID becomes JobHistoryId, or jobHistoryId when the
	 * first letter is not capitalised.
	 */
	public static String toCamelCase(String s, boolean capitalizeFirst)
	{
		StringBuilder sb = new StringBuilder();
		boolean upper = capitalizeFirst;
		for (char c : s.toCharArray())
		{
			if (c == '_')
			{
				upper = sb.length() > 0 || capitalizeFirst;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
			upper = false;
		}
		return sb.toString();
	}

	/**
	 * Replaces carriage returns and line feeds with spaces, so the value cannot start a new header
	 * line.
	 */
	public static String sanitizeForCRLF(String s)
	{
		return s == null ? null : s.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Replaces every occurrence of the literal text find with repl.
	 */
	public static String findAndReplace(String s, String find, String repl)
	{
		return s.replace(find, repl);
	}
}

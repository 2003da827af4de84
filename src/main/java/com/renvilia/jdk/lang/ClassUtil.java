package com.renvilia.jdk.lang;

/**
 * Class loading.
 */
public final class ClassUtil
{
	private ClassUtil()
	{
	}

	/**
	 * Loads a class through the thread's context class loader (web applications, Spring), falling
	 * back to the loader of this class.
	 */
	public static Class<?> forName(String className) throws ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null)
		{
			try
			{
				return Class.forName(className, true, loader);
			}
			catch (ClassNotFoundException e)
			{
				// fall back below
			}
		}
		return Class.forName(className);
	}
}

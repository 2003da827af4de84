package com.renvilia.ops;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.ops.job.di.ComponentLocator;

/**
 * Contains global constants for the application
 */
public class Constant extends com.renvilia.jdk.Constant
{
	private static final Logger LOGGER = Logger.get();
	
	public static final String VERSION_NUMBER_PARAM = "version";
	
	public static final String VERSION = "4.1.0";

	/* roles for validation */
	public static final String ADMIN_ROLE = "Admin";
	public static final String API_ROLE = "API";
	public static final String WRITE_ROLE = "Write";
	public static final String LIMITED_READ_ROLE = "LimitedRead";

	public static final String CONFIG_PREFIX = "com.renvilia.obsidian.";
	public static final String OPS_DATABASE_KEY = CONFIG_PREFIX + "db.";

	private static Database sOpsDatabase;
	private static Exception sDbInitException;

	// static initializer for constructing static attributes
	static
	{
		// alter the verbal identifier of the loggers
		System.setProperty("renvilia.logger.class.suffix", " v" + VERSION);

		// A failed lookup is recorded instead of thrown, so class loading still succeeds and the
		// failure is reported on each getDatabase call instead.
		try
		{
			sOpsDatabase = Database.getDatabaseByKey(OPS_DATABASE_KEY);
		}
		catch (Database.DBException e)
		{
			final String msg = "Error initializing database. Please verify your connection details.";
			LOGGER.fatal(msg, e);

			sDbInitException = e;
		}
		
		// Runs after the logger suffix property above has been set.
		Logger.initializeSuffixedLoggerConfiguration();
	}

	/**
	 * @return the database corresponding to this key
	 */
	public static final Database getDatabase()
	{
		// The stored cause is rethrown unchecked, so a failed initialization is never handed out
		// as a null database.
		if (sDbInitException != null) {
			throw new RuntimeException("Database unavailable", sDbInitException);
		}
		return sOpsDatabase;
	}

	private static ComponentLocator sComponentLocator;

	/**
	 * Allows you to set your own component locator for instantiation
	 * 
	 * @param componentLocator
	 */
	public static void setComponentLocator(ComponentLocator componentLocator) {
		sComponentLocator = componentLocator;
	}

	/**
	 * @return the component locator that instantiates instances of core components
	 */
	public static ComponentLocator getComponentLocator() {
		// Null until setComponentLocator is called, since nothing else in this class assigns it.
		return sComponentLocator;
	}

	public static String getGlobalParamStartToken() {
		// The start and end tokens default to "{{" and "}}" when the properties are not
		// configured.
		return Configurator.getConfigurator().getProperty("global.param.start.token", "{{");
	}

	public static String getGlobalParamEndToken() {
		return Configurator.getConfigurator().getProperty("global.param.end.token", "}}");
	}
}

package com.renvilia.jdk.log;

import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.ThrowableUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * Utility for logging throughout the java library. Uses log4j to do this and configures it from the renvilia
 * configuration properties when log4j has not already been configured.
 *
 */
public class Logger {

  /**
   * A system property of this name overrides the configured value.
   */
  public static final String LOGGER_CLASS_SUFFIX_KEY = "renvilia.logger.class.suffix";

  /**
    * Cache of loggers.
    */
 private static final Map<String, Logger> CACHE = new HashMap<>();

 /**
  * mLevel holds the level saved by the last setLevel, for a single revertLevel. A second setLevel
  * before reverting overwrites it.
  */
 private org.apache.log4j.Logger mLogger;
 private Level mLevel;

 private static boolean sIsSuffixInitialized;

 private static final String LOGGER_PREFIX = "log4j.logger.";
  private static final String CATEGORY_PREFIX = "log4j.category.";

  /**
   * log4j is configured here only when the root logger has no appenders, so configuration done
   * elsewhere takes precedence.
   */
  static
  {
    try
    {
      // only configure if not already configured
      boolean rootIsConfigured = org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements();
      if (!rootIsConfigured)
      {
        PropertyConfigurator.configure(Configurator.getConfigurator().getProperties());
      }
    }
    catch (Throwable t)
    {
      // A failure here makes the Logger class unusable for the life of the JVM.
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Gets a named logger from the cache of loggers.
   * 
   * @param clazz the name of the logger
   * @return the logger
   */
  public static Logger getLogger(final String clazz)
  {
    return getLoggerWithSuffix(clazz, getSuffix());
  }

  private static Logger getLoggerWithSuffix(final String clazz, String suffix)
  {
    Logger logger;
    // With suffix ".a", the name "com.x.Foo" becomes log4j logger "com.x.Foo.a". The suffix is
    // reread on every call, so changing the system property yields different loggers.
    String key = clazz + suffix;

    synchronized (CACHE)
    {
      if (CACHE.containsKey(key))
      {
        logger = CACHE.get(key);
      }
      else
      {
        logger = new Logger(key);
        CACHE.put(key, logger);
      }
    }

    return logger;
  }
  
  /**
   * This copies each configured log4j.category. or log4j.logger. level onto the suffixed logger of
   * the same name. It runs once per JVM, and with an empty suffix it only sets the flag.
   */
  public static synchronized void initializeSuffixedLoggerConfiguration()
  {
    if (!sIsSuffixInitialized)
    {
      String suffix = getSuffix();
  
      if (!suffix.equals(""))
      {
        Map<String, String> loggerProps =
          Configurator.getConfigurator().getPropertiesLike(CATEGORY_PREFIX);
        loggerProps.putAll(Configurator.getConfigurator().getPropertiesLike(LOGGER_PREFIX));
  
        for (Map.Entry<String, String> entry : loggerProps.entrySet())
        {
          String loggerName = null;
          String key = entry.getKey();
          if (key.startsWith(CATEGORY_PREFIX))
          {
            loggerName = key.substring(CATEGORY_PREFIX.length());
          }
          else if (key.startsWith(LOGGER_PREFIX))
          {
            loggerName = key.substring(LOGGER_PREFIX.length());
          }
  
          Logger logger = Logger.getLogger(loggerName);
  
          // log4j maps an unrecognised level string to DEBUG.
          logger.setLevel(Level.toLevel(entry.getValue()));
        }
      }
      
      sIsSuffixInitialized = true;
    }
  }
  
  private static String getSuffix()
  {
    String suffix = Configurator.getConfigurator().getProperty(LOGGER_CLASS_SUFFIX_KEY);
  
    String suffixBySysProp = System.getProperty(LOGGER_CLASS_SUFFIX_KEY);
  
    return (suffixBySysProp != null ? suffixBySysProp : (suffix == null ? "" : suffix));
  }

  /**
   * Gets a logger by the name of the caller class.
   * @return the logger
   */
  public static Logger get()
  {
    // Frame 0 is this method, so the first non-Logger frame is the caller of get().
    final StackTraceElement element = getSourceStackTraceElement(new Throwable().getStackTrace());
    return getLogger(element.getClassName());
  }

  private static StackTraceElement getSourceStackTraceElement(final StackTraceElement[] stack)
  {
    String logClassName = Logger.class.getName();
    StackTraceElement element = null;

    for (int i = 0; i < stack.length && element == null; i++)
    {
      StackTraceElement stackTraceElement = stack[i];

      if (!logClassName.equals(stackTraceElement.getClassName()))
      {
        element = stackTraceElement;
      }
    }

    if (element == null)
    {
      System.err.println("Could not find stack trace element for logger caller");
      // This fallback covers a JVM that returns an empty stack trace.
      element = new StackTraceElement("Unknown class", "Unknown method", "Unknown file", 1);
    }

    return element;
  }

  /**
   * className is the full cache key, suffix included.
   */
  private Logger(final String className)
  {
    mLogger = org.apache.log4j.Logger.getLogger(className);
  }

  /**
   * Logs at the {@link Level#TRACE} level.
   * 
   * @param o the object to log (can be a {@link Throwable})
   */
  @SuppressWarnings("unused")
  public void trace(final Object o)
  {
    mLogger.trace(processObjectToBeLogged(o));
  }

  /**
   * Sends log message with "DEBUG" priority.
   * 
   * @param o message
   */
  public void debug(final Object o)
  {
    // The argument is built before the level check, so callers guard costly messages with
    // isDebugEnabled().
    mLogger.debug(processObjectToBeLogged(o));
  }

  /**
   * Sends log message with "INFO" priority.
   * 
   * @param o message
   */
  @SuppressWarnings("unused")
  public void info(final Object o)
  {
    mLogger.info(processObjectToBeLogged(o));
  }

  @SuppressWarnings("PMD.AvoidPrintStackTrace")
  /**
   * Logs at the {@link Level#WARN} level
   * @param o the object to log (can be a {@link Throwable})
   */
  public void warn(final Object o)
  {
    mLogger.warn(processObjectToBeLogged(o));
  }

  @SuppressWarnings("PMD.AvoidPrintStackTrace")
  /**
   * Logs at the {@link Level#ERROR} level
   * @param o the object to log (can be a {@link Throwable})
   */
  public void error(final Object o)
  {
    mLogger.error(processObjectToBeLogged(o));
  }

  /**
   * Logs at the {@link Level#WARN} level
   * @param s the message to log
   * @param e exception to print accompanying message with
   */
  public void warn(final String s, final Throwable e)
  {
    mLogger.warn(s, e);
  }

  @SuppressWarnings("unused")
  public void error(final String s, final Throwable e)
  {
    mLogger.error(s, e);
  }

  @SuppressWarnings("unused")
  public void fatal(final Object o)
  {
    mLogger.fatal(processObjectToBeLogged(o));
  }

  @SuppressWarnings("unused")
  public void fatal(final String s, final Throwable e)
  {
    mLogger.fatal(s, e);
  }

  /**
   * Logs at the {@link Level#TRACE} level that the caller method is entering
   */
  @SuppressWarnings("unused")
  public void entry()
  {
    if (mLogger.isTraceEnabled())
    {
      StackTraceElement element = getSourceStackTraceElement(new Throwable().getStackTrace());
      mLogger.trace(element.getMethodName() + ":entry");
    }
  }

  /**
   * Logs at the {@link Level#TRACE} level that the caller method is exiting
   */
  @SuppressWarnings("unused")
  public void exit()
  {
    if (mLogger.isTraceEnabled())
    {
      StackTraceElement element = getSourceStackTraceElement(new Throwable().getStackTrace());
      mLogger.trace(element.getMethodName() + ":exit");
    }
  }

  /**
   * Gets the log level
   * 
   * @return the level
   */
  public Level getLevel()
  {
    return mLogger.getLevel();
  }

  @SuppressWarnings("unused")
  public static Level setLevelFor(final Class<?> clazz, final org.apache.log4j.Level l)
  {
    Logger logger = Logger.getLogger(clazz.getName());
    // The returned level may be null when the logger inherits its level. Pass it to revertLevelFor
    // or setLevel to restore it.
    Level level = logger.getLevel();
    logger.setLevel(l);
    return level;
  }

  @SuppressWarnings("unused")
  public static void revertLevelFor(final Class<?> clazz)
  {
    Logger logger = Logger.getLogger(clazz.getName());
    logger.revertLevel();
  }

  @SuppressWarnings("unused")
  public void setLevel(final Level l)
  {
    // When no own level is set, the root level is saved. A later revert then pins that level
    // explicitly instead of restoring inheritance.
    mLevel = getLevel();
    if (mLevel == null)
    {
      mLevel = org.apache.log4j.Logger.getRootLogger().getLevel();
    }
    mLogger.setLevel(l);
  }

  @SuppressWarnings("unused")
  public void revertLevel()
  {
    // Without a prior setLevel this does nothing. Only one step is undone.
    if (mLevel != null)
    {
      mLogger.setLevel(mLevel);
      mLevel = null;
    }
  }

  private Object processObjectToBeLogged(final Object o)
  {
    // Rendering the stack trace here puts the full trace in the message, not just the Throwable's
    // toString.
    if (o instanceof Throwable)
    {
      Throwable t=(Throwable)o;
      return ThrowableUtil.getStackTrace(t);
    }
    else
    {
      return o;
    }
  }

  public boolean isTraceEnabled()
  {
    return mLogger.isTraceEnabled();
  }

  public boolean isDebugEnabled()
  {
    return mLogger.isDebugEnabled();
  }

  public boolean isInfoEnabled()
  {
    return mLogger.isInfoEnabled();
  }
}

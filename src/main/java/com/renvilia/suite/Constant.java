/*
 * Builds the suite-wide configurator, database and authenticator once, in a static block, and
 * hands them out through static getters. Each failure is logged and stored instead of thrown, so
 * the class still loads, and only the getter for the failed part throws a RuntimeException
 * carrying the stored cause. The database step runs after the configurator step because its key is
 * read through getConfigurator.
 */
package com.renvilia.suite;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;

/**
 * Holds important Suite-wide implementations and provides static, global access to them
 *
 */
public class Constant extends com.renvilia.jdk.Constant{
  private static final Logger LOGGER = Logger.get();
  /**
   * Used as the database key when the suite.db.key setting comes back empty.
   */
  private static final String DATABASE_KEY = "com.renvilia.suite.Database.";

  static Database SUITE_DATABASE;
  static Authenticator AUTHENTICATOR;
  static Configurator CONFIGURATOR;

  /**
   * Each of these three is set only when its step fails; the matching getter checks it before
   * returning the possibly null instance.
   */
  static Database.DBException DB_INIT_EXCEPTION;
  static Exception CONFIG_EXCEPTION;
  static Throwable AUTHENTICATOR_THROWABLE;


  static {
    try {
      CONFIGURATOR = Configurator.getConfigurator();
    } catch (Exception e) {
      LOGGER.fatal("Error loading configuration.", e);
      CONFIG_EXCEPTION = e;
    }
    try {
      // If the configurator step failed, getDatabaseKey throws a RuntimeException here, and the
      // second catch wraps it so getDatabase reports it.
      SUITE_DATABASE = Database.getDatabaseByKey(getDatabaseKey());
    } catch (Database.DBException e) {
      String msg = "Error initializing database. Please verify your connection details.";
      LOGGER.fatal(msg,e);
      DB_INIT_EXCEPTION = e;
    } catch (RuntimeException e) {
      LOGGER.fatal("Error initializing database.", e);
      DB_INIT_EXCEPTION = new Database.DBException(e);
    }
    String authClassName = null;
    try {
      // Instantiates the configured class through its no-argument constructor, defaulting to
      // DBAuthenticator; catching Throwable also stores errors such as a missing class or a failed
      // cast.
      authClassName = Configurator.getConfigurator().getProperty(Authenticator.class.getName(), DBAuthenticator.class.getName());
      Class<?> clazz = ClassUtil.forName(authClassName);
      AUTHENTICATOR = (Authenticator) clazz.newInstance();
    }catch(Throwable t){
      LOGGER.fatal("Error initializing Authenticator ["+authClassName+"].",t);
      AUTHENTICATOR_THROWABLE = t;
    }

  }

  public static final Database getDatabase() {
    if(DB_INIT_EXCEPTION != null){
      throw new RuntimeException("Database unavailable",DB_INIT_EXCEPTION);
    }
    return SUITE_DATABASE;
  }

  public static final Authenticator getAuthenticator() {
    if(AUTHENTICATOR_THROWABLE != null){
      throw new RuntimeException("Authenticator unavailable",AUTHENTICATOR_THROWABLE);
    }
    return AUTHENTICATOR;
  }

  public static final Configurator getConfigurator() {
    if(CONFIG_EXCEPTION != null){
      throw new RuntimeException("Configuration unavailable",CONFIG_EXCEPTION);
    }
    return CONFIGURATOR;
  }

  /**
   * Returns the database key configured by the "suite.db.key" setting (default "com.renvilia.obsidian.db.").
   * If the setting is empty, {@link #DATABASE_KEY} is used.
   *
   * @return the key used to look up the suite database
   */
  public static String getDatabaseKey(){
    String setting = getConfigurator().getProperty("suite.db.key", "com.renvilia.obsidian.db.");
    return StringUtil.isEmpty(setting) ? DATABASE_KEY : setting;
  }
}

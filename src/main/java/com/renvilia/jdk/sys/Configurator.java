/*
 * Loads string settings into one shared Properties instance when the class is first used. The
 * classpath resource "com.renvilia.properties" is read first, then the file named by the
 * "renvilia.properties.file" system property, whose entries replace earlier ones. Later
 * setOverride calls layer further entries on top. The typed getters all read through
 * getProperty(key, default) and parse the string they get back.
 */
package com.renvilia.jdk.sys;

import com.renvilia.jdk.io.File;
import com.renvilia.jdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Configurator {

  private static final Configurator SINGLETON;

  static {
    try {
      SINGLETON = new Configurator();
    } catch (IOException e) {
      e.printStackTrace();
      // An IOException from the resource or the override file aborts class initialization, so
      // every later use of Configurator fails.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void setOverride(Properties props) {
    // putAll replaces the values of keys already present and keeps keys that props does not
    // contain.
    Configurator.getConfigurator().mProps.putAll(props);
  }

  Properties mProps = new Properties();

  private Configurator() throws IOException {
    try (InputStream is = Configurator.class.getClassLoader().getResourceAsStream("com.renvilia.properties")) {
      // A missing resource is not an error; the settings simply start empty.
      if (is != null) {
        mProps.load(is);
      }
    }
    String renviliaPropertiesFile = System.getProperty("renvilia.properties.file");
    // A blank or whitespace-only value counts as no override, and the path is trimmed before it is
    // opened.
    boolean overrideExists = (renviliaPropertiesFile != null) && (renviliaPropertiesFile.trim().length() > 0);
    if (overrideExists) {
      loadOverrideFile(renviliaPropertiesFile.trim());
    }
  }

  void loadOverrideFile(String renviliaPropertiesFile) throws IOException {
    try {
      System.out.println("Trying override properties with file " + renviliaPropertiesFile);
      File file = new File(renviliaPropertiesFile);
      try (InputStream in = file.getInputStream()) {
        mProps.load(in);
      }
    } catch (File.FileException e) {
      throw new IOException(e);
    }
  }

  public static final Configurator getConfigurator() {
    return SINGLETON;
  }

  public String getProperty(String key) {
    return getProperty(key, null);
  }

  public String getProperty(String key, String defaultValue) {
    // A key that is present with an empty value returns the empty string, not defaultValue.
    return mProps.containsKey(key) ? mProps.getProperty(key) : defaultValue;
  }

  public Properties getProperties() {
    // Returns a copy, so callers can change it without altering the shared settings.
    return (Properties) mProps.clone();
  }

  public boolean getBooleanProperty(String key) {
    // A missing key gives null, which parseBoolean treats as false.
    return Boolean.parseBoolean(getProperty(key));
  }

  public int getIntProperty(String key) {
    // A missing key passes null to parseInt, which throws NumberFormatException.
    return Integer.parseInt(getProperty(key));
  }

  public int getIntProperty(String key, int defaultValue) {
    String prop = getProperty(key);
    // The default is used only when StringUtil.isEmpty accepts the value; any other text must
    // parse, or NumberFormatException is thrown.
    return StringUtil.isEmpty(prop) ? defaultValue : Integer.parseInt(prop);
  }

  public Map<String, String> getPropertiesLike(String pattern) {
    Map<String, String> retVal = new HashMap<>();
    Set<Object> keySet = mProps.keySet();
    for (Object key : keySet) {
      String keyAsString = (String) key;
      // The pattern may match anywhere in the key, so "db." matches both "db.user" and
      // "app.db.url".
      if (keyAsString.contains(pattern)) {
        retVal.put(keyAsString, mProps.getProperty(keyAsString));
      }
    }
    return retVal;
  }

}

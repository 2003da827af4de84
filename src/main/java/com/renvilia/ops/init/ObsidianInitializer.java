/*
 * Loads an optional JSON configuration at startup and applies it as a system restore. A filesystem
 * path in one system property wins. Otherwise a classpath resource is used, named by a second
 * property or by the default name. The parsed configuration is passed to an inline
 * SystemRestoreManager subclass. Every failure, including a missing file, is logged as a warning
 * rather than thrown, and the stream is always closed.
 */
package com.renvilia.ops.init;

import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.system.restore.SystemRestoreConfiguration;
import com.renvilia.ops.api.embedded.SystemRestoreManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class ObsidianInitializer {

  public static final String SCHEDULE_INITALIZATION_JSON_SYSTEM_PROPERTY = "obsidianInitFile";
  public static final String SCHEDULE_INITALIZATION_JSON_CLASSPATH_FILENAME = "/obsidianInitialization.json";
  public static final String SCHEDULE_INITALIZATION_JSON_CLASSPATH_FILENAME_OVERRIDE_SYSTEM_PROPERTY = "obsidianInitClasspath";

  private static final Logger LOGGER = Logger.get();

  public ObsidianInitializer() {
    super();
  }

  /**
   * Initialize obsidian from a JSON initialization resource, if one is found
   */
  public void initialize() {
    InputStream jsonResource = null;
    try {
      
      // An empty or missing property counts as unset, so the classpath lookup is used.
      String fsSysProp = System.getProperty(SCHEDULE_INITALIZATION_JSON_SYSTEM_PROPERTY);
      if (StringUtil.isEmpty(fsSysProp)) {

        String cpFilename  = System.getProperty(SCHEDULE_INITALIZATION_JSON_CLASSPATH_FILENAME_OVERRIDE_SYSTEM_PROPERTY);
        if(StringUtil.isEmpty(cpFilename)){
          cpFilename = ObsidianInitializer.SCHEDULE_INITALIZATION_JSON_CLASSPATH_FILENAME;
          LOGGER.info(String.format("Looking for default Classpath JSON initialization resource named [%s].", ObsidianInitializer.SCHEDULE_INITALIZATION_JSON_CLASSPATH_FILENAME));           
        } else {
          LOGGER.info(String.format("Looking for Classpath JSON initialization resource named [%s].", cpFilename));
        }
        
        // Returns null when the resource is absent, and the null check below reports that as
        // "nothing found".
        jsonResource = getClass().getResourceAsStream(cpFilename);

      } else {
        LOGGER.info(String.format("Looking for filesystem JSON initialization resource at the fully qualified path [%s].", fsSysProp));
        // Unlike the classpath case, a missing file throws here and ends up as a warning from the
        // catch block.
        jsonResource = new FileInputStream(fsSysProp);
      }

      if (jsonResource == null) {
        LOGGER.info("No JSON schedule initialization resource found.");
      } else {
        String json = IOUtil.streamAsString(jsonResource, "UTF-8");
        SystemRestoreConfiguration config  = Json.fromRestJson(SystemRestoreConfiguration.class, json);
        new SystemRestoreManager() {
          @Override
          protected Map<String, String[]> getUpdateConfigParams() {
            // Supplies the configuration parameter returnInput=true for the update.
            return Collections.singletonMap("returnInput", new String[] { "true" });
          }

        }.updateConfiguration(config, null);
      }
    } catch (Exception e) {
      // Parse or restore errors are swallowed after logging, so a bad file does not stop startup.
      LOGGER.warn("Error processing Obsidian initialization file", e);
    } finally {
      // Null here means no stream was opened, which covers both a missing resource and a failed
      // FileInputStream.
      if (jsonResource != null) {
        try {
          jsonResource.close();
        } catch (Exception e) {
          LOGGER.warn("Error closing obsidian init file stream", e);
        }
      }
    }
  }




}

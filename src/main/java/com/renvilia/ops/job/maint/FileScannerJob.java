/*
 * Scans one directory for entries whose names fully match any configured regular expression and
 * saves their absolute paths as "file" results for chained jobs. execute checks scripts are
 * permitted, runs the onStart hook, then reads the configuration through init into fields that the
 * later helpers share. When a go-file pattern is set, the scan runs only if a matching token file
 * exists; go files are deleted only after the scan finds files, and before results are saved.
 * postProcessFiles runs last, and onEnd runs in the finally block even when an earlier step
 * throws.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.InterruptableJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.job.script.ScriptableJob;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This job provides the ability to scan for files matching a file mask relative to a base directory. Any resulting file names
 * will be sent in as results to any chained jobs. Note: Absolute paths are used as results.
 */
@Configuration (knownParameters  ={
  @Parameter(name = "Directory", type = Type.STRING, required = true),
  @Parameter(name = "File Pattern", type = Type.STRING, required = true, allowMultiple = true, description = "Regular expression(s) to match on file name."),
  @Parameter(name = "Go File Directory", type = Type.STRING, required = false),
  @Parameter(name = "Go File Pattern", type = Type.STRING, required = false, description = "'Go File Pattern' may used to ensure that files in the configured 'Directory' are only picked up and saved if an expected token file exists."),
  @Parameter(name = "Delete Go File", type = Type.BOOLEAN, defaultValue = "false", required = false, description = "If enabled, any found token files will be deleted. If deletion fails, the job will abort and no 'file' results are saved. Successfully deleted Go Files are stored as job results under the name 'deletedGoFile'.")
})
@Description("This job locates files in a directory matching one or more file masks (using Java regular expressions) and stores the result via source job results stored under the name 'file' as absolute paths (Strings). " +
             "This job is intended to be conditionally chained to a job that knows how to process the results.")
public class FileScannerJob implements ConfigValidatingJob, InterruptableJob {

  private static final Logger LOGGER = Logger.get();

  public static final String SOURCE_DIR = "Directory";
  public static final String FILE_PATTERN = "File Pattern";
  public static final String GO_FILE_DIRECTORY = "Go File Directory";
  public static final String GO_FILE_PATTERN = "Go File Pattern";
  public static final String DELETE_GO_FILE = "Delete Go File";

  private File mDirectory;
  private List<Pattern> mPatterns;

  // Falls back to mDirectory in init when no separate go-file directory is configured.
  private File mGoFileDirectory;
  // Stays null when no go-file pattern is configured; execute treats null as "no token file gate".
  private Pattern mGoFilePattern;
  private boolean mDeleteGoFiles;

  @Override
  public void beforeInterrupt() {

  }

  @Override
  public void execute(Context context) throws Exception {
    try {
      LOGGER.debug("onStart: " + this.getClass().getSimpleName());
      verifyPermitted();
      onStart(context);
      init(context);

      // A null list means no gate is configured, while an empty list means the gate is configured
      // but closed, which is why the next check tests both.
      List<File> goFiles = mGoFilePattern == null ? null : listFiles(mGoFileDirectory, Arrays.asList(mGoFilePattern));
      // skip processing if a Go File Pattern is specified and no Go Files are available
      if (goFiles != null && goFiles.isEmpty()) {
        LOGGER.debug("Skipping files due to missing Go File in " + mGoFileDirectory.getAbsolutePath());
      }
      else {
        List<File> found = listFiles(mDirectory, mPatterns);
        LOGGER.debug("Found " + found.size() + " file(s) in: " + mDirectory.getAbsolutePath());

        // If nothing is found, no results are saved, no go files are deleted and postProcessFiles
        // is not called, so the token file stays for a later run.
        if (!found.isEmpty()) {
          List<String> fileNames = getPaths(found);

          // Deletion comes before saveMultipleJobResults, so a failed delete throws and no "file"
          // results are stored.
          if (goFiles != null && mDeleteGoFiles) {
            deleteGoFiles(context, goFiles);
          }
          checkInterrupted();
          context.saveMultipleJobResults("file", fileNames);
          // An interrupt after the save leaves the results stored but skips postProcessFiles.
          checkInterrupted();
          postProcessFiles(found);
        }
      }
    }
    finally {
      LOGGER.debug("onEnd: " + this.getClass().getSimpleName());
      onEnd(context);
    }


  }

  // isInterrupted reads the thread's flag without clearing it, so later checks still see the
  // interrupt.
  protected void checkInterrupted() throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException("Job was interrupted");
    }
  }


  private List<String> getPaths(List<File> found) {
    List<String> fileNames = new ArrayList<String>(found.size());
    for (File f : found) {
      fileNames.add(f.getAbsolutePath());
    }
    return fileNames;
  }

  // Files are deleted in list order and each success is saved as "deletedGoFile" at once; if a
  // later delete fails, earlier files are already gone and recorded when the RuntimeException is
  // thrown.
  protected void deleteGoFiles(Context context, final List<File> goFiles) throws Database.DBException, InterruptedException {
    for (File goFile : goFiles) {
      checkInterrupted(); // in case deleting many files
      if (goFile.delete()) {
        LOGGER.debug("Successfully deleted go file: " + goFile.getAbsolutePath());
        context.saveJobResult("deletedGoFile", goFile.getAbsolutePath());
      } else {
        throw new RuntimeException("Failed deleting go file: " + goFile.getAbsolutePath());
      }
    }
  }


  // Lists only the top level of dir, and matching subdirectory names are accepted as well as
  // files. matches() needs the whole name to match: "data_.*\\.csv" accepts "data_01.csv", but
  // "\\.csv" does not. File.listFiles returns null when dir is not a readable directory, which
  // becomes an empty list here, so a missing directory just finds nothing.
  protected List<File> listFiles(File dir, final List<Pattern> patterns) {
    File[] list = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File f) {
        for (Pattern p : patterns) { // any match works
          if (p.matcher(f.getName()).matches()) {
            return true;
          }
        }
        return false;
      }
    });

    return list == null ? Collections.<File>emptyList() : Arrays.asList(list);
  }

  private void verifyPermitted() throws ParameterException, ValidationException {
    ScriptableJob.verifyScriptsAllowed();
  }


  // Delete Go File and Go File Directory are read only when a go-file pattern is set.
  // Boolean.TRUE.equals treats an unset flag as false.
  protected void init(Context context) throws ValidationException, ParameterException, Directory.InvalidDirectoryException {
    mDirectory = new File(context.getConfig().getString(SOURCE_DIR));
    mPatterns = extractPatterns(context.getConfig().getStringList(FILE_PATTERN));
    String goFilePattern = context.getConfig().getString(GO_FILE_PATTERN);
    if (goFilePattern != null && !goFilePattern.isEmpty()) {
      mGoFilePattern = extractPatterns(Arrays.asList(goFilePattern)).get(0);
      mDeleteGoFiles = Boolean.TRUE.equals(context.getConfig().getBoolean(DELETE_GO_FILE));
      String goFileDir = context.getConfig().getString(GO_FILE_DIRECTORY);
      if (goFileDir != null && !goFileDir.isEmpty()) {
        mGoFileDirectory = new File(goFileDir);
      } else {
        mGoFileDirectory = mDirectory;
      }
    }
  }

  // Hook for subclasses; it runs after verifyPermitted and before init, so configuration fields
  // are not yet set.
  protected void onStart(Context context) throws Exception {
  }

  // Hook for subclasses, called from the finally block, so it also runs after failures in onStart
  // or init.
  protected void onEnd(Context context) throws Exception {
  }

  /**
   * Should be sub-classed to do any post-processing on found files (such as file deletion or file archival).
   */
  protected void postProcessFiles(List<File> found) { }

  /**
   * Validates all of the pattern strings configured (if they can be compiled to Java Regular Expressions).
   *
   * @param config the configuration to validate
   * @throws ValidationException if the job configuration validation was unsuccessful
   */
  @Override
  public void validateConfig(JobConfig config) throws ValidationException, ParameterException {
    // The compiled patterns are thrown away here; the call only surfaces a ParameterException for
    // a bad expression.
    extractPatterns(config.getStringList(FILE_PATTERN));
    String goFilePattern = config.getString(GO_FILE_PATTERN);
    if (goFilePattern != null && !goFilePattern.isEmpty()) {
      extractPatterns(Arrays.asList(goFilePattern));
    }
    verifyPermitted();
  }


  /**
   * Ensures that each pattern is a valid Java Regular Expression.
   */
  private List<Pattern> extractPatterns(List<String> list) throws ParameterException {
    // A null list gives an empty result; with no file patterns the filter accepts nothing and the
    // scan finds no files.
    List<Pattern> patterns = new ArrayList<Pattern>();
    if (list != null) {
      for (String p : list) {
        try {
          patterns.add(Pattern.compile(p));
        }
        catch (PatternSyntaxException ex) {
          // The message carries the offending pattern text but not the PatternSyntaxException
          // detail.
          throw new ParameterException("Invalid pattern format (java.util.regex.Pattern): " + p);
        }
      }
    }
    return patterns;
  }

}

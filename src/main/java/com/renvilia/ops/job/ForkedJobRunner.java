/*
 * Launches a job, or a classpath scan, as a separate OS process by running the platform-specific
 * forking script found in the configured script directory, and blocks until that process exits.
 * call() delegates to forkJob(), which creates four temp files (error stack, stdout, stderr,
 * arguments), writes job and optional database settings into the arguments file, starts the script
 * and drains its output into the stdout and stderr files. A nonzero exit code is turned into a
 * StackTraceOutputAsException built from the stack file. The completion time is recorded whether
 * the fork succeeds or throws.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.io.StreamDrainer;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * Runs a job in a forked JVM through the configured job forking script. Job
 * details and, optionally, database settings are written to a temporary
 * arguments file that is passed to the script.
 * </p>
 * It also removes the temp files it creates, which live in the system temp
 * directory.
 */
public class ForkedJobRunner implements SpawnedJobRunnable {
  public static final String SCRIPT_LOCATION = "com.renvilia.obsidian.forkedJobScriptLocation";
  public static final String SCRIPT_CLASSPATH_OVERRIDE = "com.renvilia.obsidian.forkedJobscriptClasspathOverride";
  
  /**
   * Shared by every runner in this JVM; it supplies the threads that copy each child process's
   * output streams into files while the parent blocks in waitFor().
   */
  private static final ExecutorService DRAINER_POOL = Executors.newCachedThreadPool();
  private static final Logger LOGGER = Logger.get();
  
  private JobHistoryBean mJobHistory;
  private JobBean mJob;
  /**
   * Written by the thread running call() and read through getCompletionTime() by other threads,
   * hence volatile; it stays null until call() returns or throws.
   */
  private volatile DateTime mCompletionTime;

  private boolean mIsScanRequest;
  private String mJobNickname;
  
  /** Constructor */
  public ForkedJobRunner(JobHistoryBean jobHistory, JobBean job) {
    mJobHistory = jobHistory;
    mJob = job;
    
    // A scan request is recognised only when both the history and the job equal the scanner's
    // sentinel beans; in that case the job's own nickname is not used.
    mIsScanRequest = mJobHistory.equals(ClasspathJobScanner.FORKED_SCAN_HISTORY_BEAN) && 
                     mJob        .equals(ClasspathJobScanner.FORKED_SCAN_JOB_BEAN);
    mJobNickname = mIsScanRequest ? "Classpath Scan" : mJob.getNickname();
  }
  
  @Override
  public Class<? extends SchedulableJob> getSchedulableJobClass() {
    try {
      // The cast is unchecked, so a class that is not a SchedulableJob is not rejected here; a
      // missing class surfaces as an unchecked RuntimeException.
      return (Class<? extends SchedulableJob>) Class.forName(mJob.getJobClass());
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * @return completion time, or null if still running
   */
  @Override
  public DateTime getCompletionTime() {
    return mCompletionTime;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Void call() throws Exception {
    try {
      LOGGER.trace("starting forked process for " + mJobNickname);
      
      forkJob();
      
      return null;
    } finally {
      // Set in finally so a failed fork still reports a completion time.
      mCompletionTime = new DateTime();
            LOGGER.trace("Completed " + mJobNickname);

    }
  }
  
  private void forkJob() throws Exception {
    String path = Configurator.getConfigurator().getProperty(SCRIPT_LOCATION);
    // Matches any os.name containing "window" after lowercasing, such as "Windows 10", and picks
    // the .bat script; every other OS gets the .sh script.
    final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("window");
    File script = new File(new Directory(path), 
        isWindows ? "obsidianForkedJob.bat" : "obsidianForkedJob.sh");
    
    // Without the script there is nothing to run, so the missing location is reported by the
    // exception below instead of starting a process.
    if (script.exists()) {
      // For history id 42 the prefix is "forkedObsidian.42.", and createTempFile adds a unique
      // part plus the suffix, so concurrent forks never share files.
      String prefix = "forkedObsidian." + (mIsScanRequest ? "classpathScanner" : mJobHistory.getPrimaryKeyId()) + ".";
      LOGGER.trace("Temp file prefix is " + prefix);
      
      java.io.File stack = java.io.File.createTempFile(prefix, ".errorStack");
      // deleteOnExit covers a JVM that exits before the finally block below deletes the files
      // explicitly.
      stack.deleteOnExit();
      java.io.File stdOut = java.io.File.createTempFile(prefix, ".stdout");
      stdOut.deleteOnExit();
      java.io.File stdErr = java.io.File.createTempFile(prefix, ".stderr");
      stdErr.deleteOnExit();
      
      java.io.File argsFile = java.io.File.createTempFile(prefix, ".args");
      argsFile.deleteOnExit();
      
      try {
        List<String> scriptAndArguments = new ArrayList<String>();
        StringBuilder props = new StringBuilder();
        
        scriptAndArguments.add(script.getAbsolutePath());
        // The stack file path comes straight after the script, so the child knows where to write
        // its failure trace; that trace is read back when the exit code is nonzero.
        scriptAndArguments.add(stack.getAbsolutePath());
        scriptAndArguments.add("-argumentsFile");
        scriptAndArguments.add(argsFile.getAbsolutePath());
        
        if (mIsScanRequest) {
          scriptAndArguments.add("-classpathScan");
        } else {
          scriptAndArguments.add("-jobHistoryId");
          scriptAndArguments.add(mJobHistory.getPrimaryKeyId().toString());
          
          props.append(getPropsLine("jobNickname", mJob.getNickname(), isWindows));
          props.append(getPropsLine("jobClass", mJob.getJobClass(), isWindows));
          props.append(getPropsLine("runningHost", mJobHistory.getRunningHost(), isWindows));
        }        
      
        String dbUrl = null;
        String dbJndi = null;
        String dbUser  = null;
        String dbPass = null;
        String dbMaxConn = null;
        String dbConnTimeout = null;
        String dbUnusedConnTimeout = null;
        String dbTablePrefix = null;
        String dbSchema = null;
        
        // When this is false, the arguments file holds only the three job lines, or nothing at all
        // for a scan request.
        boolean includeDBInfo = Configurator.getConfigurator().getBooleanProperty("com.renvilia.obsidian.jvmJobForkingIncludeDbSysParms"); 
        
        if (includeDBInfo) {
          // getConfig never returns null, so an unset setting is written as an empty value, for
          // example "dbUrl=" on non-Windows.
          dbUrl  =  getConfig("url");
          dbJndi  =  getConfig("jndiType");
          dbUser  =  getConfig("userId");
          dbPass =   getConfig("password");
          dbMaxConn =   getConfig("maxConnections");
          dbConnTimeout =   getConfig("connectionTimeout");
          dbUnusedConnTimeout =   getConfig("unusedPoolConnectionTimeoutSeconds");
          dbTablePrefix =   getConfig("tablePrefix");
          dbSchema =   getConfig("schema");
          
          props.append(getPropsLine("dbUrl", dbUrl, isWindows));
          props.append(getPropsLine("dbJndi", dbJndi, isWindows));
          props.append(getPropsLine("dbUser", dbUser, isWindows));
          props.append(getPropsLine("dbPass", dbPass, isWindows));
          props.append(getPropsLine("dbMaxConn", dbMaxConn, isWindows));
          props.append(getPropsLine("dbConnTimeout", dbConnTimeout, isWindows));
          props.append(getPropsLine("dbUnusedConnTimeout", dbUnusedConnTimeout, isWindows));
          props.append(getPropsLine("dbTablePrefix", dbTablePrefix, isWindows));
          props.append(getPropsLine("dbSchema", dbSchema, isWindows));
        }
        
        // Quoting happens here, before the classpath override is added; the override is wrapped in
        // quotes by hand, so it is never quoted twice.
        scriptAndArguments = quoteAndEscape(isWindows, scriptAndArguments);
        String classpathOverride = Configurator.getConfigurator().getProperty(SCRIPT_CLASSPATH_OVERRIDE);
        if (!StringUtil.isEmpty(classpathOverride)) {
          scriptAndArguments.add("-classpathOverride");
          scriptAndArguments.add("\"" + classpathOverride + "\"");
        }
        
        // The file is written and closed before the process starts, so the child reads complete
        // contents.
        FileWriter fw = new java.io.FileWriter(argsFile);
        try {
          fw.write(props.toString());
        } finally {
          fw.close();
        }
 
        if (LOGGER.isDebugEnabled()) {
            List<String> scriptAndArgsCopy = new ArrayList<String>(scriptAndArguments);
            int idx = scriptAndArgsCopy.indexOf("-dbPass");
            if (idx != -1) {
              scriptAndArgsCopy.remove(idx + 1);
              scriptAndArgsCopy.add(idx + 1, "*************");
            }
            LOGGER.debug("script and arguments are: " + scriptAndArgsCopy);
        }
        
        String jobNickname = mIsScanRequest ? "Classpath Scan" : mJob.getNickname();
        ProcessBuilder pb = new ProcessBuilder(scriptAndArguments.toArray(new String[scriptAndArguments.size()]));
        // Running from the script's own directory lets any relative paths inside the script
        // resolve against that directory.
        pb.directory(script.getJavaFile().getParentFile());
        Process process = pb.start();
        LOGGER.debug(String.format("Forked process started for job [%s].", jobNickname));
        
        // The drainers must consume the child's stdout and stderr while waitFor() blocks;
        // otherwise a child that fills its pipe buffer would stall and never exit.
        StreamDrainer.getRedirectedStreamDrainer(process, DRAINER_POOL, 
                                                 new BufferedOutputStream(new FileOutputStream(stdOut)),
                                                 new BufferedOutputStream(new FileOutputStream(stdErr)));
        LOGGER.debug(String.format("Drainer started for job [%s], about to waitFor() on process.", jobNickname));
        int waitFor = process.waitFor();
        LOGGER.debug(String.format("process.waitFor() returned [%s] for job [%s].", waitFor, jobNickname));
        
        // Both captured streams are read back only after the process has exited; stdout is logged
        // at debug level and stderr as a warning.
        String stdOutContents = IOUtil.streamAsString(new FileInputStream(stdOut), "UTF-8", true); 
        String stdErrContents = IOUtil.streamAsString(new FileInputStream(stdErr), "UTF-8", true); 
        
        if (!StringUtil.isEmpty(stdOutContents)) {
            LOGGER.debug(String.format("Forked job [%s] had content written to the standard output stream: %s", jobNickname, stdOutContents));
        }
        
        if (!StringUtil.isEmpty(stdErrContents)) {
            LOGGER.warn(String.format("Forked job [%s] had content written to the error output stream: %s", jobNickname, stdErrContents));
        }
        
        // Exit code 0 means success; any other code makes the stack file's contents the thrown
        // failure.
        if (waitFor != 0) {
          String reconstitutedStack = IOUtil.streamAsString(new FileInputStream(stack), "UTF-8", true); 
          
          if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("reconstitutedStack is " + reconstitutedStack);
          }
          throw new StackTraceOutputAsException(reconstitutedStack);
        }
        
      } finally {
        try {
          // Each delete has its own try so a failure on one file does not keep the others from
          // being removed.
          stack.delete();
        } catch (Exception ex) {
          LOGGER.warn("Error deleting stack file", ex);
        }
        
        try {
          stdOut.delete();
        } catch (Exception ex) {
          LOGGER.warn("Error deleting stdout file", ex);
        }
        
        try {
          stdErr.delete();
        } catch (Exception ex) {
          LOGGER.warn("Error deleting stderr file", ex);
        }
        
        try {
          argsFile.delete();
        } catch (Exception ex) {
          LOGGER.warn("Error deleting args file", ex);
        }
      
      }
    } else {
      throw new Exception(String.format(
          "Configured forked job script location [%s] does not contain Obsidian's job forking scripts.",
          path));
    }
  }
  
  private String getPropsLine(String key, String value, boolean isWindows) {
    // On non-Windows, ("jobClass", "a.B") gives "jobClass=a.B\n"; on Windows it gives -jobClass "a.B" on one line.
    return isWindows ? "-" + key + " \"" + value + "\" " : key + "=" + value + "\n";
  }
  
  /**
   * On Linux, ["/opt/s.sh", "/tmp/a b.errorStack"] becomes /opt/s.sh unchanged and "\"/tmp/a
   * b.errorStack\"", because position 0 is never quoted there; on Windows both are quoted. Each
   * argument is trimmed first.
   */
  private List<String> quoteAndEscape(boolean isWindows, List<String> scriptAndArguments) {
    List<String> retVal = new ArrayList<String>();
    
    int pos = 0;
    for (String scriptArg : scriptAndArguments) {
      String cleanedArgument = scriptArg.trim(); 
      
      // on windows every argument is quoted; elsewhere arguments after the
      // script path are quoted only when they contain spaces
      if (isWindows || (cleanedArgument.contains(" ") && pos > 0)) {        
        retVal.add("\"" + cleanedArgument + "\"");
      } else {
        retVal.add(cleanedArgument);
      }
      pos ++;
    }
    
    return retVal;
  }
  
  private String getConfig(String databaseKeySuffix) {
    // A system property wins over the configuration, as for the scheduler's own database.
    String retVal = System.getProperty("com.renvilia.obsidian.db." + databaseKeySuffix, Configurator.getConfigurator().getProperty("com.renvilia.obsidian." + 
                                                              "db." + databaseKeySuffix));
    // Empty rather than null, so the arguments file never contains the word null for an unset
    // database setting.
    return retVal == null ? "" : retVal;
  }
  
  /**
   * We consume a complete stack trace into this, so we know what the failure
   * looks like in the forked process.
   */
  public static class StackTraceOutputAsException extends Exception {
    private static final long serialVersionUID = 1L;
    private String mStack;
    
    /** Constructor */
    public StackTraceOutputAsException(String stack) {
      mStack = stack;
    }
    
    /** Accessor */
    public String getStack() {
      return mStack;
    }
    
    @Override
    public String getMessage() {
      // Only the first line of the captured trace becomes the message; the full trace stays
      // available through getStack().
      String firstLine = mStack.split("\n")[0];
      
      // For "java.lang.Exception: boom", indexOf gives 19, the substring starts at 20 and trimming
      // leaves "boom". A line without ": ", such as the FORKED_JOB_CANCELLED marker line, gives -1
      // + 1 = 0 and is returned whole.
      return firstLine.substring(firstLine.indexOf(": ") + 1).trim();
    }
  }
}

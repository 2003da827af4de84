/*
 * Writes the value of script_content to a numbered .sh file in the temporary directory when the
 * configuration is generated. It stores, as the script parameter, a short Python program that
 * changes into that directory and runs the file with sh. The inherited Python engine run executes
 * that program, and runScript then deletes the file whether or not the run succeeded. On Windows
 * the generated script is a single blank and every run fails.
 */
package com.renvilia.ops.job.script;

import static com.renvilia.ops.job.script.ScriptableJob.SCRIPT_PARAM;
import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.job.ConfigGeneratingJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

@Configuration(knownParameters =
{ @Parameter(name = SCRIPT_PARAM, allowMultiple = false, required = true),
        @Parameter(name = "script_content", allowMultiple = false, required = true) })
@Description("This is a convenience job that allows for providing of shell script content that will then be"
        + " written to disk and executed. Provide the script content complete with any interpreter and environment declarations.")
@Deprecated
public class ShellScriptJob extends PythonJob implements ConfigGeneratingJob
{
    private static final Logger LOGGER = Logger.get();

    // Shared by all instances, so each new job object gets a distinct numbered file name.
    private static final AtomicLong SCRIPT_NAME_CNTR = new AtomicLong();
    // The first %s is the temporary directory and the second is the absolute script path.
    private static final String SCRIPT_STARTER = "import os\n\nos.chdir(\"%s\")\nos.system(\"sh %s\")";
    private String _scriptName;
    private File _script;

    // The file name is fixed at construction, so generating the configuration again on the same
    // instance reuses the same file.
    public ShellScriptJob()
    {
        try
        {
            _scriptName = "obsidianShellScript-" + SCRIPT_NAME_CNTR.incrementAndGet() + ".sh";
            _script = new File(Directory.TEMP_DIR, _scriptName);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    @GeneratedParameter(names =
    { SCRIPT_PARAM })
    public List<JobParameter> getExtraJobParameters(JobConfig config) throws ParameterException
    {
        try
        {
            if (isWindows())
            {
                //shell scripts are not supported on Windows; fall back to a blank script
                throw new Exception();
            }
            String s = config.getString("script_content");
            if (s == null)
            {
                //a missing script_content is reported by the required parameter validation
                return Arrays.asList(new JobParameter(SCRIPT_PARAM, Type.STRING, " "));
            }
            // Any earlier file with the same name is removed before it is created and written
            // again.
            if (_script.exists())
            {
                _script.delete();
            }
            _script.createTempFile();
            _script.write(s);
            // Marks the file executable through the standard java.io.File API.
            new java.io.File(_script.getAbsolutePath()).setExecutable(true);
            return Arrays.asList(new JobParameter(SCRIPT_PARAM, Type.STRING, String.format(SCRIPT_STARTER,
                    Directory.TEMP_DIR.getPath(), _script.getAbsolutePath())));
        }
        catch (Exception e)
        {
            // On Windows any failure, including the deliberate throw above, falls back to a blank
            // script. On other systems a ParameterException passes through unchanged, and any
            // other failure becomes an IllegalStateException naming the file.
            if (!isWindows())
            {
                if (e instanceof ParameterException)
                {
                    throw (ParameterException) e;
                }
                throw new IllegalStateException("Failed writing shell script file " + _scriptName, e);
            }
            return Arrays.asList(new JobParameter(SCRIPT_PARAM, Type.STRING, " "));
        }
    }

    @Override
    protected void runScript(ScriptEngine engine, String script) throws ScriptException
    {
        try
        {
            LOGGER.debug("script content is " + script);
            if (isWindows())
            {
                throw new ScriptException("Shell scripts not supported on Windows-based platforms.");
            }
            super.runScript(engine, script);
        }
        finally
        {
            // Deletion runs in finally, so the file is removed after success, after a script error
            // or after the Windows refusal; a failed delete is only logged so that it does not
            // replace the original outcome.
            if (_script.exists())
            {
                try
                {
                    _script.delete();
                }
                catch (File.FileException e)
                {
                    LOGGER.warn("Failed deleting script file", e);
                }
            }
        }
    }

    protected boolean isWindows()
    {
        // Matches any os.name containing "windows", ignoring case.
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }
}

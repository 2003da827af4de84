/*
 * Base for jobs that run script text: execute and validateConfig both first check a global flag
 * that can disable script jobs, and subclasses supply execInternal. A script is given either
 * inline through the script parameter or as a file path. Validation requires exactly one of the
 * two when the job class declares both. getScript returns the inline text unless a path is set, in
 * which case it reads the whole file.
 */
package com.renvilia.ops.job.script;

import static com.renvilia.ops.job.script.ScriptableJob.*;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.ValidationException;

import java.io.IOException;
import java.util.Map;

@Configuration(knownParameters =
{ @Parameter(name = SCRIPT_PARAM, allowMultiple = false, required = false),
        @Parameter(name = SCRIPT_FILE_PATH_PARAM, allowMultiple = false, required = false) })
public abstract class ScriptableJob implements ConfigValidatingJob
{
    // Name of the global parameter that allows or blocks script jobs.
    public static final String SCRIPT_JOBS_ALLOWED = "allowScriptJobs";
    // Variable name under which subclasses expose the job Context to scripts.
    public static final String JOB_CONTEXT = "jobContext";
    public static final String SCRIPT_PARAM = "script";
    public static final String SCRIPT_FILE_PATH_PARAM = "Script File Path";

    @Override
    public final void execute(Context context) throws Exception
    {
        verifyScriptsAllowed();
        execInternal(context);
    }

    protected abstract void execInternal(Context context) throws Exception;

    // Passes when the test system property is "true" or when the flag lookup does not return
    // FALSE; Boolean.parseBoolean treats a missing property as false.
    public static void verifyScriptsAllowed() throws ParameterException, ValidationException
    {
        //the system property makes it possible to test script jobs regardless of the allowScriptJobs parameter
        if (!Boolean.parseBoolean(System.getProperty("obsidian.test.scriptable.allowed"))
                && Boolean.FALSE.equals(Parameters.get().getSingle(Boolean.class, SCRIPT_JOBS_ALLOWED, false)))
        {
            throw new ValidationException("Use of script and file maintenance jobs has been disabled.");
        }
    }

    @Override
    public void validateConfig(JobConfig config) throws ValidationException, ParameterException
    {
        verifyScriptsAllowed();
        validateScriptPresent(config);
    }

    protected void validateScriptPresent(JobConfig config) throws ParameterException, ValidationException
    {
        // Definitions are fetched for the runtime class, so the either-or rule applies only when
        // that class's definitions contain both names.
        Map<String, DefinedParameter> defs = JobConfig.getParamDefs(getClass(), true);

        if (defs.containsKey(SCRIPT_PARAM) && defs.containsKey(SCRIPT_FILE_PATH_PARAM))
        {
            // If neither is set the job fails with the "must be supplied" message; if both are set
            // it fails with the "Only one" message.
            if (config.getString(SCRIPT_PARAM) == null && config.getString(SCRIPT_FILE_PATH_PARAM) == null)
            {
                throw new ValidationException("A value for either '" + SCRIPT_PARAM + "' or '" + SCRIPT_FILE_PATH_PARAM
                        + "' must be supplied.");
            }

            if (config.getString(SCRIPT_PARAM) != null && config.getString(SCRIPT_FILE_PATH_PARAM) != null)
            {
                throw new ValidationException("Only one of '" + SCRIPT_PARAM + "' or '" + SCRIPT_FILE_PATH_PARAM
                        + "' should be supplied.");
            }
        }
    }

    // Keeps any stored value and uses initialValue only when none is stored, then writes the value
    // back with its category and description. This refreshes the description without changing the
    // chosen setting.
    public static void ensureScriptableParameterIsCurrent(Boolean initialValue) throws Database.DBException,
            ParameterException
    {
        Boolean value = Parameters.get().getSingle(Boolean.class, SCRIPT_JOBS_ALLOWED, null);

        if (value == null)
        {
            value = initialValue;
        }

        Parameters
                .get()
                .setSingleValue(
                        SCRIPT_JOBS_ALLOWED,
                        Boolean.class,
                        value,
                        Category.JOB,
                        true,
                        "This flag controls whether script jobs and other potentially harmful jobs may be created and "
                                + "run. Can be used to lock down instances from executing arbitrary code.");
    }

    protected String getScript(JobConfig config) throws File.InvalidFileException, IOException, ParameterException
    {
        // The file path takes precedence when it is present; validation ensures that only one of
        // the two is set.
        if (config.getString(SCRIPT_FILE_PATH_PARAM) == null)
        {
            return config.getString(SCRIPT_PARAM);
        }
        else
        {
            File f = new File(config.getString(SCRIPT_FILE_PATH_PARAM));
            // Reads the whole file stream into one string.
            return IOUtil.streamAsString(f.getInputStream());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only to an object of exactly the same class, after which LangUtil does the
        // remaining comparison.
        return o != null && getClass().equals(o.getClass()) && LangUtil.equals(this, o);
    }
}

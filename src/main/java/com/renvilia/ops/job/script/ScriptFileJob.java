/*
 * Runs an external command in a given working directory as a separate operating-system process,
 * and records its exit status, standard output and standard error as job results. The environment
 * is either inherited from the host process or started empty, then extended with key/value pairs
 * taken two at a time from a flat list; validateConfig enforces an even count for that list. The
 * running process is kept in a volatile field, so beforeInterrupt can destroy it while execute is
 * blocked waiting. An unexpected exit code fails the job only after the output has been saved.
 */
package com.renvilia.ops.job.script;

import static com.renvilia.ops.job.script.ScriptFileJob.*;
import com.renvilia.jdk.io.StreamDrainer;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.job.ConfigValidatingJob;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.InterruptableContextJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.io.File;
import java.util.List;

@Configuration(knownParameters =
{
        @Parameter(name = WORKING_DIRECTORY, allowMultiple = false, required = true),
        @Parameter(name = SCRIPT_WITH_ARGUMENTS, allowMultiple = true, required = true,
                description = "The first value is a path to the execution script (or other executable), which is "
                        + "typically fully qualified, or relative to the working directory. "
                        + "Additional values are any required arguments for the command, "
                        + "and should be added as separate parameter values (i.e. not a single combined string)."),
        @Parameter(name = ENVIRONMENT_PARAMETER_PAIRS, allowMultiple = true, required = false),
        @Parameter(name = SUCCESS_EXIT_CODE, allowMultiple = false, required = true, type = Type.INTEGER,
                defaultValue = "0"),
        @Parameter(name = COPY_ENVIRONMENT_OF_OBSIDIAN_PROCESS, allowMultiple = false, required = true,
                type = Type.BOOLEAN, defaultValue = "true") })
@Description("This is a convenience job that executes a script, command or other executable. "
        + "Verifying the existence of the target script or command and it having the executable privilege will "
        + "not be done until job runtime. Therefore, you must ensure that the target command exists in an "
        + "executable state on all Obsidian Hosts in the cluster or restrict the job to the necessary Fixed Hosts below.")
public class ScriptFileJob implements ConfigValidatingJob, InterruptableContextJob
{
    private static final Logger LOGGER = Logger.get();

    public static final String COPY_ENVIRONMENT_OF_OBSIDIAN_PROCESS = "Copy Obsidian Process' Environment";
    public static final String SUCCESS_EXIT_CODE = "Success Exit Code";
    public static final String ENVIRONMENT_PARAMETER_PAIRS = "Environment Parameter Key Value Pairs";
    public static final String SCRIPT_WITH_ARGUMENTS = "Script With Arguments";
    public static final String WORKING_DIRECTORY = "Working Directory";

    // Set only after the process starts and cleared by beforeInterrupt; it is volatile so the
    // interrupting thread sees the current process.
    private volatile Process mProcess;

    @Override
    public void execute(Context context) throws Exception
    {
        JobConfig config = context.getConfig();

        File workingDir = new File(config.getString(WORKING_DIRECTORY));

        List<String> scriptAndArguments = config.getStringList(SCRIPT_WITH_ARGUMENTS);
        List<String> params = config.getStringList(ENVIRONMENT_PARAMETER_PAIRS);

        // Each list entry becomes one argument, so a value containing spaces is passed as a single
        // argument and is not split.
        ProcessBuilder processBuilder = new ProcessBuilder(scriptAndArguments.toArray(new String[scriptAndArguments
                .size()]));

        boolean copyEnvs = config.getBoolean(COPY_ENVIRONMENT_OF_OBSIDIAN_PROCESS);
        if (!copyEnvs)
        {
            // Clearing happens before the loop, so only the configured pairs remain when
            // inheritance is turned off.
            processBuilder.environment().clear();
        }

        // Pairs are read as key then value; for example [PATH, /bin, MODE, test] sets PATH=/bin
        // and MODE=test. An odd count would fail on i + 1, which is why validateConfig rejects it.
        for (int i = 0; i < params.size(); i += 2)
        {
            processBuilder.environment().put(params.get(i), params.get(i + 1));
        }

        processBuilder.directory(workingDir);

        Process process = processBuilder.start();
        mProcess = process;
        try
        {
            StreamDrainer<String> drainer = StreamDrainer.getTextStreamDrainer(process);

            int exitVal = process.waitFor();
            // The exit status is saved before the output is read, so it is recorded even if a
            // later step throws.
            context.saveJobResult("exitStatus", exitVal);
            String output = drainer.getInputStream();

            // Missing or empty output adds no result entry.
            if ((output != null) && (output.length() != 0))
            {
                context.saveJobResult("output", output);
            }

            String error = drainer.getErrorStream();

            if ((error != null) && (error.length() != 0))
            {
                context.saveJobResult("error", error);
            }

            // The code is compared only after the results are saved, so a failing run still leaves
            // its exit status and output.
            if (exitVal != config.getInt(SUCCESS_EXIT_CODE))
            {
                throw new Exception(String.format("File returned exit code [%s] but expected [%s] on success.",
                        exitVal, config.getInt(SUCCESS_EXIT_CODE)));
            }
        }
        finally
        {
            if (process != null)
            {
                // Destroying in finally ends the process if waiting or saving results throws;
                // after a normal exit there is nothing left to stop.
                process.destroy();
            }
        }
    }

    @Override
    public void validateConfig(JobConfig config) throws ValidationException, ParameterException
    {
        List<String> params = config.getStringList(ENVIRONMENT_PARAMETER_PAIRS);

        if (params.size() % 2 != 0)
        {
            throw new ParameterException(
                    String.format("Environment parameters must be pairs of key/values. %s specified are %s",
                            ENVIRONMENT_PARAMETER_PAIRS, params.toString()));
        }
    }

    @Override
    public void beforeInterrupt(Context context)
    {
        if (mProcess != null)
        {
            mProcess.destroy();
            LOGGER.debug("Destroyed underlying process for script.");
            mProcess = null;
        }
    }
}

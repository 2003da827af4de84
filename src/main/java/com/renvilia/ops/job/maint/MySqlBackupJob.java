/*
 * Runs the mysqldump executable as a child process in the export directory and writes its standard
 * output to a timestamped file, gzipped if configured. Standard error is buffered in memory, and
 * whatever remains after removing the command-line password warning is stored as the "error" job
 * result. The backup file path is saved next, and only then does a non-zero exit code fail the
 * job. Because the password is passed as a "-p" argument, replacePassword masks it in debug output
 * and in rethrown exception messages.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.StreamDrainer;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.SchedulableJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@Configuration(knownParameters =
{
    @Parameter(name=MySqlBackupJob.EXPORT_PATH, type = Type.STRING, required=true,
        description="Export path is not validated, may result in failures at runtime."),
    @Parameter(name=MySqlBackupJob.FILE_NAME_PREFIX, type = Type.STRING, required=true),
    @Parameter(name=MySqlBackupJob.USER, type = Type.STRING, required=true),
    @Parameter(name=MySqlBackupJob.PASSWORD, type = Type.STRING, required=true),
    @Parameter(name=MySqlBackupJob.DATABASE, type = Type.STRING, required=true),
    @Parameter(name=MySqlBackupJob.HOSTNAME, type = Type.STRING, required=false),
    @Parameter(name=MySqlBackupJob.GZIP, type = Type.BOOLEAN, required=true,
        description="Flag that indicates whether the mysqldump export file should be gzipped."),
    @Parameter(name=MySqlBackupJob.MYSQLDUMP_OPTION, type = Type.STRING, required=false,
        allowMultiple=true,
        description="Unvalidated mysqldump options to be added as configured to the export command."),
    @Parameter(name=MySqlBackupJob.MYSQLDUMP_EXECUTABLE, type = Type.STRING, required=true,
        defaultValue="mysqldump",
        description="Specify the fully qualified path to the mysqldump executable if it's not on the path for the Obsidian process.")
})
@Description("This is a convenience job to utilize the mysqldump utility to extract a backup and store on the filesystem. A timestamp is appended "
    + "to the filename prefix specified to protect against overwrites. The optional mysqldump options are not validated and will result in runtime "
    + "failures if they are invalid. Likewise, all paths specified are not verified and are only required to be available on the scheduler host at "
    + "runtime. If the mysqldump executable is not found at runtime, change the 'mysqldump Executable' to have the fully qualified path.")
public class MySqlBackupJob implements SchedulableJob
{
    // These strings serve both as the declared parameter names and as the lookup keys passed to
    // JobConfig.
    public static final String EXPORT_PATH = "Fully qualified export path";
    public static final String FILE_NAME_PREFIX = "Filename prefix";
    public static final String MYSQLDUMP_EXECUTABLE = "mysqldump Executable";
    public static final String MYSQLDUMP_OPTION = "mysqldump option";
    public static final String GZIP = "GZip file?";
    public static final String USER = "Username";
    public static final String PASSWORD = "Password";
    public static final String DATABASE = "Database";
    public static final String HOSTNAME = "Hostname or IP Address";
    private static final Logger LOGGER = Logger.get();

    @Override
    public void execute(Context context) throws Exception
    {
        JobConfig config = context.getConfig();
        File workingDir = new File(config.getString(EXPORT_PATH));
        List<String> args = new ArrayList<String>();
        String cmd = config.getString(MYSQLDUMP_EXECUTABLE);
        // On Windows an executable path containing spaces is wrapped in quotes before it goes into
        // the argument list.
        if(isWindows() && cmd.contains(" "))
        {
            cmd = "\""+cmd+"\"";
        }
        // Arguments are built in a fixed order: executable, user, password, optional host, the
        // free-form options, and finally the database name as the last positional argument.
        args.add(cmd);
        args.add("-u"+config.getString(USER));
        args.add("-p"+config.getString(PASSWORD));
        // Hostname is optional, so the -h argument is left out when it is not set.
        if(config.getString(HOSTNAME) != null)
        {
            args.add("-h"+config.getString(HOSTNAME));
        }
        for (String option : config.getStringList(MYSQLDUMP_OPTION))
        {
            args.add(option);
        }
        args.add(config.getString(DATABASE));

        // The command line is assembled only when debug logging is on, and each argument is passed
        // through replacePassword first.
        if (LOGGER.isDebugEnabled())
        {
            StringBuilder msg = new StringBuilder();
            for (String s : args)
            {
                msg.append(replacePassword(config, s)).append(" ");
            }
            LOGGER.debug(msg);
        }
        ProcessBuilder pb = new ProcessBuilder(args);
        // The export path is both the child's working directory and the directory that holds the
        // backup file.
        pb.directory(workingDir);
        Process process = null;
        OutputStream targetOs = null;
        try
        {
            LOGGER.debug("starting process");
            process = pb.start();
            LOGGER.debug("process started");
            // The name is the prefix, "--", a timestamp in the pattern yyyy.MM.dd--HH.mm.ss, and
            // ".sql", plus ".gz" when gzip is on; the timestamp keeps repeated runs from
            // overwriting each other.
            String fileName = config.getString(FILE_NAME_PREFIX) + "--" + new DateFormat("yyyy.MM.dd--HH.mm.ss").format(new DateTime()) + ".sql";
            // A missing GZIP value counts as false.
            boolean gzip = config.getBoolean(GZIP)!= null && config.getBoolean(GZIP);
            if (gzip)
            {
                fileName += ".gz";
            }
            com.renvilia.jdk.io.File targetFile = new com.renvilia.jdk.io.File(new Directory(workingDir.getAbsolutePath()), fileName);
            if (gzip)
            {
                FileOutputStream fos = new FileOutputStream(targetFile.getJavaFile());
                targetOs = new GZIPOutputStream(fos);
            }
            else
            {
                targetOs = new FileOutputStream(targetFile.getJavaFile());
            }
            ByteArrayOutputStream targetErrorStream = new ByteArrayOutputStream();

            // The drainer copies the child's stdout into targetOs and its stderr into the
            // in-memory buffer.
            StreamDrainer<OutputStream> drainer = StreamDrainer.getRedirectedStreamDrainer(process, targetOs, targetErrorStream);
            int exitVal = process.waitFor();
            // The drainers must finish before the buffer is read, or the end of stderr is lost.
            drainer.getInputStream();
            drainer.getErrorStream();
            // The buffered stderr is decoded as UTF-8 and masked before it is logged.
            String error = new String(targetErrorStream.toByteArray(), "UTF-8");
            LOGGER.debug("error stream is " + replacePassword(config, error));
            if(error != null && error.length() != 0)
            {
                //remove the warning line about using command line password since we are using that.
                error = error.replace("Warning: Using a password on the command line interface can be insecure.", "").trim();
                if(error.length() != 0)//if there is still something other than that warning
                {
                    context.saveJobResult("error", error);
                }
            }

            // The path is saved before the exit code is checked, so a failed run still records
            // which file it wrote.
            context.saveJobResult("Backup file", targetFile.getAbsolutePath());
            // Comes last so that the failure message can refer to results that have already been
            // saved.
            handleExitCode(exitVal);
        }
        catch(Exception e)
        {
            // A null message passes through replacePassword as null, so the original exception is
            // rethrown unchanged.
            String msg = e.getMessage();
            String newValue = replacePassword(config, msg);
            // Throwable's detailMessage cannot be set reflectively on Java 17, so a message holding
            // the password is rethrown as a new exception with the scrubbed message and the same stack.
            if (newValue != null && !newValue.equals(msg))
            {
                Exception scrubbed = new Exception(newValue);
                scrubbed.setStackTrace(e.getStackTrace());
                throw scrubbed;
            }
            throw e;
        }
        finally
        {
            // Closing the stream completes the file; for gzip output it also writes the compressed
            // stream's trailer.
            if (targetOs != null)
            {
                targetOs.close();
            }
            if (process != null)
            {
                // Terminates the child if an exception left it running.
                process.destroy();
            }
        }

    }
    
    // Replaces every occurrence of "-p" followed by the configured password with a fixed mask, so
    // "-psecret" becomes "-pXXXXXXXXXXXXXXXXX"; the password is only matched when it directly
    // follows "-p".
    private String replacePassword(JobConfig config, String s) throws ParameterException
    {
        return (s == null ? null : s.replace("-p" + config.getString(MySqlBackupJob.PASSWORD),
            "-pXXXXXXXXXXXXXXXXX"));
    }

    // Any non-zero exit code fails the job; subclasses can override this to accept other codes.
    protected void handleExitCode(int exitVal) throws Exception
    {
        if(exitVal != 0)
        {
            throw new Exception("mysqldump command failed. See job results [error] or [Backup file] for more details.");
        }
    }

    // Matches any os.name that contains "windows", ignoring case.
    protected boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }
}

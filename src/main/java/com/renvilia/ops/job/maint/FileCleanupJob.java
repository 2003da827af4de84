/*
 * Deletes regular files from each configured directory, optionally descending into subdirectories,
 * when they pass every configured filter: a name mask, a minimum time since modification and a
 * size range. processDirectory first gathers every match through shouldDelete and only then
 * deletes, recording each path as "deletedFile" or "failedFile" and optionally aborting on the
 * first failure. The compiled masks are cached on the instance by compileMasks on first use, while
 * the age and size settings are parsed again for every file. validateConfig reports all mask, size
 * and age errors together in a single ValidationException.
 */
package com.renvilia.ops.job.maint;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@Configuration(knownParameters =
{
		@Parameter(name = FileCleanupJob.FILE_MASK, type = Type.STRING, defaultValue = ".*", required = false, allowMultiple = true, description = "An optional regular expression for file matching."),
		@Parameter(name = FileCleanupJob.DIR_PATH, type = Type.STRING, required = true, allowMultiple = true, description = "Regular expression to match on directory."),
		@Parameter(name = FileCleanupJob.MIN_SIZE, type = Type.STRING, required = false, description = "File sizes can be specified in bytes, kilobytes, megabytes or gigabytes (e.g. 10b, 100kb, 20mb, 2gb)."),
		@Parameter(name = FileCleanupJob.MAX_SIZE, type = Type.STRING, required = false, description = "File sizes can be specified in bytes, kilobytes, megabytes or gigabytes (e.g. 10b, 100kb, 20mb, 2gb)."),
		@Parameter(name = FileCleanupJob.RECURSIVE, type = Type.BOOLEAN, required = false), 
		@Parameter(name = FileCleanupJob.MIN_TIME_SINCE_MOD,  type = Type.STRING, required = false,
		description = "The minimum time since modification can be specified in seconds, minutes, hours and days (e.g. 10s, 5m, 24h, 2d)."),
		@Parameter(name = FileCleanupJob.ABORT_ON_FAILURE, type = Type.BOOLEAN, defaultValue = "true", required = true) })
@Description(value = "This job deletes files in specified paths based on one or more file masks (using Java regular expressions). "
		+ "It supports an optional minimum time since modified and optional min/max file size options. ")
public class FileCleanupJob implements ConfigValidatingJob, InterruptableJob
{
	private static final Logger LOGGER = Logger.get();
	public static final String FILE_MASK = "File Mask";
	public static final String DIR_PATH = "Directory";
	public static final String RECURSIVE = "Recursive";
	public static final String MAX_SIZE = "File Size Maximum";
	public static final String MIN_SIZE = "File Size Minimum";
	public static final String MIN_TIME_SINCE_MOD = "Minimum Time Since Modified";
	public static final String ABORT_ON_FAILURE = "Abort on Deletion Failure";
	// Null until compileMasks first runs and never rebuilt afterwards, so later changes to the
	// mask list do not reach an instance that has already compiled them.
	private List<Pattern> _fileMasks;

	@Override
	public void execute(Context context) throws Exception
	{
		// onEnd runs in the finally block even when verifyScriptsAllowed throws before onStart.
		try
		{
			LOGGER.debug("onStart: " + getClass().getSimpleName());
			ScriptableJob.verifyScriptsAllowed();
			onStart(context);
			for (String dir : listDirectories(context))
			{
				processDirectory(context, dir);
				checkInterrupted();
			}
		}
		finally
		{
			LOGGER.debug("onEnd: " + getClass().getSimpleName());
			onEnd(context);
		}
	}

	protected List<String> listDirectories(Context context) throws ParameterException
	{
		return context.getConfig().getStringList(DIR_PATH);
	}

	protected void processDirectory(Context context, String dir) throws Exception
	{
		LOGGER.debug("Processing directory: " + dir);
		boolean recursive = Boolean.TRUE.equals(context.getConfig().getBoolean(RECURSIVE));
		List<File> files = new ArrayList<>();

		Directory d = new Directory(dir);
		// Each entry is converted to a java.io.File by absolute path so the filters and delete can
		// use the standard File API.
		List<com.renvilia.jdk.io.File> fileList = recursive ? d.listFilesRecursively() : d.listFiles();
		for (com.renvilia.jdk.io.File file : fileList)
		{
			File ff = new File(file.getAbsolutePath());
			if (shouldDelete(context, ff))
			{
				files.add(ff);
			}
		}

		// Deletion waits until the whole listing has been filtered, so the directory is not
		// changed while it is still being walked; an interrupt stops after the current file and
		// leaves the rest in place.
		for (File f : files)
		{
			deleteMatchingFile(context, f);
			checkInterrupted();
		}
	}
	
	protected void checkInterrupted() throws InterruptedException
	{
		if(Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Job was interrupted");
		}
	}

	protected void deleteMatchingFile(Context context, File f) throws Exception
	{
		if (f.delete())
		{
			LOGGER.debug("Succeeded deleting file: " + f.getAbsolutePath());
			context.saveJobResult("deletedFile", f.getAbsolutePath());
		}
		else
		{
			LOGGER.warn("Failed deleting file: " + f.getAbsolutePath());
			// The failure is recorded before the optional abort, so the failing path appears in
			// the results even when the job stops here.
			context.saveJobResult("failedFile", f.getAbsolutePath());
			if (Boolean.TRUE.equals(context.getConfig().getBoolean(ABORT_ON_FAILURE)))
			{
				throw new RuntimeException("Deletion failed: " + f.getAbsolutePath());
			}
		}
	}

	protected boolean shouldDelete(Context context, File f) throws Exception
	{
		compileMasks(context.getConfig());
		LOGGER.debug("Checking file for deletion criteria: " + f.getAbsolutePath());
		// Short-circuit order rejects anything that is not a regular file before the mask, age or
		// size is read; compileMasks above must run first because matchesMask reads _fileMasks.
		return f.isFile() && matchesMask(context, f) && matchesAge(context, f) && matchesSize(context, f);
	}

	protected boolean matchesMask(Context context, File f) throws Exception
	{
		if (_fileMasks.isEmpty())
		{
			LOGGER.debug("No file masks specified. File considered a match: " + f.getAbsolutePath());
			return true;
		}
		for (Pattern p : _fileMasks)
		{
			// matches() requires the whole name to match, and only the name without its directory
			// is tested: ".*\.log" matches "a.log", but "log" does not.
			if (p.matcher(f.getName()).matches())
			{
				LOGGER.debug("File matches mask [" + p.pattern() + "]: " + f.getAbsolutePath());
				return true;
			}
		}
		LOGGER.debug("File did not match any file masks and will not be deleted: " + f.getAbsolutePath());
		return false;
	}

	protected boolean matchesAge(Context context, File f) throws Exception
	{
		String minAge = context.getConfig().getString(MIN_TIME_SINCE_MOD);
		Long millis = FileEvaluator.durationOf(minAge, MIN_TIME_SINCE_MOD);
		if (millis == null)
		{
			LOGGER.debug("No Minimum Time Since Modified set. File considered a match: " + f.getAbsolutePath());
			return true;
		}
		else if ((f.lastModified() + millis) <= System.currentTimeMillis())
		{
			LOGGER.debug("File older than [" + minAge + "] and is considered a match: " + f.getAbsolutePath());
			return true;
		}
		LOGGER.debug("File not older than [" + minAge + "] and will not be deleted: " + f.getAbsolutePath());
		return false;
	}

	protected boolean matchesSize(Context context, File f) throws Exception
	{
		Long minSize = extractSizeInBytes(context.getConfig(), MIN_SIZE);
		Long maxSize = extractSizeInBytes(context.getConfig(), MAX_SIZE);
		if (minSize == null && maxSize == null)
		{
			LOGGER.debug("No File Size Minimum or File Size Maximum set. File considered a match: " + f.getAbsolutePath());
			return true;
		}
		long len = f.length();
		// Both bounds are inclusive and a null bound is open: with min 100 and max 200, lengths
		// 100 and 200 match but 201 does not.
		boolean matches = (minSize == null || len >= minSize) && (maxSize == null || len <= maxSize);
		String minSizeText = minSize == null ? "0" : minSize.toString();
		String maxSizeText = maxSize == null ? "infinity" : maxSize.toString();
		if (matches)
		{
			LOGGER.debug("File size [" + len + "] falls between [" + minSizeText + "] and [" + maxSizeText + "] and is considered a match: " + f.getAbsolutePath());
		}
		else
		{
			LOGGER.debug("File size [" + len + "] does not fall between [" + minSizeText + "] and [" + maxSizeText + "] and will not be deleted: " + f.getAbsolutePath());
		}
		return matches;
	}

	protected Long extractSizeInBytes(JobConfig config, String name) throws ValidationException, ParameterException
	{
		return FileEvaluator.sizeOf(config.getString(name), name);
	}

	private void compileMasks(JobConfig config) throws ParameterException
	{
		if (_fileMasks == null)
		{
			_fileMasks = new ArrayList<>();
			for (String m : config.getStringList(FILE_MASK))
			{
				_fileMasks.add(Pattern.compile(m));
			}
		}
	}

	protected void onStart(Context context) throws Exception
	{
	}

	protected void onEnd(Context context) throws Exception
	{
	}
	
	@Override
	public void beforeInterrupt()
	{
	}
	
	@Override
	public void validateConfig(JobConfig config) throws ValidationException, ParameterException
	{
		// Errors are collected rather than thrown at once, so a single ValidationException reports
		// every bad mask, size and age value together.
		List<String> errors = new ArrayList<>();
		for (String m : config.getStringList(FILE_MASK))
		{
			try
			{
				Pattern.compile(m);
			}
			catch (Exception e)
			{
				errors.add("Invalid file mask regular expression [" + m + "].");
			}
		}
		Long minSize = null;
		Long maxSize = null;
		try
		{
			minSize = extractSizeInBytes(config, MIN_SIZE);
		}
		catch (ValidationException ex)
		{
			errors.addAll(ex.getMessages());
		}
		try
		{
			maxSize = extractSizeInBytes(config, MAX_SIZE);
		}
		catch (ValidationException ex)
		{
			errors.addAll(ex.getMessages());
		}
		// Only checked when both sizes parsed, so a parse error for either one is not followed by
		// a spurious range error.
		if(minSize != null && maxSize != null && minSize > maxSize)
		{
			errors.add("File Size Minimum may not exceed File Size Maximum.");
		}
		try
		{
			FileEvaluator.durationOf(config.getString(MIN_TIME_SINCE_MOD), MIN_TIME_SINCE_MOD);
		}
		catch (ValidationException ex)
		{
			errors.addAll(ex.getMessages());
		}
		if (!errors.isEmpty())
		{
			throw new ValidationException(errors);
		}
		// The script permission check runs only after the configuration itself has passed.
		ScriptableJob.verifyScriptsAllowed();
	}
}

/*
 * Copies each file path listed under the "file" source job result into every configured archive
 * directory, under a name built from the rename pattern, optionally gzip-compressing it and then
 * deleting the original. The pattern is parsed once per run by init into a list of Token objects
 * held in mPatterns, and determineArchiveFilename concatenates their outputs for each file. Each
 * archived path is saved as an "archiveFile" job result, and the thread's interrupt flag is
 * checked after each copy and each delete.
 */
package com.renvilia.ops.job.maint;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.IOUtil;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@Configuration(knownParameters =
{
		@Parameter(name = FileArchiveJob.RENAME_PATTERN, description = "Rename patterns support the following tokens delimited by < and >: <filename> is the full original file name (e.g. 'abc.v1.txt');  "
				+ "<basename> is the file with the last extension stripped (e.g. 'abc.v1'); <ext> is the last file extension (e.g. 'txt'); <ts:dateformat> corresponds to a timestamp formatted in the supplied SimpleDateFormat pattern "
				+ "(e.g. <ts:yyyy-MM-dd-HH-mm-ss>); other literals outside of < or >, or inside of < and > but not matching any preceding tokens.", type = Type.STRING, defaultValue = "<filename>.archive", required = true),
		@Parameter(name = FileArchiveJob.ARCHIVE_DIR, type = Type.STRING, required = true, allowMultiple = true),
		@Parameter(name = FileArchiveJob.GZIP, type = Type.BOOLEAN, defaultValue = "false", required = true),
		@Parameter(name = FileArchiveJob.OVERWRITE, type = Type.BOOLEAN, defaultValue = "false", required = true),
		@Parameter(name = FileArchiveJob.DELETE_ORIGINAL, description = "When enabled, will delete the original file. Job will fail if delete does not succeed.", type = Type.BOOLEAN, defaultValue = "false", required = true) })
@Description(value = "This job archives files supplied via source job results stored under the name 'file' as absolute paths (Strings). "
		+ "This job is intended to be chained from files which generate files, etc. "
		+ "Each file is archived based on the supplied configuration for archive directory, rename pattern, and GZIP/overwrite/delete original flags. "
		+ "Archived file paths are stored in job results under the name 'archiveFile'.  "
		+ "For example, to archive a GZIP version of a file with a timestamp with the extension 'gz', you can use the rename pattern '<basename>.<ts:yyyy-MM-dd-HH-mm-ss>.<ext>.gz'.")
public class FileArchiveJob implements ConfigValidatingJob, InterruptableJob
{
	private static final Logger LOGGER = Logger.get();
	public static final String RENAME_PATTERN = "Rename Pattern";
	public static final String ARCHIVE_DIR = "Archive Directory";
	public static final String GZIP = "GZIP";
	public static final String OVERWRITE = "Overwrite Target File";
	public static final String DELETE_ORIGINAL = "Delete Original File";
	// Parsed rename pattern, set by init at the start of each execute and read by
	// determineArchiveFilename for every file in that run.
	private List<Token> mPatterns;

	@Override
	public void execute(Context context) throws Exception
	{
		// onEnd runs in the finally block even when verifyPermitted or onStart throws, so it must
		// cope with a run that never started.
		try
		{
			LOGGER.debug("onStart: " + getClass().getSimpleName());
			verifyPermitted();
			onStart(context);
			// init must run before the loop because determineArchiveFilename reads mPatterns.
			init(context);
			List<Object> list = (List) context.getSourceJobResults().get("file");
			if (list != null)
			{
				for (Object dir : list)
				{
					String filename = (String) dir;
					File f = new File(filename);
					processFile(context, f);
					checkInterrupted();
					// The original is deleted only after processFile has written it to every
					// archive directory, so a failed copy throws first and leaves the original in
					// place.
					processDelete(context, f);
					checkInterrupted();
				}
			}
		}
		finally
		{
			LOGGER.debug("onEnd: " + getClass().getSimpleName());
			onEnd(context);
		}
	}

	private void verifyPermitted() throws ParameterException, ValidationException
	{
		ScriptableJob.verifyScriptsAllowed();
	}

	protected void processDelete(Context context, File f) throws ParameterException
	{
		if (Boolean.TRUE.equals(context.getConfig().getBoolean(DELETE_ORIGINAL)))
		{
			LOGGER.debug("Deleting original file file " + f.getAbsolutePath() + ".");
			if (!f.delete())
			{
				throw new RuntimeException("Failed deleting original file " + f.getAbsolutePath() + ".");
			}
			LOGGER.debug("Successfully deleted original file " + f.getAbsolutePath() + ".");
		}
	}

	protected void init(Context context) throws ValidationException, ParameterException
	{
		// A malformed pattern throws ParameterException here, before any file is touched.
		mPatterns = extractPatterns(context.getConfig().getString(RENAME_PATTERN));
	}

	protected void processFile(Context context, File f) throws ParameterException, IOException, Database.DBException
	{
		LOGGER.debug("Processing file: " + f.getAbsolutePath());
		boolean gzip = Boolean.TRUE.equals(context.getConfig().getBoolean(GZIP));
		// The name is built once per file, so every archive directory receives the same name and
		// any timestamp tokens agree across copies.
		String newName = determineArchiveFilename(f);
		LOGGER.debug("File '" + f.getName() + "' will be renamed to '" + newName + "'.");
		for (String dirPath : context.getConfig().getStringList(ARCHIVE_DIR))
		{
			File dir = new File(dirPath);
			if (!dir.exists())
			{
				// The return value of mkdirs is not checked; the isDirectory test below catches
				// both a failed creation and a path that exists as a regular file.
				dir.mkdirs();
			}
			if (!dir.isDirectory())
			{
				throw new RuntimeException("Archive directory does not exist and could not be created: " + dir.getAbsolutePath());
			}
			File archiveFile = new File(dir, newName);
			// With overwrite disabled, an existing target stops the whole job at this directory,
			// so copies already written to earlier directories remain.
			if (!Boolean.TRUE.equals(context.getConfig().getBoolean(OVERWRITE)))
			{
				if (archiveFile.exists())
				{
					throw new RuntimeException("File already exists and overwrite is disabled: " + archiveFile.getAbsolutePath());
				}
			}
			InputStream src = null;
			OutputStream dest = null;
			FileOutputStream fos = null;
			try
			{
				src = new BufferedInputStream(new FileInputStream(f));
				fos = new FileOutputStream(archiveFile);
				if (gzip)
				{
					// Compression changes only the bytes written; the file name comes solely from
					// the rename pattern, so a ".gz" suffix must be part of that pattern.
					dest = new BufferedOutputStream(new GZIPOutputStream(fos));
				}
				else
				{
					dest = new BufferedOutputStream(fos);
				}
				IOUtil.copyStream(src, dest, 4096, false);
				dest.flush();
				// Closing dest closes the gzip stream and fos beneath it, which writes the gzip
				// trailer before the path is recorded as a result; the quiet closes in the finally
				// block cover the paths that throw before this line.
				dest.close();
				context.saveJobResult("archiveFile", archiveFile.getAbsolutePath());
			}
			finally
			{
				IOUtil.closeQuietly(src);
				IOUtil.closeQuietly(dest);
				IOUtil.closeQuietly(fos);
			}
			LOGGER.debug("Archived file " + f.getAbsolutePath() + " to " + archiveFile.getAbsolutePath() + " successfully.");
		}
	}

	protected String determineArchiveFilename(File f)
	{
		String name = f.getName();
		StringBuilder newName = new StringBuilder();
		// A single Date per file makes every ts token in the pattern format the same instant.
		Date date = new Date();
		for (Token t : mPatterns)
		{
			String value = t.build(name, date);
			if (value != null)
			{
				newName.append(value);
			}
		}
		return newName.toString();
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
		// The parsed tokens are discarded; the call exists to surface pattern errors as
		// ParameterException when the configuration is saved.
		extractPatterns(config.getString(RENAME_PATTERN));
		verifyPermitted();
	}

	// Splits the pattern into literal text and bracketed tokens from left to right:
	// "<basename>.<ext>.gz" becomes BASENAME, literal ".", EXT and literal ".gz", which turns
	// "abc.v1.txt" into "abc.v1.txt.gz". A '<' with no later '>' makes the rest of the pattern a
	// literal, so "a<b" gives "a" and "<b".
	private static List<Token> extractPatterns(String pattern) throws ValidationException, ParameterException
	{
		List<Token> list = new ArrayList<>();
		int idx = 0;
		while (idx < pattern.length())
		{
			int start = pattern.indexOf('<', idx);
			if (start >= 0)
			{
				if (idx != start)
				{
					list.add(new Token(pattern.substring(idx, start), TokenType.LITERAL));
				}
				int end = pattern.indexOf('>', start);
				if (end >= 0)
				{
					String token = pattern.substring(start + 1, end);
					int colonIdx = token.indexOf(':');
					TokenType type;
					if (colonIdx >= 0)
					{
						// With a colon, the prefix picks the type and the remainder becomes the
						// specifier; an unknown prefix leaves the full inner text, without the
						// brackets, as a literal, so "<x:y>" yields "y" preceded by "x:".
						type = TokenType.safeValueOf(token.substring(0, colonIdx).toUpperCase());
						if (type != null)
						{
							token = token.substring(colonIdx + 1);
						}
					}
					else
					{
						type = TokenType.safeValueOf(token.toUpperCase());
						if (type == null)
						{
							// An unrecognised name without a colon keeps its brackets, so "<foo>"
							// appears unchanged in the archive name.
							token = "<" + token + ">";
						}
						else
						{
							// A known type with no specifier carries a null literal, which the
							// Token constructor rejects for ts, so a bare "<ts>" fails validation.
							token = null;
						}
					}
					list.add(new Token(token, type == null ? TokenType.LITERAL : type));
					idx = end + 1;
					continue;
				}
				list.add(new Token(pattern.substring(start), TokenType.LITERAL));
				idx = pattern.length();
				continue;
			}
			list.add(new Token(pattern.substring(idx), TokenType.LITERAL));
			idx = pattern.length();
		}
		return list;
	}
	
	protected void checkInterrupted() throws InterruptedException
	{
		// isInterrupted does not clear the flag, so the interrupt stays visible to the caller
		// after this exception.
		if(Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Job was interrupted");
		}
	}
	
	private static enum TokenType
	{
		FILENAME, BASENAME, EXT, TS, LITERAL;

		/**
		 * Matches names exactly, so callers upper-case the input to make tokens case-insensitive;
		 * LITERAL is skipped so that "<literal>" is kept as plain text instead of becoming a
		 * token.
		 */
		public static TokenType safeValueOf(String val)
		{
			for (TokenType t : TokenType.values())
			{
				if (t == LITERAL) continue;
				if (t.name().equals(val))
				{
					return t;
				}
			}
			return null;
		}
	}

	private static class Token
	{

		private String mLiteral;
		private TokenType mType;

		/**
		 * Validates when built, which lets extractPatterns double as config validation: ts
		 * requires a specifier that SimpleDateFormat accepts, filename, basename and ext reject
		 * any specifier, and literals accept any text.
		 */
		private Token(String literal, TokenType type) throws ParameterException
		{
			mLiteral = literal;
			mType = type;
			if (mLiteral == null || mType == TokenType.LITERAL)
			{
				if (mLiteral == null && mType == TokenType.TS)
				{
					throw new ParameterException("<ts> token requires timestamp date format (java.text.SimpleDateFormat).");
				}
			}
			else if (mType == TokenType.TS)
			{
				// validate timestamp pattern.
				try
				{
					new SimpleDateFormat(mLiteral);
				}
				catch (IllegalArgumentException ex)
				{
					throw new ParameterException("Invalid date format (java.text.SimpleDateFormat) in <ts> token: " + mLiteral);
				}
			}
			else
			{
				// invalid
				if (literal != null)
				{
					throw new ParameterException("Specifier after colon not valid for token type " + mType.name().toLowerCase() + ": " + literal);
				}
			}
		}

		public String build(String name, Date date)
		{
			// Splits on the last dot only: "abc.v1.txt" gives basename "abc.v1" and ext "txt", a
			// name without a dot gives the whole name and an empty ext, and ".bashrc" gives an
			// empty basename and ext "bashrc".
			int lastDotIdx = name.lastIndexOf('.');
			switch (mType)
			{
				case BASENAME:
					return lastDotIdx >= 0 ? name.substring(0, lastDotIdx) : name;
				case EXT:
					return lastDotIdx >= 0 ? name.substring(lastDotIdx + 1) : "";
				case FILENAME:
					return name;
				case LITERAL:
					return mLiteral;
				case TS:
					// A new formatter is made on each call, so no SimpleDateFormat instance is
					// shared between calls.
					return new SimpleDateFormat(mLiteral).format(date);
				default:
					return "";
			}
		}

	}

}

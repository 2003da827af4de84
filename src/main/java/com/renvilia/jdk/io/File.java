/*
 * Wraps a path as a regular file, rejecting at construction any path that is an existing
 * directory, and turns java.io failures into nested checked exceptions. Writes go through
 * writeFromStream, which copies an input stream in 4096-byte chunks into a new FileOutputStream,
 * replacing existing contents; write(String) and moveToFile both build on it. moveToFile copies,
 * then deletes the source. createTempFile accepts only paths under Directory.TEMP_DIR and marks
 * the file for deletion when the JVM exits. equals and hashCode use the file name as given.
 */
package com.renvilia.jdk.io;

import com.renvilia.jdk.lang.DateTime;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Model of a file system file that is easier to manipulate from a programmatic point of view
 * than the native File class provided by Java.  It makes rules around handling of exceptions.  All
 * exceptions are checked and it's impossible to instantiate this model where the file represented
 * is actually a directory.
 */
public class File {

/**
 * Serves both as the read chunk size and as the BufferedOutputStream buffer size.
 */
private static final int BUFFER = 4096;
public static final String FILE_SEP = java.io.File.separator;
/**
 * The name as passed in, possibly relative; equals and hashCode use it instead of the absolute
 * path.
 */
private String mFileName;
private java.io.File mJavaFile;

public File(Directory dir, String fileName) throws InvalidFileException {
	// For example, a Directory at "/tmp" and "a.txt" give "/tmp/a.txt" on Unix.
	this(dir.getPath() + FILE_SEP + fileName);
}

/**
 * A missing path is accepted, so create or a write can make the file later.
 */
public File(String fileName) throws InvalidFileException {
	mFileName = fileName;
	mJavaFile = new java.io.File(fileName);
	if (mJavaFile.exists()) {
		if (mJavaFile.isDirectory()) {
			throw new InvalidFileException(mJavaFile.getAbsolutePath() + " is a directory.  Could not create a file.");
		}
	}
}

public void create() throws FileIOException, FileNotCreatedException {
	// Does nothing if something already exists at the path. createNewFile returns false if the
	// file appeared in the meantime, and throws IOException for problems such as a missing parent
	// directory.
	if (!mJavaFile.exists()) {
		try {
			boolean fileCreated = mJavaFile.createNewFile();
			if (!fileCreated) {
				throw new FileNotCreatedException(mJavaFile.getAbsolutePath() + " could not be created.");
			}
		} catch (IOException e) {
			throw new FileIOException(e);
		}
	}
}

public void createTempFile() throws InvalidFileException, FileIOException, FileNotCreatedException {
	// Compares absolute path strings by prefix, so with TEMP_DIR "/tmp" the path "/tmp/x.txt" is
	// accepted.
	if (mJavaFile.getAbsolutePath().startsWith(Directory.TEMP_DIR.getPath())) {
		create();
		// Deletion is only registered and happens when the JVM terminates normally.
		mJavaFile.deleteOnExit();
	} else {
		throw new InvalidFileException("Cannot create a temp file for a file that is not in the temporary directory.");
	}
}

public void delete() throws FileNotDeletedException, InvalidFileException {
	// A missing path is a silent no-op; a directory that appeared after construction raises
	// InvalidFileException.
	if (mJavaFile.exists() && mJavaFile.isDirectory()) {
		throw new InvalidFileException(mJavaFile.getAbsolutePath() + " is a file.  Delete request failed.");
	} else {
		if (mJavaFile.exists() && mJavaFile.isFile()) {
			boolean fileDeleted = mJavaFile.delete();
			if (!fileDeleted) {
				throw new FileNotDeletedException(mJavaFile.getAbsolutePath() + " could not be deleted.");
			}
		}
	}
}

public DateTime getLastModifiedDate() {
	// lastModified returns 0 for a missing file, and that value is passed to DateTime unchanged.
	return new DateTime(mJavaFile.lastModified());
}

public void moveToFile(File newFile) throws InvalidFileException, FileIOException, FileNotDeletedException {
	// The one-argument writeFromStream closes this stream before delete runs, which platforms that
	// block deleting open files require; if the copy throws, the source is left in place.
	InputStream is = getInputStream();
	newFile.writeFromStream(is);
	delete();
}

public void writeFromStream(InputStream is) throws FileIOException, InvalidFileException {
	writeFromStream(is, true);
}

public void write(String contents) throws FileIOException, InvalidFileException {
	// Replaces any existing contents with the given string.
	writeFromStream(IOUtil.getStream(contents));
}

/**
 * getOutputStream creates or truncates the target, so earlier contents are lost even if the copy
 * later fails; pass false to keep the inbound stream open for the caller.
 */
public void writeFromStream(InputStream is, boolean closeInboundStream) throws FileIOException, InvalidFileException {
	BufferedOutputStream dest = null;
	try {
		byte[] data = new byte[BUFFER];
		dest = new BufferedOutputStream(getOutputStream(), BUFFER);
		int chr = 0;
		// read returns up to BUFFER bytes, and only that count is written; -1 marks the end of the
		// stream.
		while ((chr = is.read(data, 0, BUFFER)) != -1) {
			dest.write(data, 0, chr);
		}
		dest.flush();
	} catch (IOException e) {
		throw new FileIOException(e);
	} finally {
		// Closing the buffered stream also closes the FileOutputStream beneath it.
		IOUtil.closeQuietly(dest);
		if (closeInboundStream) {
			IOUtil.closeQuietly(is);
		}
	}
}

public InputStream getInputStream() throws InvalidFileException {
	try {
		// FileNotFoundException, raised for a missing, unreadable or directory path, is rewrapped
		// as InvalidFileException.
		return new FileInputStream(mJavaFile);
	} catch (FileNotFoundException e) {
		throw new InvalidFileException(e);
	}
}

public OutputStream getOutputStream() throws InvalidFileException {
	try {
		return new FileOutputStream(mJavaFile);
	} catch (FileNotFoundException e) {
		throw new InvalidFileException(e);
	}
}

@Override
public String toString() {
	return getAbsolutePath();
}

/**
 * Constructors are private, so only File and its nested classes create these exceptions.
 */
public static class FileException extends Exception {
	private static final long serialVersionUID = 4049353136718099769L;
	
	private FileException(String message) {
		super(message);
	}
	private FileException(Throwable t) {
		super(t);
	}
}

public static final class InvalidFileException extends FileException {
	private static final long serialVersionUID = 4051049670224523572L;
	
	private InvalidFileException(Exception e) {
		super(e);
	}
	private InvalidFileException(String message) {
		super(message);
	}
}

public static final class FileIOException extends FileException {
	private static final long serialVersionUID = 3618701894089193011L;
	
	private FileIOException(Throwable t) {
		super(t);
	}
}

public static final class FileNotCreatedException extends FileException {
	private static final long serialVersionUID = 3834868066248177716L;
	
	private FileNotCreatedException(String message) {
		super(message);
	}
}

public static final class FileNotDeletedException extends FileException {
	private static final long serialVersionUID = 3257288015419553585L;
	
	private FileNotDeletedException(String message) {
		super(message);
	}
}

public String getName() {
	return mJavaFile.getName();
}

public String getAbsolutePath() {
	return mJavaFile.getAbsolutePath();
}

public long length() {
	return mJavaFile.length();
}

public boolean exists() {
	return mJavaFile.exists();
}

public String getFileName() {
	return mFileName;
}

public java.io.File getJavaFile() {
	return mJavaFile;
}

@Override
public boolean equals(Object o) {
	// Compares names as given, so "a.txt" and its absolute path are not equal, unlike Directory,
	// which compares absolute paths.
	return o instanceof File && mFileName.equals(((File) o).mFileName);
}

@Override
public int hashCode() {
	return mFileName == null ? 0 : mFileName.hashCode();
}

public Directory getDirectory() {
	java.io.File parentFile = mJavaFile.getParentFile();
	// Null when the path has no parent segment, for example a bare relative name such as "a.txt".
	return parentFile == null ? null : new Directory(parentFile);
}

}

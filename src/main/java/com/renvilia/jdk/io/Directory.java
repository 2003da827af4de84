/*
 * Wraps a path as a directory, rejecting at construction any path that already exists as a regular
 * file, and offers creation, listing, recursive listing, emptying and deletion on top of
 * java.io.File. Every listing goes through listJavaFiles, so an unreadable or missing directory
 * reads as empty instead of null. emptyDirectory deletes the top-level files through File, then
 * repeatedly empties and deletes subdirectories, because delete removes only an existing directory
 * that is already empty. Failures are reported through nested checked exceptions whose
 * constructors are private to this class. TEMP_DIR is built once at class load from
 * java.io.tmpdir.
 */
package com.renvilia.jdk.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a file system directory that cannot be easily modelled using File, as
 * we know it cannot ever be instantiated as a File.
 */
public class Directory {

/**
 * This is the path-list separator (':' or ';'), not the name separator that the constructors use
 * to join paths.
 */
public static final String PATH_SEPARATOR = java.io.File.pathSeparator;
public static final Directory TEMP_DIR;
static {
	try {
		// If the temp path names a regular file, class initialisation fails with
		// ExceptionInInitializerError and Directory cannot be used.
		TEMP_DIR = new Directory(System.getProperty("java.io.tmpdir"));
	} catch (InvalidDirectoryException e) {
		throw new ExceptionInInitializerError(e);
	}
}

/**
 * The path as given, possibly relative; toString returns it, while getPath, equals and hashCode
 * use the absolute form.
 */
private String mPath;
private java.io.File mJavaFile;

public Directory(Directory dir, String path) throws InvalidDirectoryException {
	// Joins with the platform name separator; for example, "/tmp" and "logs" give "/tmp/logs" on
	// Unix.
	this(dir.getPath() + java.io.File.separator + path);
}

/**
 * A path that does not exist yet is accepted, so an instance can describe a directory that create
 * will make later.
 */
public Directory(String path) throws InvalidDirectoryException {
	mPath = path;
	mJavaFile = new java.io.File(mPath);
	if (mJavaFile.exists()) {
		if (mJavaFile.isFile()) {
			throw new InvalidDirectoryException(mJavaFile.getAbsolutePath()
					+ " is a file and cannot be instantiated as a directory.");
		}
	}
}

/**
 * Package-private and unchecked: stores the absolute path with no file test; getParent and
 * File.getDirectory use it.
 */
Directory(java.io.File file) {
	mPath = file.getAbsolutePath();
	mJavaFile = file;
}

/**
 * Fails if anything already exists at the path; mkdirs also creates missing parents, and its false
 * result becomes InvalidDirectoryException.
 */
public void create() throws DirectoryNotCreatedException, InvalidDirectoryException {
	if (mJavaFile.exists()) {
		if (mJavaFile.isDirectory()) {
			throw new DirectoryNotCreatedException(mJavaFile.getAbsolutePath()
					+ " already exists.  Could not be created as a directory.");
		} else {
			throw new InvalidDirectoryException(mJavaFile.getAbsolutePath()
					+ " exists as a file.  Could not be created as a directory.");
		}
	} else {
		boolean b = mJavaFile.mkdirs();
		if (!b) {
			throw new InvalidDirectoryException("Could not create directory represented by " + mJavaFile.getAbsolutePath());
		}
	}
}

public String getPath() {
	return mJavaFile.getAbsolutePath();
}

public String getName() {
	return mJavaFile.getName();
}

/**
 * Non-recursive: only regular files are returned, each wrapped as a File by absolute path, and
 * subdirectories are skipped.
 */
public List<File> listFiles() throws File.InvalidFileException {
	List<File> retVal = new ArrayList<File>();
	
	java.io.File[] files = listJavaFiles();
	for (java.io.File file : files) {
		if (file.isFile()) {
			retVal.add(new File(file.getAbsolutePath()));
		}
	}
	
	return retVal;
}

/**
 * Breadth-first: top-level files come first, then a queue of subdirectories is processed front to
 * back, each adding its files and queuing its own subdirectories at the end. Example: root holds
 * a.txt and x/, x holds b.txt and y/, y holds c.txt; the result is [a.txt, b.txt, c.txt].
 */
public List<File> listFilesRecursively() throws InvalidDirectoryException, File.InvalidFileException {
	List<File> retVal = new ArrayList<File>();
	
	java.io.File[] files = listJavaFiles();
	for (java.io.File file : files) {
		if (file.isFile()) {
			retVal.add(new File(file.getAbsolutePath()));
		}
	}
	
	List<Directory> dirs = listDirectories();
	while (!dirs.isEmpty()) {
		Directory dir = dirs.remove(0);
		retVal.addAll(dir.listFiles());
		dirs.addAll(dir.listDirectories());
	}

	return retVal;
}

public List<Directory> listDirectories() throws InvalidDirectoryException {
	List<Directory> retVal = new ArrayList<Directory>();
	
	java.io.File[] files = listJavaFiles();
	for (java.io.File file : files) {
		if (file.isDirectory()) {
			retVal.add(new Directory(file.getAbsolutePath()));
		}
	}
	
	return retVal;
}

/**
 * Removes everything below this directory but leaves the directory itself in place.
 */
public void emptyDirectory() throws File.InvalidFileException, InvalidDirectoryException, File.FileNotDeletedException {
	//delete top level files
	List<File> files = listFiles();
	for (File file : files) {
		file.delete();
	}
	
	//recursively delete all child dirs
	List<Directory> dirs = listDirectories();
	List<Directory> undeleted = new ArrayList<Directory>(dirs);
	// Works in rounds: each round tries to empty and delete every remaining subdirectory, and one
	// that throws DirectoryNotDeletedException is kept for the next round. A round that removes
	// nothing throws IllegalStateException wrapping the last error, so the loop cannot spin
	// forever; file exceptions propagate at once.
	while (!undeleted.isEmpty()) {
		int remaining = undeleted.size();
		DirectoryNotDeletedException lastError = null;
		// Iterates over a copy because undeleted shrinks inside the loop, and removing from the
		// list being iterated would throw ConcurrentModificationException.
		for (Directory directory : new ArrayList<Directory>(undeleted)) {
			try {
				directory.emptyDirectory();
				directory.delete();
				// remove matches through equals, which compares absolute paths.
				undeleted.remove(directory);
			} catch (DirectoryNotDeletedException e) {
				lastError = e;
			}
		}
		if (undeleted.size() == remaining) {
			throw new IllegalStateException(lastError);
		}
	}
}

public void delete() throws DirectoryNotDeletedException, InvalidDirectoryException, File.InvalidFileException {
	// Only an existing, empty directory is deleted; the not-empty message lists its remaining
	// files and subdirectories.
	if (mJavaFile.exists() && mJavaFile.isDirectory() && listFiles().isEmpty() && listDirectories().isEmpty()) {
		boolean dirDeleted = mJavaFile.delete();
		if (!dirDeleted) {
			throw new DirectoryNotDeletedException(mJavaFile.getAbsolutePath() + " could not be deleted.");
		}
	} else {
		if (mJavaFile.exists() && mJavaFile.isDirectory()) {
			throw new DirectoryNotDeletedException(mJavaFile.getAbsolutePath()
					+ " could not be deleted as the directory is not empty.  Content found is...\n"
					+ listFiles() + "\n" + listDirectories());
		} else if (!mJavaFile.exists()) {
			throw new DirectoryNotDeletedException(mJavaFile.getAbsolutePath()
					+ " could not be deleted as the directory does not exist.");
		} else if (mJavaFile.isFile()) {
			throw new DirectoryNotDeletedException(mJavaFile.getAbsolutePath()
					+ " could not be deleted as it is a file, not a directory.");
		}
	}
}

private java.io.File[] listJavaFiles() {
	// java.io.File.listFiles returns null when the path is missing, is not a directory or cannot
	// be read.
	java.io.File[] files = mJavaFile.listFiles();
	return files == null ? new java.io.File[0] : files;
}

public static class DirectoryException extends Exception {
	private static final long serialVersionUID = 3617574881835956280L;
	
	private DirectoryException(String message) {
		super(message);
	}
}

public static final class InvalidDirectoryException extends DirectoryException {
	private static final long serialVersionUID = 3761124959623657520L;
	
	private InvalidDirectoryException(String message) {
		super(message);
	}
}

public static final class DirectoryNotDeletedException extends DirectoryException {
	private static final long serialVersionUID = 3258417239597462840L;
	
	private DirectoryNotDeletedException(String message) {
		super(message);
	}
}

public static final class DirectoryNotCreatedException extends DirectoryException {
	private static final long serialVersionUID = 3617570483738980663L;
	
	private DirectoryNotCreatedException(String message) {
		super(message);
	}
}
public boolean exists() {
	return mJavaFile.exists();
}

public Directory getParent() {
	java.io.File parentFile = mJavaFile.getParentFile();
	// Null when the path has no parent segment; otherwise the parent is wrapped through the
	// unchecked package-private constructor.
	return parentFile == null ? null : new Directory(parentFile);
}

@Override
public boolean equals(Object o) {
	// Equality is by absolute path without normalisation: with working directory /home/u, "logs"
	// equals "/home/u/logs", but "./logs" does not.
	return o instanceof Directory && getPath().equals(((Directory) o).getPath());
}

@Override
public int hashCode() {
	return mPath == null ? 0 : getPath().hashCode();
}

@Override
public String toString() {
	// Returns the path as given, unlike File.toString, which returns the absolute path.
	return mPath;
}

}

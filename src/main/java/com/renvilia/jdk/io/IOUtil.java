package com.renvilia.jdk.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. The reading methods consume the whole stream.
 */
public class IOUtil {

private static final int BUFFER = 4096;

/**
 * Reads the whole stream as UTF-8 text and closes it.
 */
public static String streamAsString(InputStream in) throws IOException {
	return streamAsString(in, StandardCharsets.UTF_8.name(), true);
}

/**
 * Reads the whole stream in the given charset and closes it.
 */
public static String streamAsString(InputStream in, String charset) throws IOException {
	return streamAsString(in, charset, true);
}

/**
 * Reads the stream up to its end in the given charset. With close false the stream stays open,
 * e.g. a ZipInputStream read entry by entry.
 */
public static String streamAsString(InputStream in, String charset, boolean close) throws IOException {
	try {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out, BUFFER, false);
		return new String(out.toByteArray(), charset);
	} finally {
		if (close) {
			closeQuietly(in);
		}
	}
}

/**
 * Reads all characters of the reader; never null.
 */
public static String readAll(Reader r) throws IOException {
	StringBuilder sb = new StringBuilder();
	char[] buf = new char[BUFFER];
	int len;
	while ((len = r.read(buf)) != -1) {
		sb.append(buf, 0, len);
	}
	return sb.toString();
}

/**
 * Reads all bytes of the stream and closes it.
 */
public static byte[] getBytes(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	copyStream(in, out, BUFFER, true);
	return out.toByteArray();
}

/**
 * A stream over the UTF-8 bytes of the text.
 */
public static InputStream getStream(String s) {
	return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
}

/**
 * Copies everything from in to out and flushes out. With close true both streams are closed
 * afterwards, even on failure.
 */
public static void copyStream(InputStream in, OutputStream out, int bufferSize, boolean close) throws IOException {
	try {
		byte[] buf = new byte[bufferSize];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		out.flush();
	} finally {
		if (close) {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
}

/**
 * Closes c, ignoring null and any IOException.
 */
public static void closeQuietly(Closeable c) {
	if (c != null) {
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
}

}

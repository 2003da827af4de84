package com.renvilia.jdk.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Drains the standard output and error streams of a child process in the background, so a full
 * pipe buffer cannot block the child while the caller waits in Process.waitFor().
 * <p>
 * The text drainer collects each stream into a String (platform charset, as the child writes it).
 * The redirected drainer copies each stream into a target stream and flushes and closes the target
 * when the child's stream ends.
 *
 * @param <T> String for text drainers, OutputStream for redirected drainers
 */
public class StreamDrainer<T> {

private static final int BUFFER = 4096;

private final Future<T> mInput;
private final Future<T> mError;

private StreamDrainer(Future<T> input, Future<T> error) {
	mInput = input;
	mError = error;
}

public static StreamDrainer<String> getTextStreamDrainer(Process p) {
	return new StreamDrainer<String>(start(new TextTask(p.getInputStream()), "stdout"),
			start(new TextTask(p.getErrorStream()), "stderr"));
}

public static StreamDrainer<OutputStream> getRedirectedStreamDrainer(Process p, OutputStream out, OutputStream err) {
	return new StreamDrainer<OutputStream>(start(new RedirectTask(p.getInputStream(), out), "stdout"),
			start(new RedirectTask(p.getErrorStream(), err), "stderr"));
}

public static StreamDrainer<OutputStream> getRedirectedStreamDrainer(Process p, ExecutorService pool, OutputStream out, OutputStream err) {
	return new StreamDrainer<OutputStream>(pool.submit(new RedirectTask(p.getInputStream(), out)),
			pool.submit(new RedirectTask(p.getErrorStream(), err)));
}

/**
 * Waits until the standard output is fully drained and returns its text or target stream.
 */
public T getInputStream() throws InterruptedException, ExecutionException {
	return mInput.get();
}

/**
 * Waits until the error output is fully drained and returns its text or target stream.
 */
public T getErrorStream() throws InterruptedException, ExecutionException {
	return mError.get();
}

private static <V> Future<V> start(Callable<V> task, String streamName) {
	FutureTask<V> future = new FutureTask<V>(task);
	new Thread(future, "StreamDrainer-" + streamName).start();
	return future;
}

private static final class TextTask implements Callable<String> {
	private final InputStream mIn;

	private TextTask(InputStream in) {
		mIn = in;
	}

	@Override
	public String call() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtil.copyStream(mIn, out, BUFFER, true);
		return new String(out.toByteArray(), Charset.defaultCharset());
	}
}

private static final class RedirectTask implements Callable<OutputStream> {
	private final InputStream mIn;
	private final OutputStream mOut;

	private RedirectTask(InputStream in, OutputStream out) {
		mIn = in;
		mOut = out;
	}

	@Override
	public OutputStream call() throws Exception {
		// copyStream flushes; both streams are closed at the end, so readers of the target see
		// the complete output.
		IOUtil.copyStream(mIn, mOut, BUFFER, true);
		return mOut;
	}
}

}

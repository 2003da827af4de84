/*
 * Starts a shell child that floods stdout and then stderr, and checks that StreamDrainer reads
 * both while the child runs, either into Strings or into OutputStreams the caller supplies.
 */
package com.renvilia.jdk.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;

public class StreamDrainerTest {

  /** Writes 300 KB to each stream, more than a pipe buffer holds. */
  private static Process chatty() throws Exception {
    // Stdout is written first, so the child blocks there unless something reads it; waitFor then
    // never returns and the 30-second timeout fails the test.
    return new ProcessBuilder("sh", "-c", "head -c 300000 /dev/zero | tr '\\0' o; head -c 300000 /dev/zero | tr '\\0' e >&2").start();
  }

  @Test(timeout = 30000)
  public void textDrainerCollectsBothStreamsWhileChildRuns() throws Exception {
    Process p = chatty();
    StreamDrainer<String> drainer = StreamDrainer.getTextStreamDrainer(p);
    assertEquals(0, p.waitFor());
    assertEquals(300000, drainer.getInputStream().length());
    assertEquals(300000, drainer.getErrorStream().length());
  }

  @Test(timeout = 30000)
  public void redirectedDrainerFillsAndClosesTargets() throws Exception {
    // A one-element array lets the anonymous subclass record the close call from inside its
    // method.
    final boolean[] closed = new boolean[1];
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Process p = chatty();
    StreamDrainer<OutputStream> drainer = StreamDrainer.getRedirectedStreamDrainer(p, out, err);
    assertEquals(0, p.waitFor());
    // The results are ignored; these calls sit before the size checks, which need both copies
    // finished.
    drainer.getInputStream();
    drainer.getErrorStream();
    assertEquals(300000, out.size());
    assertEquals(300000, err.size());
    assertEquals(true, closed[0]);
  }
}

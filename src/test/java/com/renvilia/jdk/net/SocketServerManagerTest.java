/*
 * Starts anonymous AbstractSocketServer subclasses and talks to their management and runtime
 * listeners over loopback. It also feeds processSocket in-memory streams directly to check which
 * serialized objects reach processSocketObject. Each test ends by sending stop on the management
 * port.
 */
package com.renvilia.jdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renvilia.jdk.io.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SocketServerManagerTest {

  /**
   * Sends one ManagementRequest and returns what the server writes back as text; shutdownOutput
   * marks the end of the request so the server can finish reading.
   */
  private static String send(int port, String type) throws Exception {
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
      ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
      oos.writeObject(new SocketServerManager.ManagementRequest(type));
      oos.flush();
      s.shutdownOutput();
      return IOUtil.streamAsString(s.getInputStream());
    }
  }

  @Test(timeout = 30000)
  public void managementPortAnswersPingAndStops() throws Exception {
    AbstractSocketServer<Object> server = new AbstractSocketServer<Object>(0, 0) {
      @Override
      public Serializable processSocketObject(Object msg) {
        return null;
      }
    };
    // Both constructor arguments are 0, so the test reads the actual port back from mMgmtServer.
    int port = server.mMgmtServer.getLocalPort();
    assertEquals("true", send(port, "ping"));
    send(port, "stop");
    // Polls every 100 ms until the server flags itself stopped; the test timeout bounds the wait.
    while (!server.mStopped) {
      Thread.sleep(100);
    }
  }

  @Test(timeout = 30000)
  public void runtimeConnectionIsClosedAfterProcessing() throws Exception {
    AbstractSocketServer<Object> server = new AbstractSocketServer<Object>(0, 0) {
      @Override
      public Serializable processSocketObject(Object msg) {
        return null;
      }
    };
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.mRuntimeServer.getLocalPort())) {
      ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
      oos.writeObject("hello");
      oos.flush();
      // The 10-second read timeout turns a connection left open into an exception rather than a
      // hang.
      s.setSoTimeout(10000);
      // -1 is end of stream: the server closed the connection after processing, with no reply
      // since processSocketObject returns null.
      assertEquals(-1, s.getInputStream().read());
    }
    finally {
      send(server.mMgmtServer.getLocalPort(), "stop");
    }
  }

  private static ByteArrayInputStream serialized(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream flushes it, so the bytes are complete before they are copied.
    try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
      oos.writeObject(o);
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test(timeout = 30000)
  public void runtimeMessageOfAClassOutsideTheProjectIsNotRead() throws Exception {
    List<Object> received = new ArrayList<Object>();
    AbstractSocketServer<Object> server = new AbstractSocketServer<Object>(0, 0) {
      @Override
      public Serializable processSocketObject(Object msg) {
        received.add(msg);
        return null;
      }
    };
    try {
      server.processSocket(serialized("hello"), new ByteArrayOutputStream());
      try {
        // A File is serializable, but it is refused with SocketProcessingException before
        // processSocketObject sees it, so only hello is in received.
        server.processSocket(serialized(new java.io.File("x")), new ByteArrayOutputStream());
        fail();
      }
      catch (AbstractSocketServer.SocketProcessingException e) {
        assertEquals(Arrays.asList("hello"), received);
      }
    }
    finally {
      send(server.mMgmtServer.getLocalPort(), "stop");
    }
  }
}

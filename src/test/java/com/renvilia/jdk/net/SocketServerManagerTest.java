package com.renvilia.jdk.net;

import static org.junit.Assert.assertEquals;

import com.renvilia.jdk.io.IOUtil;

import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

public class SocketServerManagerTest {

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
    int port = server.mMgmtServer.getLocalPort();
    assertEquals("true", send(port, "ping"));
    send(port, "stop");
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
      s.setSoTimeout(10000);
      assertEquals(-1, s.getInputStream().read());
    }
    finally {
      send(server.mMgmtServer.getLocalPort(), "stop");
    }
  }
}

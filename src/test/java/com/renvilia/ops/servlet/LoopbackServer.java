package com.renvilia.ops.servlet;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.job.RunningHostManager;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Test support for the HTTP tests: a Jetty server on a free loopback port, and a running scheduler host.
 */
final class LoopbackServer {

  private LoopbackServer() {
  }

  static Server start(ServletContextHandler context) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(context);
    server.start();
    return server;
  }

  /** @return http://127.0.0.1:port of the started server */
  static String url(Server server) {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  static void addRunningHost(String name) throws Exception {
    try {
      Connection conn = ThreadContext.initConnection(Constant.getDatabase(), "test");
      new RunningHostManager().buildRunningInstanceBean(name, true);
      conn.commit();
    } finally {
      ThreadContext.release();
    }
  }
}

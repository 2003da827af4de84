/*
 * Client side of the serialized-object exchange. The constructor opens a connection, retrying
 * local port binds, and sendMessage writes one object of type M, half-closes the output and reads
 * one reply of type R. The socket is closed after that single exchange, so each instance carries
 * one message.
 */
package com.renvilia.jdk.net;

import com.renvilia.jdk.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Socket<M extends Serializable,R extends Serializable> {
  private static final Logger LOGGER = Logger.get();
  protected java.net.Socket         mSocket  = null;
  
  public Socket(String address, int port) throws UnknownHostException, IOException {
    this(null, address, InetAddress.getLocalHost(), port, 30);
  }
  
  public Socket(InetAddress address, int port, InetAddress localAddress) throws UnknownHostException, IOException {
    this(address, null, localAddress, port, 30);
  }
  
  /**
   * Retries only on BindException, each time with the next local port from getPortNum, until a
   * connection exists or more than secondsTimeout whole seconds have passed. Other IO errors end
   * the attempt at once, and on timeout the last bind failure is rethrown. When inetAddress is
   * null, the host is resolved from the address string.
   */
  public Socket(InetAddress inetAddress, String address, InetAddress localAddress, int port, int secondsTimeout) throws UnknownHostException, IOException {
    long seconds = getCurrentSecondsSinceEpoch();
    BindException lastException = null;
    while (mSocket == null && getCurrentSecondsSinceEpoch() - seconds <= secondsTimeout) {
      try {
        if (inetAddress == null) {
          mSocket = new java.net.Socket(address, port, localAddress, getPortNum());
        }
        else {
          mSocket = new java.net.Socket(inetAddress, port, localAddress, getPortNum());
        }
      }
      catch (BindException e) {
        mSocket = null;
        LOGGER.debug(e);
        lastException = e;
      }
    }
    if (mSocket == null) {
      throw lastException;
    }
  }

  private long getCurrentSecondsSinceEpoch() {
    return System.currentTimeMillis() / 1000;
  }

  private static final int MIN_PORT_NUM = 1000;
  private static final int MAX_PORT_NUM = 65000;

  /**
   * Cycles the shared counter through 1000 to 64999: when the counter is at 64999 that value is
   * returned, and the next call resets it to 1000.
   */
  private static int getPortNum() {
    if (sPortNum + 1 > MAX_PORT_NUM) {
      sPortNum = MIN_PORT_NUM;
    }
    return sPortNum++;
  }

  private static int sPortNum = MIN_PORT_NUM;

  public R sendMessage(M msg) throws UnknownHostException, IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    ObjectOutputStream oos = null;

    try {
      oos = new ObjectOutputStream(mSocket.getOutputStream());

      oos.writeObject(msg);
      oos.flush();
      // Half-closing marks the end of the request so a server reading to end of stream can start,
      // while the input side stays open for the reply.
      mSocket.shutdownOutput();

      ois = new ObjectInputStream(mSocket.getInputStream());

      @SuppressWarnings("unchecked")
      R o = (R)ois.readObject();

      return o;
    }
    finally {
      closeQuietly(oos);
      closeQuietly(ois);
      try {
        mSocket.close();
      }
      catch (IOException e) {
        LOGGER.warn("Error closing socket", e);
      }
    }

  }

  protected static void closeQuietly(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    }
    catch (IOException e) {
      LOGGER.warn("Error closing stream", e);
    }
  }

}

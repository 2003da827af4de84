/*
 * Runs two listening sockets per instance. On the runtime socket, each connection carries one
 * serialized message of type M; it is handed to processSocketObject, and any non-null reply is
 * written back. The management socket accepts serialized ping and stop requests. Each socket has
 * its own thread started by the constructor, and the two threads coordinate only through the
 * volatile mStopRequest and mStopped flags. A stop sets mStopRequest; the runtime thread then
 * leaves its loop, sets mStopped and closes its socket, and the management thread ends at its next
 * accept timeout and closes its own.
 */
package com.renvilia.jdk.net;

import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class AbstractSocketServer<M> extends ServerSocket {

  private static final Logger                LOGGER         = Logger.get();

  /**
   * Serves one connection at a time and processes it on this thread, so a slow request delays the
   * next accept.
   */
  private static class SocketServerThread extends Thread {
    protected AbstractSocketServer<?> mContainer;
    protected ServerSocket            mSs;

    private SocketServerThread(final AbstractSocketServer container, ServerSocket ss) throws SocketException {
      this.mContainer = container;
      this.mSs = ss;
      // The two-second accept timeout bounds how long a loop waits before re-reading its flag.
      mSs.setSoTimeout(2000);
    }

    @Override
    public void run() {
      while (!mContainer.mStopRequest) {
        java.net.Socket socket = null;
        try {
          socket = mSs.accept();
          InputStream is = socket.getInputStream();
          OutputStream outBoundOs = socket.getOutputStream();
          mContainer.processSocket(is, outBoundOs);
        }
        catch (SocketTimeoutException e) {
          LOGGER.debug(e);
        }
        catch (IOException e) {
          LOGGER.fatal("Fatal IO exception encountered", e);
          // An IO failure other than a timeout stops the whole server, as a stop request would.
          mContainer.mStopRequest = Boolean.TRUE;
        }
        catch (SocketProcessingException e) {
          LOGGER.info(e);
        }
        finally {
          // Each connection is closed after one message, so a client sends one request per socket.
          IOUtil.closeQuietly(socket);
        }
      }
      // Setting this lets the management thread's loop end.
      mContainer.mStopped = true;
      try {
        mSs.close();
      }
      catch (IOException e) {
        LOGGER.fatal("Error on close", e);
      }
    }
  }

  private static class ManagementSocketServerThread extends SocketServerThread {

    private ManagementSocketServerThread(final AbstractSocketServer container, ServerSocket ss) throws SocketException {
      super(container, ss);
    }

    @Override
    public void run() {
      // Keeps running after mStopRequest until the runtime thread sets mStopped, so requests can
      // still be answered in between.
      while (!mContainer.mStopped) {
        java.net.Socket socket = null;
        try {
          LOGGER.debug("waiting for socket...");
          socket = mSs.accept();
          final InputStream is = socket.getInputStream();
          OutputStream outBoundOs = socket.getOutputStream();
          LOGGER.debug("reading stream from socket");
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          int chr;
          // Reads to end of stream, so the client must close or shut down its output before the
          // request is decoded.
          while ((chr = is.read()) != -1) {
            os.write(chr);
          }
          LOGGER.debug("stream read from socket");
          Object o = null;
          try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(os.toByteArray())) {
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only the ManagementRequest class may be resolved; any other class fails
                // deserialization and the connection is then ignored.
                if (!desc.getName().equals(SocketServerManager.ManagementRequest.class.getName())) {
                  throw new InvalidClassException(desc.getName(), "unexpected class in management request");
                }
                return super.resolveClass(desc);
              }
            };
            o = ois.readObject();
          }
          catch (Throwable t) {
            LOGGER.debug(t);
            // if we fail to instantiate an object from the request, this is not a request that applies to us, and we continue our
            // infinite loop
          }
          // A null or foreign object skips this block, so such a connection gets no reply and is
          // just closed.
          if (o instanceof SocketServerManager.ManagementRequest) {
            LOGGER.debug("management request received.");
            SocketServerManager.ManagementRequest mgmtReq = (SocketServerManager.ManagementRequest)o;
            if (mgmtReq.getType().equals("ping")) {
              // Replies with the plain text true or false, not a serialized object.
              outBoundOs.write(Boolean.toString(!mContainer.mStopped).getBytes());
            }
            else if (mgmtReq.getType().equals("stop")) {
              // A stop on a stopped server gets a serialized SocketProcessingException; a stop
              // while one is already pending gets no reply.
              if (mContainer.mStopped) {
                ObjectOutputStream oos = new ObjectOutputStream(outBoundOs);
                oos.writeObject(new SocketProcessingException("Stop request received when socket server is already stopped."));
                oos.flush();
              }
              else if (!mContainer.mStopRequest) {
                LOGGER.debug("stop request received, stopping...");
                mContainer.mStopRequest = true;
              }
            }
            // Signals end of reply so a client reading to end of stream can finish.
            socket.shutdownOutput();
          }

        }
        catch (SocketTimeoutException e) {
          LOGGER.debug(e);
        }
        catch (IOException e) {
          // Unlike in the runtime thread, an IO failure here is only logged and the loop
          // continues.
          LOGGER.info(e);
        }
        finally {
          IOUtil.closeQuietly(socket);
        }
      }
      try {
        mSs.close();
      }
      catch (IOException e) {
        LOGGER.fatal("Error on close", e);
      }
    }

  }

  protected ServerSocket mMgmtServer;
  protected ServerSocket mRuntimeServer;
  /**
   * Read in the loop conditions of both threads; in this class mStopRequest is written by both
   * threads and mStopped only by the runtime thread.
   */
  protected volatile Boolean mStopRequest                = Boolean.FALSE;
  protected volatile Boolean mStopped                    = Boolean.FALSE;

  private int                mRuntimePort;
  private int                mMgmtPort;

  /**
   * Both ports are bound before either thread starts, so a bind failure throws here before any
   * thread runs.
   */
  public AbstractSocketServer(final int runtimePort, final int mgmtPort) throws IOException {
    mRuntimePort = runtimePort;
    this.mMgmtPort = mgmtPort;
    mRuntimeServer = new ServerSocket(mRuntimePort);
    mMgmtServer = new ServerSocket(this.mMgmtPort);
    new ManagementSocketServerThread(this, mMgmtServer).start();
    new SocketServerThread(this, mRuntimeServer).start();
  }

  /**
   * Reads exactly one object from the stream. Because of erasure, the cast to M is not checked
   * here. Any failure other than SocketProcessingException is wrapped in one, which the runtime
   * thread logs before moving on.
   */
  public final void processSocket(InputStream in, OutputStream os) throws SocketProcessingException {
    try {
      ObjectInputStream ois = new ObjectInputStream(in);
      // only the project's own classes and the plain java.lang, java.util and java.math types are read
      ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.renvilia.**;java.lang.*;java.util.*;java.math.*;!*"));
      Object o = ois.readObject();
      LOGGER.debug("received object of type " + o.getClass().getName() + " in " + getClass().getName());
      @SuppressWarnings("unchecked")
      M msg = (M)o;
      Serializable obj = processSocketObject(msg);
      // A null result writes no reply; the client then sees end of stream when the socket closes.
      if (obj != null) {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(obj);
        oos.flush();
        // don't close os, this could be a socket input stream and
        // would close underlying socket stream
      }
    }
    catch (SocketProcessingException e) {
      throw e;
    }
    catch (Exception e) {
      throw new SocketProcessingException(e);
    }
  }

  public abstract Serializable processSocketObject(M msg) throws SocketProcessingException;

  public int getRuntimePort() {
    return mRuntimePort;
  }

  public int getMgmtPort() {
    return mMgmtPort;
  }

  /**
   * Also sent serialized to management clients, as on a repeated stop request.
   */
  public static final class SocketProcessingException extends Exception implements Serializable {
    private static final long serialVersionUID = 2071613235092036299L;

    public SocketProcessingException(String message) {
      super(message);
    }

    public SocketProcessingException(Exception e) {
      super(e);
    }

  }
}

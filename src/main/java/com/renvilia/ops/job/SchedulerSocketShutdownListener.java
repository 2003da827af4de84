package com.renvilia.ops.job;

import com.renvilia.jdk.log.Logger;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a loopback port for the command sent by {@code SchedulerStarter stop <port>}. A
 * "stop" message (any case) is acknowledged, then the scheduler is shut down.
 */
public class SchedulerSocketShutdownListener implements Runnable {

    private static final Logger LOGGER = Logger.get();

    private final ServerSocket mServerSocket;
    private final SchedulerStarter mStarter;

    public SchedulerSocketShutdownListener(int port, SchedulerStarter starter) throws java.io.IOException {
        mStarter = starter;
        mServerSocket = new ServerSocket(port, 5, InetAddress.getByName(null));
        Thread thread = new Thread(this, "obsidian-shutdown-listener");
        thread.setDaemon(true);
        thread.start();
        LOGGER.info("Listening for shutdown requests on port " + port);
    }

    @Override
    public void run() {
        while (!mServerSocket.isClosed()) {
            try (Socket socket = mServerSocket.accept()) {
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                // only a String command is read
                in.setObjectInputFilter(info -> info.serialClass() == null || info.serialClass() == String.class
                        ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
                Object message = in.readObject();
                boolean stop = "stop".equalsIgnoreCase(String.valueOf(message));
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(stop ? "Shutdown started." : "Unknown command: " + message);
                out.flush();
                if (stop) {
                    mServerSocket.close();
                    // the reply is sent first, since shutDown may end the JVM; the thread is not a
                    // daemon, so the JVM stays up until the shutdown has finished
                    Thread shutdown = new Thread(this::shutDown, "obsidian-shutdown");
                    shutdown.setDaemon(false);
                    shutdown.start();
                }
            } catch (Exception e) {
                if (!mServerSocket.isClosed()) {
                    LOGGER.warn("Error handling shutdown request", e);
                }
            }
        }
    }

    private void shutDown() {
        try {
            mStarter.shutDown();
        } catch (Exception e) {
            LOGGER.error("Error shutting down scheduler", e);
        }
    }
}

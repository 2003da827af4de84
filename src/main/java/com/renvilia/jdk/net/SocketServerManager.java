package com.renvilia.jdk.net;

import java.io.Serializable;

/**
 * Management of an AbstractSocketServer through its management port.
 */
public class SocketServerManager {

/**
 * A request sent (Java-serialised) to the management port. Types handled by the server: "ping"
 * (answered "true" while running) and "stop".
 */
public static class ManagementRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mType;

	public ManagementRequest(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}
}

}

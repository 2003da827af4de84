/*
 * Works out the local host name and MAC address once, when the class loads, and serves the cached
 * values afterwards. Each lookup has a fallback so that lookup errors do not stop the class from
 * loading.
 */
package com.renvilia.jdk.net;

import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.RuntimeUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetUtil {
  private static final Logger LOGGER     = Logger.get();
  private static final String HOST_NAME;
  private static final String MAC_ADDRESS;

  static {
    String hostname = null;
    String macAddress = null;
    try {
      // If this lookup fails, the hostname command is run through RuntimeUtil; if that also fails,
      // localhost is used.
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e) {
      LOGGER.warn("Failed obtaining local host name; will try hostname command.", e);
      try {
        hostname = null;
        hostname = RuntimeUtil.runCommand("hostname", Directory.TEMP_DIR).getInputStream();
      }
      catch (Exception e1) {
        LOGGER.warn("Failed obtaining hostname; will default to 'localhost'.", e1);
        hostname = "localhost";
      }
    }
    try {
      // A null interface or a null hardware address throws inside this try and so takes the
      // fallback below.
      byte[] macAddressBytes = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < macAddressBytes.length; i++) {
        // Each byte prints as two upper-case hex digits, joined by colons; bytes 0x1A and -1 give
        // "1A:FF".
        sb.append(String.format("%02X%s", macAddressBytes[i], (i < macAddressBytes.length - 1) ? ":" : ""));
      }
      macAddress = sb.toString();
    }
    catch (Exception e) {
      LOGGER.warn("Failed obtaining local MAC address (only required for hardware-linked instances).", e);
      macAddress = "00:00:00:00:00:00";
    }

    // Trimmed because the value may come from command output.
    HOST_NAME = hostname.trim();
    MAC_ADDRESS = macAddress;
  }

  public static String getHostName() {
    return HOST_NAME;
  }

  public static String getMacAddress() {
    return MAC_ADDRESS;
  }

}

// Stand-in for the licence server that KeyClient leases from (operations parameters clientKeyServerUrl and
// clientKeyServerUrlBackup). No licence server is available to this build, so this one refuses every
// lease and release with HTTP 403 and a message, the answer KeyClient treats as a refusal.
// It listens on loopback only. Run: java stubs/licence-server/LicenceServerStub.java [port]  (default 18443)
// and point clientKeyServerUrl (and the backup) at http://127.0.0.1:<port>/licence.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServerStub {
  public static final String MESSAGE = "Licence refused: this licence server stand-in grants no leases.";

  /** Starts the server on the loopback port (0 picks a free one); getAddress().getPort() gives it. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("refused " + (form.contains("release=true") ? "release" : "lease") + " from designator "
          + designator(form));
      byte[] body = MESSAGE.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(403, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  private static String designator(String form) {
    for (String pair : form.split("&")) {
      if (pair.startsWith("designator=")) {
        return URLDecoder.decode(pair.substring("designator=".length()), StandardCharsets.UTF_8);
      }
    }
    return "?";
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
    start(port);
    System.out.println("Licence server stand-in refusing on http://127.0.0.1:" + port + "/licence");
  }
}

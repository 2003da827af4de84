package com.renvilia.ops.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvilia.ops.run.Runner;
import com.renvilia.suite.servlet.DispatcherServlet;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the dashboard over HTTP on loopback, mapped as in web.xml: the remember-me filter and the
 * DispatcherServlet under /dashboard/*, with container sessions.
 */
public class DashboardRoutesTest {
  private static final String KEY = "com.renvilia.obsidian.db.";
  private static final String JOB_CLASS = "com.renvilia.ops.job.maint.DisabledJobCleanupJob";

  private static Server sServer;
  private static String sBase;

  @BeforeClass
  public static void startServer() throws Exception {
    System.setProperty(KEY + "url", "jdbc:h2:mem:dashboardtest;DB_CLOSE_DELAY=-1");
    System.setProperty(KEY + "userId", "sa");
    System.setProperty(KEY + "password", "");
    new Runner().run();

    sServer = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/ops");
    context.addFilter(new FilterHolder(new RememberMeFilter()), "/dashboard/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new DispatcherServlet()), "/dashboard/*");
    sServer.setHandler(context);
    sServer.start();
    sBase = "http://127.0.0.1:" + ((ServerConnector) sServer.getConnectors()[0]).getLocalPort() + "/ops/dashboard";

    // A LimitedRead-only user, created through the users route.
    Browser admin = Browser.admin();
    Reply created = admin.call("POST", "/users", "{\"userId\":\"dashreader\",\"active\":true,\"limitedReadAccess\":true,"
        + "\"password\":\"reader1\",\"confirmPassword\":\"reader1\",\"currentPassword\":\"changeme\"}");
    assertEquals(created.body, 200, created.status);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop();
  }

  private static final class Reply {
    int status;
    String body;
    String location;

    JsonObject json() {
      return JsonParser.parseString(body).getAsJsonObject();
    }
  }

  /** One client with its own cookies, so its own session. */
  private static final class Browser {
    final HttpClient mClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    static Browser admin() throws Exception {
      return loggedIn("admin", "changeme");
    }

    static Browser loggedIn(String user, String password) throws Exception {
      Browser b = new Browser();
      Reply r = b.call("POST", "/login", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}");
      assertEquals(r.body, 200, r.status);
      return b;
    }

    Reply call(String method, String path, String json) throws Exception {
      return call(method, path, json, "application/json");
    }

    Reply call(String method, String path, String json, String accept) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(sBase + path)).header("Accept", accept);
      if (json != null) {
        req.header("Content-Type", "application/json");
      }
      req.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      HttpResponse<String> resp = mClient.send(req.build(), HttpResponse.BodyHandlers.ofString());
      Reply reply = new Reply();
      reply.status = resp.statusCode();
      reply.body = resp.body();
      reply.location = resp.headers().firstValue("Location").orElse(null);
      return reply;
    }

    JsonObject get(String path) throws Exception {
      Reply r = call("GET", path, null);
      assertEquals(path + ": " + r.body, 200, r.status);
      return r.json();
    }
  }

  @Test
  public void loginSessionAndLogout() throws Exception {
    Browser b = new Browser();
    assertNull(b.get("/login").get("user"));
    assertEquals(401, b.call("GET", "/jobs", null).status);
    Reply page = b.call("GET", "/jobs", null, "text/html");
    assertEquals(302, page.status);
    assertTrue(page.location, page.location.endsWith("/ops/login"));

    Reply wrong = b.call("POST", "/login", "{\"user\":\"admin\",\"password\":\"nope\"}");
    assertEquals(400, wrong.status);

    Reply login = b.call("POST", "/login", "{\"user\":\"admin\",\"password\":\"changeme\"}");
    assertEquals(login.body, 200, login.status);
    assertTrue(login.json().get("nativeAuth").getAsBoolean());
    assertEquals("admin", b.get("/login").getAsJsonObject("user").get("userId").getAsString());
    assertEquals(200, b.call("GET", "/jobs", null).status);

    assertEquals(200, b.call("POST", "/logout", null).status);
    assertEquals(401, b.call("GET", "/jobs", null).status);
  }

  @Test
  public void jobsAreSavedSearchedViewedAndDeleted() throws Exception {
    Browser b = Browser.admin();
    Reply saved = b.call("POST", "/jobs", "{\"jobClass\":\"" + JOB_CLASS + "\",\"nickname\":\"dash-job\",\"recoveryType\":\"NONE\","
        + "\"pickupBufferMinutes\":2,\"jobStatus\":\"UNSCHEDULED_ACTIVE\","
        + "\"parameters\":[{\"name\":\"maxDisabledDays\",\"type\":\"INTEGER\",\"values\":[\"30\"]}]}");
    assertEquals(saved.body, 200, saved.status);
    JsonObject job = saved.json().getAsJsonObject("job");
    long id = job.get("primaryKeyId").getAsLong();

    assertTrue(b.get("/jobs").get("results").toString().contains("dash-job"));
    assertEquals("dash-job", b.get("/jobs/" + id).getAsJsonObject("job").get("nickname").getAsString());
    assertTrue(b.get("/jobs/" + id + "/params?jobClass=" + JOB_CLASS).get("definedParameters").toString().contains("maxDisabledDays"));

    assertEquals(200, b.call("DELETE", "/jobs/" + id + "?revision=" + job.get("revision").getAsLong(), null).status);
    assertFalse(b.get("/jobs").get("results").toString().contains("dash-job"));
  }

  @Test
  public void calendarsAreSavedListedAndDeleted() throws Exception {
    Browser b = Browser.admin();
    Reply saved = b.call("POST", "/calendars", "{\"calendarName\":\"dash-cal\",\"dates\":\"2030-01-01,2030-12-25\"}");
    assertEquals(saved.body, 200, saved.status);
    long id = saved.json().getAsJsonObject("calendar").get("primaryKeyId").getAsLong();

    assertTrue(b.get("/calendars").get("calendars").toString().contains("dash-cal"));
    assertEquals("2030-01-01\n2030-12-25", b.get("/calendars/" + id).get("datesAsString").getAsString());

    assertEquals(200, b.call("DELETE", "/calendars/" + id, null).status);
    assertFalse(b.get("/calendars").get("calendars").toString().contains("dash-cal"));
  }

  @Test
  public void subscribersAreSavedListedAndDeleted() throws Exception {
    Browser b = Browser.admin();
    Reply saved = b.call("POST", "/subscribers", "{\"address\":\"dash@example.com\",\"active\":true}");
    assertEquals(saved.body, 200, saved.status);
    long id = saved.json().getAsJsonObject("subscriber").get("primaryKeyId").getAsLong();
    assertTrue(b.get("/subscribers").get("subscribers").toString().contains("dash@example.com"));
    assertEquals(200, b.call("GET", "/subscribers/" + id, null).status);

    assertEquals(200, b.call("DELETE", "/subscribers/" + id, null).status);
    assertFalse(b.get("/subscribers").get("subscribers").toString().contains("dash@example.com"));
  }

  @Test
  public void globalParametersAreSavedAndRead() throws Exception {
    Browser b = Browser.admin();
    Reply saved = b.call("PUT", "/global-parameters", "{\"parameters\":[{\"name\":\"dashParam\",\"type\":\"STRING\",\"values\":[\"secret\"]}]}");
    assertEquals(saved.body, 200, saved.status);
    JsonObject read = b.get("/global-parameters");
    assertTrue(read.get("editable").getAsBoolean());
    assertTrue(read.get("parameters").toString().contains("secret"));
  }

  @Test
  public void usersAreListedWithoutPasswords() throws Exception {
    Browser b = Browser.admin();
    Reply list = b.call("GET", "/users", null);
    assertEquals(200, list.status);
    assertTrue(list.body, list.body.contains("\"userId\":\"dashreader\""));
    Reply current = b.call("GET", "/users/current", null);
    assertEquals(current.body, 200, current.status);
    assertEquals("admin", current.json().getAsJsonObject("dbUser").get("userId").getAsString());
    assertTrue(current.json().getAsJsonObject("dbUser").get("adminAccess").getAsBoolean());
    assertFalse(list.body + current.body, (list.body + current.body).toLowerCase().contains("password"));
  }

  @Test
  public void everyListingRouteAnswersItsJson() throws Exception {
    Browser b = Browser.admin();
    String[][] routes = {
      {"/history", "results"}, {"/runtime-previews?includeFilterInfo=true", "results"}, {"/logs", "results"},
      {"/notifications", "results"}, {"/conflicts", "groupedConflicts"}, {"/chains", "results"},
      {"/chains/tree", "result"}, {"/parameters", "results"}, {"/hosts", "hosts"},
    };
    for (String[] route : routes) {
      assertTrue(route[0], b.get(route[0]).has(route[1]));
    }
    assertTrue(b.get("/templates").getAsJsonArray("templates").size() > 0);
    assertEquals(404, b.call("GET", "/no-such-route", null).status);
  }

  @Test
  public void limitedReadUserIsRefusedWritesAndSeesMaskedParameters() throws Exception {
    Browser admin = Browser.admin();
    admin.call("PUT", "/global-parameters", "{\"parameters\":[{\"name\":\"maskedParam\",\"type\":\"STRING\",\"values\":[\"hidden\"]}]}");

    Browser reader = Browser.loggedIn("dashreader", "reader1");
    Reply refused = reader.call("POST", "/calendars", "{\"calendarName\":\"reader-cal\",\"dates\":\"2030-01-01\"}");
    assertEquals(400, refused.status);
    assertTrue(refused.body, refused.body.contains("[Write] role"));
    assertFalse(admin.get("/calendars").get("calendars").toString().contains("reader-cal"));
    assertEquals(400, reader.call("GET", "/templates", null).status);

    JsonElement params = reader.get("/global-parameters").get("parameters");
    assertTrue(params.toString(), params.toString().contains("*****"));
    assertFalse(params.toString(), params.toString().contains("hidden"));
  }
}

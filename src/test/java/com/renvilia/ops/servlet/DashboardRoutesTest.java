/*
 * Drives the dashboard's JSON routes end to end against an in-memory database. A loopback Jetty
 * server hosts the remember-me filter and the dispatcher under /ops/dashboard, and the table
 * export servlet at /ops/export. Each test talks to it through a Browser, a client whose own
 * cookie manager keeps its own session. Class setup creates the database, starts the server and,
 * logged in as admin, adds a LimitedRead-only user that a later test logs in as. All tests share
 * one database for the class, so they mostly use their own names and check for them with contains
 * rather than exact counts.
 */
package com.renvilia.ops.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvilia.ops.run.TestDatabase;
import com.renvilia.suite.servlet.DispatcherServlet;
import com.renvilia.suite.servlet.JsonTableDataToResourceServlet;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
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
  /**
   * Job class of every job these tests create; newJob gives it the maxDisabledDays parameter,
   * which the params route is expected to list as defined for this class.
   */
  private static final String JOB_CLASS = "com.renvilia.ops.job.maint.DisabledJobCleanupJob";

  /**
   * Set once in class setup; sBase is the server's address plus /ops/dashboard, and every Browser
   * path is appended to it.
   */
  private static Server sServer;
  private static String sBase;

  @BeforeClass
  public static void startServer() throws Exception {
    TestDatabase.create("dashboardtest");

    // SESSIONS gives the context container sessions, which keep a Browser logged in between calls
    // through its session cookie.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/ops");
    // The filter runs only on direct requests, ahead of the dispatcher, for every dashboard path.
    context.addFilter(new FilterHolder(new RememberMeFilter()), "/dashboard/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new DispatcherServlet()), "/dashboard/*");
    context.addServlet(new ServletHolder(new JsonTableDataToResourceServlet()), "/export");
    sServer = LoopbackServer.start(context);
    sBase = LoopbackServer.url(sServer) + "/ops/dashboard";

    // A LimitedRead-only user, created through the users route.
    Browser admin = Browser.admin();
    // The admin's own password goes in as currentPassword beside the new password given twice;
    // limitedReadAccess without write access gives the reader the limited-read test relies on.
    Reply created = admin.call("POST", "/users", "{\"userId\":\"dashreader\",\"active\":true,\"limitedReadAccess\":true,"
        + "\"password\":\"reader1\",\"confirmPassword\":\"reader1\",\"currentPassword\":\"changeme\"}");
    // The response body is the failure message, so a refused creation shows the server's reason.
    assertEquals(created.body, 200, created.status);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop();
  }

  /**
   * Status, body and Location header of one response; json() throws if the body is not a JSON
   * object, such as an empty body.
   */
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
    /**
     * The client sends back every cookie the server sets through this manager, such as the session
     * and rememberMe cookies; the remember-me test reads cookies from it and copies them into
     * other Browsers.
     */
    final CookieManager mCookies = new CookieManager();
    final HttpClient mClient = HttpClient.newBuilder().cookieHandler(mCookies).build();

    static Browser admin() throws Exception {
      return loggedIn("admin", "changeme");
    }

    static Browser loggedIn(String user, String password) throws Exception {
      Browser b = new Browser();
      // The login body is built by concatenation, so user and password must hold no quotes or
      // backslashes.
      Reply r = b.call("POST", "/login", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}");
      assertEquals(r.body, 200, r.status);
      return b;
    }

    Reply call(String method, String path, String json) throws Exception {
      return call(method, path, json, "application/json");
    }

    /**
     * The Accept header matters: loginSessionAndLogout shows an unauthenticated JSON request
     * answered 401, while a text/html request gets a 302 redirect to the login page.
     */
    Reply call(String method, String path, String json, String accept) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(sBase + path)).header("Accept", accept);
      // Content-Type is set only when there is a body; with no body the request carries an empty
      // publisher.
      if (json != null) {
        req.header("Content-Type", "application/json");
      }
      req.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      HttpResponse<String> resp = mClient.send(req.build(), HttpResponse.BodyHandlers.ofString());
      Reply reply = new Reply();
      reply.status = resp.statusCode();
      reply.body = resp.body();
      // location stays null when the response has no Location header.
      reply.location = resp.headers().firstValue("Location").orElse(null);
      return reply;
    }

    /**
     * Fails with the path and body in the message unless the status is 200, then parses the body
     * as an object.
     */
    JsonObject get(String path) throws Exception {
      Reply r = call("GET", path, null);
      assertEquals(path + ": " + r.body, 200, r.status);
      return r.json();
    }
  }

  @Test
  public void loginSessionAndLogout() throws Exception {
    Browser b = new Browser();
    // Before login, GET /login still answers 200, just without a user member.
    assertNull(b.get("/login").get("user"));
    assertEquals(401, b.call("GET", "/jobs", null).status);
    Reply page = b.call("GET", "/jobs", null, "text/html");
    assertEquals(302, page.status);
    assertTrue(page.location, page.location.endsWith("/ops/login"));

    Reply wrong = b.call("POST", "/login", "{\"user\":\"admin\",\"password\":\"nope\"}");
    // A wrong password is answered 400, not 401.
    assertEquals(400, wrong.status);

    Reply login = b.call("POST", "/login", "{\"user\":\"admin\",\"password\":\"changeme\"}");
    assertEquals(login.body, 200, login.status);
    assertTrue(login.json().get("nativeAuth").getAsBoolean());
    assertEquals("admin", b.get("/login").getAsJsonObject("user").get("userId").getAsString());
    assertEquals(200, b.call("GET", "/jobs", null).status);

    // Logging out ends the session, so the same cookies no longer reach /jobs.
    assertEquals(200, b.call("POST", "/logout", null).status);
    assertEquals(401, b.call("GET", "/jobs", null).status);
  }

  @Test
  public void jobsAreSavedSearchedViewedAndDeleted() throws Exception {
    Browser b = Browser.admin();
    JsonObject job = newJob(b, "dash-job", "UNSCHEDULED_ACTIVE", null);
    long id = job.get("primaryKeyId").getAsLong();

    assertTrue(b.get("/jobs").get("results").toString().contains("dash-job"));
    assertEquals("dash-job", b.get("/jobs/" + id).getAsJsonObject("job").get("nickname").getAsString());
    // The params route takes the job class as a query parameter and lists the parameters that
    // class defines.
    assertTrue(b.get("/jobs/" + id + "/params?jobClass=" + JOB_CLASS).get("definedParameters").toString().contains("maxDisabledDays"));

    // Without a revision the delete is refused as stale; with the revision returned at save it
    // succeeds, so deletes are checked against the job's current revision.
    Reply stale = b.call("DELETE", "/jobs/" + id, null);
    assertTrue(stale.body, stale.status == 400 && stale.body.contains("updated since the page was loaded"));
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
    // Dates saved comma-separated are read back separated by newlines.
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
    // Saves one STRING global parameter; editable below shows the admin may change the set.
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
    // Lower-casing both bodies together means no field name or value may contain password in any
    // case.
    assertFalse(list.body + current.body, (list.body + current.body).toLowerCase().contains("password"));
  }

  @Test
  public void everyListingRouteAnswersItsJson() throws Exception {
    Browser b = Browser.admin();
    // Each pair is a listing route and a member its JSON answer must have.
    String[][] routes = {
      {"/runtime-previews?includeFilterInfo=true", "results"}, {"/logs", "results"}, {"/notifications", "results"}, {"/hosts", "hosts"},
    };
    for (String[] route : routes) {
      assertTrue(route[0], b.get(route[0]).has(route[1]));
    }
    // The database setup seeds notification templates, so the list is not empty even before any
    // test saves one.
    assertTrue(b.get("/templates").getAsJsonArray("templates").size() > 0);
    assertEquals(404, b.call("GET", "/no-such-route", null).status);
  }

  @Test
  public void limitedReadUserIsRefusedWritesAndSeesMaskedParameters() throws Exception {
    Browser admin = Browser.admin();
    // Gives the reader a stored global value to see masked; this response is not checked.
    admin.call("PUT", "/global-parameters", "{\"parameters\":[{\"name\":\"maskedParam\",\"type\":\"STRING\",\"values\":[\"hidden\"]}]}");

    Browser reader = Browser.loggedIn("dashreader", "reader1");
    Reply refused = reader.call("POST", "/calendars", "{\"calendarName\":\"reader-cal\",\"dates\":\"2030-01-01\"}");
    // The refusal is a 400 naming the missing Write role, and the admin's listing then shows
    // nothing was saved.
    assertEquals(400, refused.status);
    assertTrue(refused.body, refused.body.contains("[Write] role"));
    assertFalse(admin.get("/calendars").get("calendars").toString().contains("reader-cal"));
    // The reader is refused even the template listing.
    assertEquals(400, reader.call("GET", "/templates", null).status);

    JsonElement params = reader.get("/global-parameters").get("parameters");
    // The reader sees asterisks in place of the stored value.
    assertTrue(params.toString(), params.toString().contains("*****"));
    assertFalse(params.toString(), params.toString().contains("hidden"));
  }

  /**
   * Saves a job of JOB_CLASS with the given nickname and status, a cron schedule only when one is
   * given, and maxDisabledDays 30; returns the saved job object, which carries primaryKeyId and
   * revision.
   */
  private static JsonObject newJob(Browser b, String nickname, String status, String schedule) throws Exception {
    Reply saved = b.call("POST", "/jobs", "{\"jobClass\":\"" + JOB_CLASS + "\",\"nickname\":\"" + nickname + "\",\"recoveryType\":\"NONE\","
        + "\"pickupBufferMinutes\":2,\"jobStatus\":\"" + status + "\"" + (schedule == null ? "" : ",\"schedule\":\"" + schedule + "\"")
        + ",\"parameters\":[{\"name\":\"maxDisabledDays\",\"type\":\"INTEGER\",\"values\":[\"30\"]}]}");
    assertEquals(saved.body, 200, saved.status);
    return saved.json().getAsJsonObject("job");
  }

  /**
   * Looks the named parameter up in the system parameter listing; a missing name fails with that
   * name.
   */
  private static JsonObject systemParameter(Browser b, String name) throws Exception {
    for (JsonElement p : b.get("/parameters").getAsJsonArray("results")) {
      if (name.equals(p.getAsJsonObject().get("name").getAsString())) {
        return p.getAsJsonObject();
      }
    }
    throw new AssertionError(name);
  }

  @Test
  public void jobIsClonedAndItsSchedulePreviewed() throws Exception {
    Browser b = Browser.admin();
    long id = newJob(b, "dash-clone", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    // The clone route answers with the source job's data and cloneJob set.
    JsonObject clone = b.get("/jobs/" + id + "/clone");
    assertTrue(clone.get("cloneJob").getAsBoolean());
    assertEquals("dash-clone", clone.getAsJsonObject("job").get("nickname").getAsString());

    // The preview echoes the posted status and cron schedule as its first job state.
    Reply preview = b.call("POST", "/jobs/" + id + "/schedule-preview", "{\"jobStatus\":\"ENABLED\",\"schedule\":\"0 3 * * *\"}");
    assertEquals(preview.body, 200, preview.status);
    JsonObject state = preview.json().getAsJsonArray("jobStates").get(0).getAsJsonObject();
    assertEquals("0 3 * * *", state.get("schedule").getAsString());
    assertEquals("ENABLED", state.get("jobStatus").getAsString());
  }

  @Test
  public void runNowGivesAHistoryRunWithDownloads() throws Exception {
    Browser b = Browser.admin();
    long jobId = newJob(b, "dash-run", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    // An empty JSON body submits the job at once; the answer carries the scheduled time.
    Reply submitted = b.call("POST", "/jobs/" + jobId + "/submit", "{}");
    assertEquals(submitted.body, 200, submitted.status);
    assertTrue(submitted.json().has("scheduledTime"));

    JsonObject run = null;
    // Keeps the last history entry listed for this job; as the job is new, that is the run just
    // submitted.
    for (JsonElement r : b.get("/history?jobs=" + jobId).getAsJsonArray("results")) {
      run = r.getAsJsonObject();
    }
    // The run is still READY when read, and the resubmit and interrupt checks below expect a READY
    // run to refuse both with a 400.
    assertEquals("READY", run.get("status").getAsString());
    String path = "/history/" + run.get("jobHistoryId").getAsLong();
    Reply results = b.call("GET", path + "/results", null);
    assertEquals(200, results.status);
    // Results and params downloads are tab-separated text starting with a Name, Value header row.
    assertTrue(results.body, results.body.startsWith("Name\tValue"));
    assertTrue(b.call("GET", path + "/params", null).body.startsWith("Name\tValue"));

    Reply resubmit = b.call("POST", path + "/resubmit?revision=" + run.get("revision").getAsLong(), null);
    assertTrue(resubmit.body, resubmit.status == 400 && resubmit.body.contains("allow resubmission"));
    Reply interrupt = b.call("POST", path + "/interrupt", null);
    assertTrue(interrupt.body, interrupt.status == 400 && interrupt.body.contains("cannot be interrupted"));
  }

  @Test
  public void runtimePreviewListsScheduledRuns() throws Exception {
    Browser b = Browser.admin();
    long id = newJob(b, "dash-preview", "ENABLED", "0 3 * * *").get("primaryKeyId").getAsLong();
    // The window starts one day (86,400,000 ms) ahead and lasts two days, so a daily 03:00
    // schedule falls in it at least twice.
    long from = System.currentTimeMillis() + 86400000L;
    JsonObject preview = b.get("/runtime-previews?jobs=" + id + "&fromDate=" + from + "&toDate=" + (from + 2 * 86400000L));
    assertTrue(preview.toString(), preview.getAsJsonArray("results").size() >= 2);
    assertTrue(preview.get("results").toString().contains("dash-preview"));
  }

  @Test
  public void conflictsAreSaved() throws Exception {
    Browser b = Browser.admin();
    long a = newJob(b, "dash-conflict-a", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    long c = newJob(b, "dash-conflict-b", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    // Conflicts are sent as groups of job ids; the empty list at the end clears them again for the
    // other tests sharing the database.
    Reply saved = b.call("PUT", "/conflicts", "{\"conflicts\":[[" + a + "," + c + "]]}");
    assertEquals(saved.body, 200, saved.status);
    String grouped = b.get("/conflicts").get("groupedConflicts").toString();
    assertTrue(grouped, grouped.contains("dash-conflict-a") && grouped.contains("dash-conflict-b"));
    assertEquals(200, b.call("PUT", "/conflicts", "{\"conflicts\":[]}").status);
  }

  @Test
  public void chainIsSavedShownInTheTreeAndDeleted() throws Exception {
    Browser b = Browser.admin();
    long source = newJob(b, "dash-chain-src", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    long target = newJob(b, "dash-chain-dst", "UNSCHEDULED_ACTIVE", null).get("primaryKeyId").getAsLong();
    // The chain fires the target when the source ends COMPLETED.
    Reply saved = b.call("POST", "/chains", "{\"job\":" + source + ",\"targetJob\":" + target + ",\"chainingEnabled\":true,\"statuses\":[\"COMPLETED\"]}");
    assertEquals(saved.body, 200, saved.status);
    JsonObject chain = saved.json().getAsJsonObject("jobChain");
    long id = chain.get("primaryKeyId").getAsLong();

    assertEquals("[\"COMPLETED\"]", b.get("/chains/" + id).get("chainStatuses").toString());
    String tree = b.get("/chains/tree").get("result").getAsString();
    // The tree text lists the source job before its target.
    assertTrue(tree, tree.indexOf("dash-chain-src") < tree.indexOf("dash-chain-dst"));

    // Like jobs, a chain is deleted at the revision returned when it was saved.
    assertEquals(200, b.call("DELETE", "/chains/" + id + "?revision=" + chain.get("revision").getAsLong(), null).status);
    assertFalse(b.get("/chains").get("results").toString().contains("dash-chain-src"));
  }

  @Test
  public void templateIsSavedOpenedAndDeleted() throws Exception {
    Browser b = Browser.admin();
    Reply saved = b.call("POST", "/templates", "{\"name\":\"dash-tpl\",\"subject\":\"S\",\"body\":\"B\",\"category\":\"JOB\",\"active\":true}");
    assertEquals(saved.body, 200, saved.status);
    long id = saved.json().getAsJsonObject("template").get("primaryKeyId").getAsLong();
    assertEquals("dash-tpl", b.get("/templates/" + id).getAsJsonObject("template").get("name").getAsString());

    assertEquals(200, b.call("DELETE", "/templates/" + id, null).status);
    assertFalse(b.get("/templates").get("templates").toString().contains("dash-tpl"));
  }

  @Test
  public void systemParameterIsUpdatedAtItsRevision() throws Exception {
    Browser b = Browser.admin();
    JsonObject param = systemParameter(b, "maxRecords");
    String path = "/parameters/" + param.get("primaryKeyId").getAsLong();
    // Updating at the current revision succeeds and returns a new revision; reusing the old one is
    // refused with 400, and the new one is accepted.
    Reply updated = b.call("PUT", path, "{\"value\":\"2400\",\"revision\":" + param.get("revision").getAsLong() + "}");
    assertEquals(updated.body, 200, updated.status);
    assertEquals("2400", updated.json().getAsJsonObject("parameter").get("value").getAsString());

    Reply stale = b.call("PUT", path, "{\"value\":\"2500\",\"revision\":" + param.get("revision").getAsLong() + "}");
    assertEquals(stale.body, 400, stale.status);
    long revision = updated.json().getAsJsonObject("parameter").get("revision").getAsLong();
    assertEquals(200, b.call("PUT", path, "{\"value\":\"2500\",\"revision\":" + revision + "}").status);
  }

  @Test
  public void hostIsPausedAndResumed() throws Exception {
    // Records dashHost as a running host in the database, so the hosts route has a host to pause.
    LoopbackServer.addRunningHost("dashHost");
    Browser b = Browser.admin();
    Reply paused = b.call("POST", "/hosts", "{\"hostName\":\"dashHost\",\"hostActive\":false}");
    assertEquals(paused.body, 200, paused.status);
    // The answer lists the host with its new active flag.
    assertTrue(paused.body, paused.body.contains("{\"name\":\"dashHost\",\"active\":false}"));
    Reply again = b.call("POST", "/hosts", "{\"hostName\":\"dashHost\",\"hostActive\":false}");
    // Pausing a host already paused is refused with 400.
    assertTrue(again.body, again.status == 400 && again.body.contains("already been paused"));
    assertTrue(b.call("POST", "/hosts", "{\"hostName\":\"dashHost\",\"hostActive\":true}").body.contains("{\"name\":\"dashHost\",\"active\":true}"));
  }

  @Test
  public void userChangesOwnPasswordAndIsDeleted() throws Exception {
    Browser admin = Browser.admin();
    Reply created = admin.call("POST", "/users", "{\"userId\":\"dashpw\",\"active\":true,\"writeAccess\":true,"
        + "\"password\":\"first1\",\"confirmPassword\":\"first1\",\"currentPassword\":\"changeme\"}");
    assertEquals(created.body, 200, created.status);
    // Users are identified by dbUser.id rather than primaryKeyId.
    long id = created.json().getAsJsonObject("dbUser").get("id").getAsLong();

    Browser user = Browser.loggedIn("dashpw", "first1");
    // A wrong current password is refused with 400 and leaves the password unchanged.
    assertEquals(400, user.call("PUT", "/users/current/password", "{\"currentPassword\":\"wrong1\",\"password\":\"second2\",\"confirmPassword\":\"second2\"}").status);
    Reply changed = user.call("PUT", "/users/current/password", "{\"currentPassword\":\"first1\",\"password\":\"second2\",\"confirmPassword\":\"second2\"}");
    assertEquals(changed.body, 200, changed.status);
    // A new Browser, with no session, shows the old password no longer logs in.
    assertEquals(400, new Browser().call("POST", "/login", "{\"user\":\"dashpw\",\"password\":\"first1\"}").status);
    Browser.loggedIn("dashpw", "second2");

    assertEquals("dashpw", admin.get("/users/" + id).getAsJsonObject("dbUser").get("userId").getAsString());
    // Deleting a user takes the admin's own password in the query.
    assertEquals(200, admin.call("DELETE", "/users/" + id + "?currentPassword=changeme", null).status);
    assertFalse(admin.get("/users").toString().contains("dashpw"));
  }

  @Test
  public void rememberMeRestoresASessionOnlyWhileAllowed() throws Exception {
    Browser first = new Browser();
    // Logging in with rememberMe set makes the server set a cookie named rememberMe; the loop
    // picks it out of the stored cookies.
    assertEquals(200, first.call("POST", "/login", "{\"user\":\"admin\",\"password\":\"changeme\",\"rememberMe\":true}").status);
    HttpCookie remembered = null;
    for (HttpCookie cookie : first.mCookies.getCookieStore().getCookies()) {
      if ("rememberMe".equals(cookie.getName())) {
        remembered = cookie;
      }
    }
    Browser returning = new Browser();
    // The returning Browser has only the rememberMe cookie and no session, yet /login reports
    // admin, so the filter restored the session from the cookie.
    returning.mCookies.getCookieStore().add(URI.create(sBase), remembered);
    assertEquals("admin", returning.get("/login").getAsJsonObject("user").get("userId").getAsString());

    JsonObject allow = systemParameter(first, "allowRememberMe");
    String path = "/parameters/" + allow.get("primaryKeyId").getAsLong();
    // With allowRememberMe off, the same cookie alone gets 401 from /jobs.
    Reply off = first.call("PUT", path, "{\"value\":\"false\",\"revision\":" + allow.get("revision").getAsLong() + "}");
    assertEquals(off.body, 200, off.status);
    try {
      Browser refused = new Browser();
      refused.mCookies.getCookieStore().add(URI.create(sBase), remembered);
      assertEquals(401, refused.call("GET", "/jobs", null).status);
    } finally {
      // Switches the parameter back at the revision returned by the first change, even if the
      // check fails, so later tests on the shared database still have remember-me enabled.
      first.call("PUT", path, "{\"value\":\"true\",\"revision\":" + off.json().getAsJsonObject("parameter").get("revision").getAsLong() + "}");
    }
  }

  @Test
  public void exportReturnsCsvXmlAndExcel() throws Exception {
    String table = "[[\"Name\",\"Value\"],[\"a\",\"1\"]]";
    String root = sBase.substring(0, sBase.length() - "/dashboard".length());
    byte[][] files = new byte[3][];
    String[] types = {"CSV", "XML", "Excel"};
    for (int i = 0; i < types.length; i++) {
      // jsonData is the table as rows, the first row holding the column names; elementName names
      // each row's element in the XML file.
      String form = "jsonData=" + URLEncoder.encode(table, StandardCharsets.UTF_8) + "&fileName=tbl&elementName=row&fileType=" + types[i];
      // A fresh client with no cookies, so the export answers without a login.
      HttpResponse<byte[]> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(root + "/export"))
          .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
          HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, resp.statusCode());
      files[i] = resp.body();
    }
    // CSV quotes every value; trim drops the trailing line end.
    assertEquals("\"Name\",\"Value\"\n\"a\",\"1\"", new String(files[0], StandardCharsets.UTF_8).trim());
    // XML writes each data row as an element with the column names as attributes.
    assertTrue(new String(files[1], StandardCharsets.UTF_8).contains("<row Name=\"a\" Value=\"1\"/>"));
    jxl.Sheet sheet = jxl.Workbook.getWorkbook(new ByteArrayInputStream(files[2])).getSheet(0);
    // jxl's getCell takes column then row, so (1, 1) is the Value cell of the data row.
    assertEquals("1", sheet.getCell(1, 1).getContents());
  }
}

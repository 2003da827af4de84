package com.renvilia.ops.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvilia.ops.run.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the REST API over HTTP on loopback, one test per endpoint group.
 */
public class RestServletTest {
  /**
   * User and password joined by a colon; call turns it into a Basic header.
   */
  private static final String ADMIN = "admin:changeme";
  private static final String JOB_CLASS = "com.renvilia.ops.job.maint.DisabledJobCleanupJob";

  private static Server sServer;
  private static String sBase;

  @BeforeClass
  public static void startServer() throws Exception {
    TestDatabase.create("resttest");

    // No session handling is set up: each REST request carries its own credentials.
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new RestServlet()), "/rest/*");
    sServer = LoopbackServer.start(context);
    sBase = LoopbackServer.url(sServer) + "/rest";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop();
  }

  private static final class Reply {
    int status;
    String body;
    String authenticate;

    JsonObject json() {
      return JsonParser.parseString(body).getAsJsonObject();
    }
  }

  /**
   * Credentials are either user:password, Base64-encoded into a Basic header, or a value already
   * starting with "Basic ", sent unchanged; null sends no Authorization header at all.
   */
  private static Reply call(String method, String path, String body, String credentials) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(sBase + path).openConnection();
    conn.setRequestMethod(method);
    if (credentials != null) {
      conn.setRequestProperty("Authorization", credentials.startsWith("Basic ") ? credentials
          : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    if (body != null) {
      // Output must be enabled before getOutputStream; closing the stream finishes the request
      // body.
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    Reply reply = new Reply();
    // getResponseCode sends the request if not yet sent and reads the status.
    reply.status = conn.getResponseCode();
    reply.authenticate = conn.getHeaderField("WWW-Authenticate");
    // For a status of 400 or more HttpURLConnection's getInputStream throws, so the body comes
    // from the error stream, which may be null; the body is then empty.
    InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(bytes);
    }
    reply.body = bytes.toString("UTF-8");
    return reply;
  }

  private static Reply call(String method, String path, String body) throws Exception {
    return call(method, path, body, ADMIN);
  }

  /**
   * The REST job body names the status state and gives a parameter a single value, unlike the
   * dashboard's jobStatus and values; returns the new job's jobId.
   */
  private static long createJob(String nickname, String folder) throws Exception {
    Reply created = call("POST", "/jobs", "{\"jobClass\":\"" + JOB_CLASS + "\",\"nickname\":\"" + nickname
        + "\",\"recoveryType\":\"NONE\",\"state\":\"UNSCHEDULED_ACTIVE\",\"folder\":\"" + folder + "\","
        + "\"parameters\":[{\"name\":\"maxDisabledDays\",\"type\":\"INTEGER\",\"value\":\"30\"}]}");
    assertEquals(created.body, 200, created.status);
    return created.json().getAsJsonObject("job").get("jobId").getAsLong();
  }

  @Test
  public void callsWithoutValidBasicCredentialsAreRefused() throws Exception {
    Reply none = call("GET", "/jobs", null, null);
    assertEquals(401, none.status);
    // A refusal without credentials carries a WWW-Authenticate challenge.
    assertNotNull(none.authenticate);

    assertEquals(401, call("GET", "/jobs", null, "admin:wrong").status);
    // text that is not Base64 at all is refused like any other bad credential
    assertEquals(401, call("GET", "/jobs", null, "Basic a").status);
  }

  @Test
  public void pathsAndMethodsAreRoutedToTheirActions() throws Exception {
    // Unknown paths get 404.
    assertEquals(404, call("GET", "/nothing_here", null).status);

    // A known path with a method it lacks gets 405, and the body lists the allowed methods.
    Reply wrongMethod = call("DELETE", "/job_folders", null);
    assertEquals(405, wrongMethod.status);
    assertTrue(wrongMethod.body, wrongMethod.body.contains("Allowed: [GET]"));

    // A non-numeric id where a numeric one is expected gets 400 quoting the bad segment.
    Reply badId = call("GET", "/jobs/abc", null);
    assertEquals(400, badId.status);
    assertTrue(badId.body, badId.body.contains("Error parsing numeric resource ID: abc"));

    // the literal segment wins over the numeric variable at the same position
    Reply previews = call("GET", "/job_runtimes/previews", null);
    assertEquals(previews.body, 200, previews.status);
    assertTrue(previews.json().has("runtimes"));
  }

  @Test
  public void jobsAreCreatedFilteredDescribedAndDeleted() throws Exception {
    long jobId = createJob("restJobA", "rest/filter");
    createJob("restJobB", "rest/filter");

    // The nickname filter matches only restJobA, not restJobB.
    JsonArray listed = call("GET", "/jobs?nickname=restJobA", null).json().getAsJsonArray("jobs");
    assertEquals(1, listed.size());
    JsonObject job = listed.get(0).getAsJsonObject();
    assertEquals(jobId, job.get("jobId").getAsLong());
    assertEquals("UNSCHEDULED_ACTIVE", job.getAsJsonObject("activeSchedule").get("status").getAsString());

    // Both jobs created here share the folder, so the folder filter finds two.
    assertEquals(2, call("GET", "/jobs?folder=rest/filter", null).json().getAsJsonArray("jobs").size());
    // A param_ prefixed query filters by parameter value: 30 matches, 31 matches nothing.
    assertEquals(1, call("GET", "/jobs?param_maxDisabledDays=30&nickname=restJobB", null).json().getAsJsonArray("jobs").size());
    assertEquals(0, call("GET", "/jobs?param_maxDisabledDays=31", null).json().getAsJsonArray("jobs").size());

    Reply described = call("GET", "/jobs/" + jobId, null);
    assertEquals("restJobA", described.json().getAsJsonObject("job").get("nickname").getAsString());

    // The flat member lists every job folder path.
    JsonArray folders = call("GET", "/job_folders", null).json().getAsJsonArray("flat");
    assertTrue(folders.toString(), folders.contains(JsonParser.parseString("\"rest/filter\"")));

    // After deletion, describing the job gives 404.
    assertEquals(200, call("DELETE", "/jobs/" + jobId, null).status);
    assertEquals(404, call("GET", "/jobs/" + jobId, null).status);
  }

  @Test
  public void oneTimeRunIsScheduledForTheGivenTime() throws Exception {
    long jobId = createJob("restJobRun", "rest/run");

    // A one-time run for a far-future time, given with an offset; the answer names the job but
    // carries no jobRuntimeId.
    Reply run = call("POST", "/jobs/" + jobId + "/runtimes", "{\"scheduledTime\":\"2999-01-01T10:00:00+0000\"}");
    assertEquals(run.body, 200, run.status);
    assertEquals(jobId, run.json().get("jobId").getAsLong());
    assertFalse(run.json().has("jobRuntimeId"));

    // An unknown job id gets 404 even with an empty body.
    assertEquals(404, call("POST", "/jobs/999999/runtimes", "{}").status);
  }

  @Test
  public void calendarsAreCreatedUpdatedAndDeleted() throws Exception {
    Reply created = call("POST", "/calendars", "{\"name\":\"restHolidays\",\"dates\":[\"2030-12-25\",\"2030-01-01\"]}");
    assertEquals(created.body, 200, created.status);
    long id = created.json().get("customCalendarId").getAsLong();
    // Dates sent out of order come back sorted.
    assertEquals("[\"2030-01-01\",\"2030-12-25\"]", created.json().get("dates").toString());

    // A second calendar under an existing name is refused with 400.
    assertEquals(400, call("POST", "/calendars", "{\"name\":\"restHolidays\",\"dates\":[\"2030-05-01\"]}").status);

    // The PUT replaces the whole date list.
    Reply updated = call("PUT", "/calendars/" + id, "{\"name\":\"restHolidays\",\"dates\":[\"2031-12-25\"]}");
    assertEquals("[\"2031-12-25\"]", updated.json().get("dates").toString());

    assertEquals(200, call("DELETE", "/calendars/" + id, null).status);
    assertEquals(404, call("GET", "/calendars/" + id, null).status);
  }

  @Test
  public void globalParametersAreReplacedAndListed() throws Exception {
    Reply saved = call("PUT", "/global_parameters", "{\"parameters\":[{\"name\":\"restGlobal\",\"type\":\"STRING\",\"values\":[\"a\",\"b\"]}]}");
    assertEquals(saved.body, 200, saved.status);

    // the listing shows the stored state: one parameter with both values
    JsonArray params = call("GET", "/global_parameters", null).json().getAsJsonArray("parameters");
    // The exact comparison holds only while restGlobal is the only global parameter in this
    // class's database.
    assertEquals("[{\"name\":\"restGlobal\",\"type\":\"STRING\",\"values\":[\"a\",\"b\"]}]", params.toString());
  }

  @Test
  public void systemParametersAreUpdatedByName() throws Exception {
    String name = null;
    String value = null;
    // Takes the first parameter that has a value; writing that same value back leaves the stored
    // setting unchanged.
    for (JsonElement param : call("GET", "/system_parameters", null).json().getAsJsonArray("parameters")) {
      if (name == null && param.getAsJsonObject().has("value")) {
        name = param.getAsJsonObject().get("name").getAsString();
        value = param.getAsJsonObject().get("value").getAsString();
      }
    }
    assertNotNull(name);

    Reply updated = call("PUT", "/system_parameters/" + name, "{\"value\":\"" + value + "\"}");
    assertEquals(updated.body, 200, updated.status);
    assertEquals(name, updated.json().get("name").getAsString());

    // A body with a field other than value is refused with 400.
    assertEquals(400, call("PUT", "/system_parameters/" + name, "{\"value\":\"x\",\"other\":1}").status);
  }

  @Test
  public void usersAreListed() throws Exception {
    JsonArray users = call("GET", "/users", null).json().getAsJsonArray("users");
    boolean adminFound = false;
    for (JsonElement user : users) {
      // Any user named admin in the list sets the flag.
      adminFound |= "admin".equals(user.getAsJsonObject().get("userName").getAsString());
    }
    assertTrue(users.toString(), adminFound);
  }

  @Test
  public void unknownHostsAndRuntimesGiveNotFound() throws Exception {
    assertTrue(call("GET", "/hosts", null).json().has("hosts"));
    // An unknown host name gets 404.
    assertEquals(404, call("PUT", "/hosts/names/noSuchHost", "{\"enabled\":false}").status);
    // the body must state enabled, but an unknown host is reported before the body is read
    assertEquals(404, call("PUT", "/hosts/999999", "{}").status);

    JsonObject runtimes = call("GET", "/job_runtimes", null).json();
    // Without query parameters the runtimes answer still states the start and end of the window it
    // covers.
    assertTrue(runtimes.has("start") && runtimes.has("end") && runtimes.has("runtimes"));
    // Interrupting an unknown runtime gets 404.
    assertEquals(404, call("POST", "/job_runtimes/999999/interrupts", "{}").status);
  }

  @Test
  public void listingsAnswerWithTheirCollections() throws Exception {
    // Each pair is a listing path and the collection member its answer must have.
    String[][] listings = {{"/logs", "logs"}, {"/notifications", "notifications"}, {"/subscribers", "subscribers"},
        {"/templates", "templates"}, {"/conflicts", "conflictJobs"}, {"/calendars", "customCalendars"}};
    for (String[] listing : listings) {
      Reply reply = call("GET", listing[0], null);
      assertEquals(listing[0] + " " + reply.body, 200, reply.status);
      assertTrue(listing[0] + " " + reply.body, reply.json().has(listing[1]));
    }
  }

  @Test
  public void configurationExportHoldsJobsAndUsers() throws Exception {
    createJob("restJobExport", "rest/export");

    // excludeItem drops the named item from the export; an unknown item name is refused with 400.
    JsonObject config = call("GET", "/system_restores?excludeItem=templates", null).json();
    assertTrue(config.toString(), config.getAsJsonArray("jobs").toString().contains("\"restJobExport\""));
    assertTrue(config.toString(), config.getAsJsonArray("users").toString().contains("\"admin\""));
    assertFalse(config.has("templates"));

    assertEquals(400, call("GET", "/system_restores?excludeItem=nonsense", null).status);
  }
  @Test
  public void scheduleAddedToAJobIsListed() throws Exception {
    long jobId = createJob("restJobSchedule", "rest/schedule");

    // Adds a second schedule from a future effective date.
    Reply added = call("POST", "/jobs/" + jobId + "/schedules",
        "{\"schedule\":\"0 4 * * *\",\"state\":\"ENABLED\",\"effectiveDate\":\"2998-01-01T00:00:00+0000\"}");
    assertEquals(added.body, 200, added.status);
    JsonArray schedules = call("GET", "/jobs/" + jobId + "/schedules", null).json().getAsJsonArray("schedules");
    // The job starts with the schedule it was created with, so the added one is second.
    assertEquals(2, schedules.size());
    assertEquals("0 4 * * *", schedules.get(1).getAsJsonObject().get("schedule").getAsString());
  }

  @Test
  public void hostIsDescribedAndDisabledByIdAndByName() throws Exception {
    String name = "restHost";
    LoopbackServer.addRunningHost(name);
    // The host's id is looked up by name, then used for the by-id calls.
    String id = call("GET", "/hosts/names/" + name, null).json().getAsJsonObject("host").get("id").getAsString();

    assertEquals(name, call("GET", "/hosts/" + id, null).json().getAsJsonObject("host").get("name").getAsString());
    Reply disabled = call("PUT", "/hosts/names/" + name, "{\"enabled\":false}");
    // Disabled by name, then enabled again by id, each answer showing the new flag.
    assertFalse(disabled.body, disabled.json().getAsJsonObject("host").get("enabled").getAsBoolean());
    assertTrue(call("PUT", "/hosts/" + id, "{\"enabled\":true}").json().getAsJsonObject("host").get("enabled").getAsBoolean());
  }

  @Test
  public void conflictGroupIsReplacedAndShownForItsJobs() throws Exception {
    long a = createJob("restConflictA", "rest/conflict");
    long b = createJob("restConflictB", "rest/conflict");

    // The PUT sets the conflict groups to the one group given.
    Reply saved = call("PUT", "/conflicts", "{\"conflicts\":[[" + a + "," + b + "]]}");
    assertEquals(saved.body, 200, saved.status);
    JsonArray conflictJobs = call("GET", "/jobs/" + b + "/conflicts", null).json().getAsJsonArray("conflictJobs");
    assertEquals(2, conflictJobs.size());
    // Asked for b's conflicts, the answer lists both jobs of the group, a first.
    assertEquals(a, conflictJobs.get(0).getAsJsonObject().get("jobId").getAsLong());
  }

  @Test
  public void chainsAreCreatedUpdatedAndDeleted() throws Exception {
    long source = createJob("restChainSource", "rest/chain");
    long target = createJob("restChainTarget", "rest/chain");
    // %s is filled with the chain's active flag for create and update.
    String body = "{\"sourceJobId\":" + source + ",\"targetJobId\":" + target + ",\"active\":%s,\"triggerStates\":[\"COMPLETED\"]}";

    Reply created = call("POST", "/chains", String.format(body, "true"));
    assertEquals(created.body, 200, created.status);
    long id = created.json().get("jobChainId").getAsLong();
    assertEquals(1, call("GET", "/chains?sourceJobId=" + source, null).json().getAsJsonArray("jobChains").size());

    // The update answer shows the chain now inactive.
    assertFalse(call("PUT", "/chains/" + id, String.format(body, "false")).json().get("active").getAsBoolean());
    assertEquals(200, call("DELETE", "/chains/" + id, null).status);
    assertEquals(404, call("GET", "/chains/" + id, null).status);
  }

  @Test
  public void subscribersAreCreatedUpdatedAndDeleted() throws Exception {
    Reply created = call("POST", "/subscribers", "{\"emailAddress\":\"rest@example.com\",\"active\":true,"
        + "\"generalSubscriptions\":[{\"category\":\"JOB\",\"level\":\"ERROR\",\"active\":true}]}");
    assertEquals(created.body, 200, created.status);
    long id = created.json().get("id").getAsLong();

    // An update without generalSubscriptions leaves the subscriber with none.
    Reply updated = call("PUT", "/subscribers/" + id, "{\"emailAddress\":\"rest2@example.com\",\"active\":false}");
    assertEquals("rest2@example.com", updated.json().get("emailAddress").getAsString());
    assertEquals(0, updated.json().getAsJsonArray("generalSubscriptions").size());

    assertEquals(200, call("DELETE", "/subscribers/" + id, null).status);
    assertEquals(404, call("GET", "/subscribers/" + id, null).status);
  }

  @Test
  public void templatesAreCreatedUpdatedAndDeleted() throws Exception {
    long jobId = createJob("restTemplateJob", "rest/template");
    Reply created = call("POST", "/templates", "{\"name\":\"restTemplate\",\"active\":true,\"category\":\"JOB\","
        + "\"subjectTemplate\":\"S\",\"bodyTemplate\":\"B\",\"jobIds\":[" + jobId + "]}");
    assertEquals(created.body, 200, created.status);
    long id = created.json().get("id").getAsLong();
    // The answer lists the jobs the template is attached to; the update below detaches them with
    // an empty jobIds.
    assertEquals(jobId, created.json().getAsJsonArray("jobs").get(0).getAsJsonObject().get("jobId").getAsLong());

    Reply updated = call("PUT", "/templates/" + id, "{\"name\":\"restTemplate\",\"active\":true,\"category\":\"JOB\","
        + "\"subjectTemplate\":\"S2\",\"bodyTemplate\":\"B\",\"jobIds\":[]}");
    assertEquals("S2", updated.json().get("subjectTemplate").getAsString());

    assertEquals(200, call("DELETE", "/templates/" + id, null).status);
    assertEquals(404, call("GET", "/templates/" + id, null).status);
  }

  @Test
  public void userIsCreatedAndCanCallWithItsRolesUntilDeleted() throws Exception {
    // A user with the API role can call the REST servlet with its own credentials.
    Reply created = call("POST", "/users", "{\"userName\":\"restUser\",\"password\":\"secret123\",\"active\":true,\"roles\":[\"API\"]}");
    assertEquals(created.body, 200, created.status);
    long id = created.json().get("id").getAsLong();
    assertEquals(200, call("GET", "/jobs", null, "restUser:secret123").status);

    // After its roles are set to WRITE alone, the same credentials are refused with 401; this
    // PUT's answer is not checked.
    call("PUT", "/users/" + id, "{\"active\":true,\"roles\":[\"WRITE\"]}");
    assertEquals(401, call("GET", "/jobs", null, "restUser:secret123").status);

    // After deletion, describing the user gives 404.
    assertEquals(200, call("DELETE", "/users/" + id, null).status);
    assertEquals(404, call("GET", "/users/" + id, null).status);
  }

  @Test
  public void passwordWithAColonIsAccepted() throws Exception {
    Reply created = call("POST", "/users", "{\"userName\":\"restColonUser\",\"password\":\"se:cret123\",\"active\":true,\"roles\":[\"API\"]}");
    assertEquals(created.body, 200, created.status);
    // Only the first colon separates user from password, so restColonUser:se:cret123 gives the
    // password se:cret123, while an empty password is refused.
    assertEquals(200, call("GET", "/jobs", null, "restColonUser:se:cret123").status);
    assertEquals(401, call("GET", "/jobs", null, "restColonUser:").status);
  }

  @Test
  public void subscriberWithOnlyGeneralSubscriptionsIsExported() throws Exception {
    Reply created = call("POST", "/subscribers", "{\"emailAddress\":\"restgeneral@example.com\",\"active\":true,"
        + "\"generalSubscriptions\":[{\"category\":\"JOB\",\"level\":\"ERROR\",\"active\":true}]}");
    assertEquals(created.body, 200, created.status);

    // The full export, with nothing excluded, lists the subscriber that has general subscriptions
    // only.
    Reply export = call("GET", "/system_restores", null);
    assertEquals(export.body, 200, export.status);
    String subscribers = export.json().getAsJsonArray("subscribers").toString();
    assertTrue(subscribers, subscribers.contains("\"restgeneral@example.com\""));
  }

  @Test
  public void exportedConfigurationIsImported() throws Exception {
    // This run time has no offset, unlike the one-time run test.
    long jobId = createJob("restJobImport", "rest/import");
    // a one-time run without parameters is exported and imported with the job
    assertEquals(200, call("POST", "/jobs/" + jobId + "/runtimes", "{\"scheduledTime\":\"2030-01-01T10:00:00\"}").status);
    JsonObject export = call("GET", "/system_restores", null).json();
    JsonObject job = null;
    for (JsonElement exported : export.getAsJsonArray("jobs")) {
      if (exported.getAsJsonObject().get("nickname").getAsString().equals("restJobImport")) {
        job = exported.getAsJsonObject();
      }
    }

    // the job with a new pickup buffer is updated, and under a new nickname it is added; what else exists is left as it is
    job.addProperty("pickupBufferMinutes", 3);
    // updateAttributes lets the import change the existing job's attributes, here its pickup
    // buffer.
    job.addProperty("updateAttributes", true);
    // A deep copy, so renaming the added job leaves the updated one as it is.
    JsonObject added = job.deepCopy();
    added.addProperty("nickname", "restJobImported");
    export.getAsJsonArray("jobs").add(added);
    // The whole export, with both changes, is sent back.
    Reply imported = call("PUT", "/system_restores", export.toString());
    assertEquals(imported.body, 200, imported.status);
    long addedId = 0;
    for (String nickname : new String[] {"restJobImport", "restJobImported"}) {
      JsonArray listed = call("GET", "/jobs?nickname=" + nickname, null).json().getAsJsonArray("jobs");
      assertEquals(1, listed.size());
      // Both the updated and the added job carry the new pickup buffer of 3.
      assertEquals(3, listed.get(0).getAsJsonObject().get("pickupBufferMinutes").getAsInt());
      // the added job is listed last
      addedId = listed.get(0).getAsJsonObject().get("jobId").getAsLong();
    }
    // The added job got its schedules from the exported job, including the one-time run's
    // effective date.
    assertTrue(call("GET", "/jobs/" + addedId + "/schedules", null).body.contains("\"effectiveDate\":\"2030-01-01T10:00:00"));
  }

  @Test
  public void statisticsAreGatheredAndReset() throws Exception {
    // A preview call first, so there are statistics to read.
    call("GET", "/job_runtimes/previews", null);
    assertTrue(call("GET", "/statistics", null).json().size() > 0);

    assertEquals("success", call("DELETE", "/statistics", null).json().get("reset").getAsString());
    // After the reset the statistics answer is an empty object.
    assertEquals(0, call("GET", "/statistics", null).json().size());
  }
}

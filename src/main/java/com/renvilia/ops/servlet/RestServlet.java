/*
 * Serves the REST API. Each request, whatever its HTTP method, is matched against a fixed table of
 * path patterns, checked for method and content type, authenticated with HTTP Basic credentials,
 * and passed to the mapped RestAction, whose JsonView is written back in REST format. A failure at
 * any stage becomes a JSON error body with its own status: 400, 401, 404, 405, 415 or 500. Each
 * authenticated call runs on a database connection bound to the current thread through
 * ThreadContext. That connection is committed only after the action succeeds and is released when
 * runTargetAction ends.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.jdk.text.Base64;
import com.renvilia.ops.Constant;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.ops.rest.RestEndpoint;
import com.renvilia.ops.rest.RestRequestExtractor;
import com.renvilia.ops.rest.calendar.CreateCustomCalendarAction;
import com.renvilia.ops.rest.calendar.DeleteCustomCalendarAction;
import com.renvilia.ops.rest.calendar.DescribeCustomCalendarAction;
import com.renvilia.ops.rest.calendar.ListCustomCalendarsAction;
import com.renvilia.ops.rest.calendar.UpdateCustomCalendarAction;
import com.renvilia.ops.rest.host.DescribeHostAction;
import com.renvilia.ops.rest.host.ListHostsAction;
import com.renvilia.ops.rest.host.UpdateHostAction;
import com.renvilia.ops.rest.job.CreateJobAction;
import com.renvilia.ops.rest.job.DeleteJobAction;
import com.renvilia.ops.rest.job.DescribeJobAction;
import com.renvilia.ops.rest.job.ListGlobalParametersAction;
import com.renvilia.ops.rest.job.ListJobFoldersAction;
import com.renvilia.ops.rest.job.ListJobsAction;
import com.renvilia.ops.rest.job.UpdateGlobalParametersAction;
import com.renvilia.ops.rest.job.UpdateJobAction;
import com.renvilia.ops.rest.job.chain.DeleteJobChainAction;
import com.renvilia.ops.rest.job.chain.DescribeJobChainAction;
import com.renvilia.ops.rest.job.chain.ListJobChainsAction;
import com.renvilia.ops.rest.job.chain.UpdateJobChainAction;
import com.renvilia.ops.rest.job.conflict.ListConflictsAction;
import com.renvilia.ops.rest.job.conflict.ListJobConflictsAction;
import com.renvilia.ops.rest.job.conflict.UpdateConflictsAction;
import com.renvilia.ops.rest.job.history.DescribeJobHistoryAction;
import com.renvilia.ops.rest.job.history.InterruptJobHistoryAction;
import com.renvilia.ops.rest.job.history.ListHistoryAction;
import com.renvilia.ops.rest.job.history.ListJobHistoryAction;
import com.renvilia.ops.rest.job.history.ResubmitJobHistoryAction;
import com.renvilia.ops.rest.job.schedule.AddJobScheduleAction;
import com.renvilia.ops.rest.job.schedule.ListJobPreviewRuntimesAction;
import com.renvilia.ops.rest.job.schedule.ListJobSchedulesAction;
import com.renvilia.ops.rest.job.schedule.ListPreviewRuntimesAction;
import com.renvilia.ops.rest.job.schedule.ScheduleOneTimeRunAction;
import com.renvilia.ops.rest.log.DescribeLogAction;
import com.renvilia.ops.rest.log.ListLogsAction;
import com.renvilia.ops.rest.notification.DeleteSubscriberAction;
import com.renvilia.ops.rest.notification.DeleteTemplateAction;
import com.renvilia.ops.rest.notification.DescribeNotificationAction;
import com.renvilia.ops.rest.notification.DescribeSubscriberAction;
import com.renvilia.ops.rest.notification.DescribeTemplateAction;
import com.renvilia.ops.rest.notification.ListNotificationsAction;
import com.renvilia.ops.rest.notification.ListSubscribersAction;
import com.renvilia.ops.rest.notification.ListTemplatesAction;
import com.renvilia.ops.rest.notification.UpdateSubscriberAction;
import com.renvilia.ops.rest.notification.UpdateTemplateAction;
import com.renvilia.ops.rest.system.DescribeSystemParameterAction;
import com.renvilia.ops.rest.system.GetConfigurationAction;
import com.renvilia.ops.rest.system.ListSystemParametersAction;
import com.renvilia.ops.rest.system.UpdateConfigurationAction;
import com.renvilia.ops.rest.system.UpdateSystemParameterAction;
import com.renvilia.ops.rest.user.DeleteUserAction;
import com.renvilia.ops.rest.user.DescribeUserAction;
import com.renvilia.ops.rest.user.ListUsersAction;
import com.renvilia.ops.rest.user.UpdateUserAction;
import com.renvilia.ops.stats.GetStatisticsAction;
import com.renvilia.ops.stats.ResetStatisticsAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.ErrorView;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The only instance field is the endpoint table, which the constructor builds and sorts and which
 * is afterwards only read, so one instance can serve concurrent requests.
 */
public class RestServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.get();

    /**
     * Charset used to turn the decoded Basic credential bytes into user:password text.
     */
    private static final String UTF8 = "UTF-8";
    private static final String INVALID_AUTH_PROVIDED = "Invalid basic access authentication was provided.";
    private static final String NO_AUTH_PROVIDED = "Basic access authentication was not provided.";
    /**
     * Used when the credentials check out but the user lacks the API role, and still sent as 401
     * through sendInvalidAuth rather than as 403.
     */
    private static final String AUTH_NO_PRIVILEGES = "Basic access authentication was provided but user does not have appropriate rights.";
    /**
     * Holds a String although declared as Object, and is compared with equals against the request
     * Content-Type, so only an exact match passes; "application/json; charset=UTF-8" does not.
     */
    private static final Object JSON_CONTENT_TYPE = "application/json";

    // when true, skip authentication and run as anonymous
    public static final String ALLOW_ANONYMOUS_REST_CALLS = "allowAnonymousRestCalls";

    // configure REST endpoints
    private List<RestEndpoint> _endpoints = Arrays.asList(
            new RestEndpoint("/jobs", ListJobsAction.class, Request.Method.GET)
            .add(CreateJobAction.class, Request.Method.POST),
            new RestEndpoint("/jobs/{jobId}", DescribeJobAction.class, Request.Method.GET)
                .add(UpdateJobAction.class, Request.Method.PUT)
                .add(DeleteJobAction.class, Request.Method.DELETE),

            new RestEndpoint("/jobs/{jobId}/schedules", ListJobSchedulesAction.class, Request.Method.GET)
                .add(AddJobScheduleAction.class, Request.Method.POST),
            new RestEndpoint("/jobs/{jobId}/runtimes", ListJobHistoryAction.class, Request.Method.GET)
                .add(ScheduleOneTimeRunAction.class, Request.Method.POST),
            new RestEndpoint("/jobs/{jobId}/conflicts", ListJobConflictsAction.class, Request.Method.GET),
            new RestEndpoint("/jobs/{jobId}/runtimes/previews", ListJobPreviewRuntimesAction.class, Request.Method.GET),

            new RestEndpoint("/job_runtimes", ListHistoryAction.class, Request.Method.GET),
            new RestEndpoint("/job_runtimes/{jobHistoryId}", DescribeJobHistoryAction.class, Request.Method.GET),
            new RestEndpoint("/job_runtimes/{jobHistoryId}/resubmissions", ResubmitJobHistoryAction.class, Request.Method.POST),
            new RestEndpoint("/job_runtimes/{jobHistoryId}/interrupts", InterruptJobHistoryAction.class, Request.Method.POST),
            new RestEndpoint("/job_runtimes/previews", ListPreviewRuntimesAction.class, Request.Method.GET),

            new RestEndpoint("/job_folders", ListJobFoldersAction.class, Request.Method.GET),

            new RestEndpoint("/hosts", ListHostsAction.class, Request.Method.GET),
            new RestEndpoint("/hosts/{hostId}", DescribeHostAction.class, Request.Method.GET)
                .add(UpdateHostAction.class, Request.Method.PUT),
            new RestEndpoint("/hosts/names/{hostName:text}", DescribeHostAction.class, Request.Method.GET)
                .add(UpdateHostAction.class, Request.Method.PUT),

            new RestEndpoint("/calendars", ListCustomCalendarsAction.class, Request.Method.GET)
                .add(CreateCustomCalendarAction.class, Request.Method.POST),
            new RestEndpoint("/calendars/{customCalendarId}", UpdateCustomCalendarAction.class, Request.Method.PUT)
                .add(DescribeCustomCalendarAction.class, Request.Method.GET)
                .add(DeleteCustomCalendarAction.class, Request.Method.DELETE),

            new RestEndpoint("/conflicts", UpdateConflictsAction.class, Request.Method.PUT)
                .add(ListConflictsAction.class, Request.Method.GET),

            new RestEndpoint("/chains", UpdateJobChainAction.class, Request.Method.POST)
                .add(ListJobChainsAction.class, Request.Method.GET),
            new RestEndpoint("/chains/{jobChainId}", UpdateJobChainAction.class, Request.Method.PUT)
                .add(DescribeJobChainAction.class, Request.Method.GET)
                .add(DeleteJobChainAction.class, Request.Method.DELETE),

            new RestEndpoint("/global_parameters", UpdateGlobalParametersAction.class, Request.Method.PUT)
                .add(ListGlobalParametersAction.class, Request.Method.GET),

            new RestEndpoint("/system_parameters", ListSystemParametersAction.class, Request.Method.GET),
            new RestEndpoint("/system_parameters/{name:text}", DescribeSystemParameterAction.class, Request.Method.GET)
                .add(UpdateSystemParameterAction.class, Request.Method.PUT),

            new RestEndpoint("/logs", ListLogsAction.class, Request.Method.GET),
            new RestEndpoint("/logs/{id}", DescribeLogAction.class, Request.Method.GET),

            new RestEndpoint("/notifications", ListNotificationsAction.class, Request.Method.GET),
            new RestEndpoint("/notifications/{id}", DescribeNotificationAction.class, Request.Method.GET),

            new RestEndpoint("/subscribers", ListSubscribersAction.class, Request.Method.GET)
                .add(UpdateSubscriberAction.class, Request.Method.POST),
            new RestEndpoint("/subscribers/{id}", DescribeSubscriberAction.class, Request.Method.GET)
                .add(UpdateSubscriberAction.class, Request.Method.PUT)
                .add(DeleteSubscriberAction.class, Request.Method.DELETE),

            new RestEndpoint("/templates", ListTemplatesAction.class, Request.Method.GET)
                .add(UpdateTemplateAction.class, Request.Method.POST),
            new RestEndpoint("/templates/{id}", DescribeTemplateAction.class, Request.Method.GET)
                .add(UpdateTemplateAction.class, Request.Method.PUT)
                .add(DeleteTemplateAction.class, Request.Method.DELETE),

            new RestEndpoint("/users", ListUsersAction.class, Request.Method.GET)
                .add(UpdateUserAction.class, Request.Method.POST),
            new RestEndpoint("/users/{id}", DescribeUserAction.class, Request.Method.GET)
                .add(UpdateUserAction.class, Request.Method.PUT)
                .add(DeleteUserAction.class, Request.Method.DELETE),

            new RestEndpoint("/system_restores", GetConfigurationAction.class, Request.Method.GET)
                .add(UpdateConfigurationAction.class, Request.Method.PUT),

            new RestEndpoint("/statistics", GetStatisticsAction.class, Request.Method.GET)
                .add(ResetStatisticsAction.class, Request.Method.DELETE)
    );

    public RestServlet() {
        // Sorts the endpoint table in place by RestEndpoint's own ordering. findEndpoint returns
        // the first endpoint that yields actions, so this order decides which pattern wins where
        // patterns overlap, such as /job_runtimes/previews beside /job_runtimes/{jobHistoryId}.
        Collections.sort(_endpoints);
    }

    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        // Overriding service instead of doGet, doPost and the rest sends every HTTP method, PUT
        // and DELETE included, down one path; the method is checked later against the endpoint's
        // action map.
        process(_endpoints, new Request(servletRequest), new Response(servletResponse));
    }

    private void process(List<RestEndpoint> endpoints, Request req, Response resp) throws IOException, ServletException {
        // Only the path info is matched, which is the part after the servlet's mapping, so
        // patterns such as /jobs are relative to where the servlet is mounted.
        String requestPath = req.getRequest().getPathInfo();

        Map<Request.Method, RestAction> actions = null;
        try {
            // Yields the actions for every method the matching endpoint supports, not just the
            // requested one, so the checks below can tell a missing method from a missing path.
            actions = findEndpoint(requestPath, req.getMethod());
        } catch (ValidationException vex) {
            LOGGER.error("Error finding endpoints at " + requestPath, vex);
            // A ValidationException raised while matching the path goes back as 400 and carries
            // that exception itself.
            sendError(req, resp, HttpServletResponse.SC_BAD_REQUEST, vex);
            return;
        } catch (Exception e) {
            LOGGER.error("REST error", e);
            // Any other failure is logged with its stack trace, but the client only gets a generic
            // 500 message.
            sendError(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
            return;
        }

        // No endpoint matched the path at all, so the response is 404.
        if (actions == null) {
            LOGGER.error("No endpoint found at " + requestPath);
            sendError(req, resp, HttpServletResponse.SC_NOT_FOUND, "Invalid REST endpoint");
        } else if (actions.get(req.getMethod()) == null) {
            LOGGER.error(String.format("Invalid method %s for %s.", req.getMethod(), requestPath));
            sendError(req, resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    String.format("Unsupported method [%s]. Allowed: %s", req.getMethod(), new TreeSet(actions.keySet())));
        } else if (!isValidContentType(req)) {
            LOGGER.error(String.format("Invalid content type %s for %s %s.", req.getRequest().getContentType(), req.getMethod(), requestPath));
            sendError(req, resp, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                    String.format("Unsupported Content-Type for %s. Allowed: [%s]", req.getMethod(), JSON_CONTENT_TYPE));
        } else {
            RestAction action = actions.get(req.getMethod());

            runTargetAction(req, resp, action);
        }
    }

    private boolean isValidContentType(Request req) {
        // GET and DELETE pass whatever their Content-Type. Every other method needs the header to
        // equal the JSON type exactly, so a POST with no Content-Type (null) gets 415.
        return req.getMethod() == Request.Method.GET || req.getMethod() == Request.Method.DELETE ||
                JSON_CONTENT_TYPE.equals(req.getRequest().getContentType());
    }

    @SuppressWarnings("unchecked")
    protected void runTargetAction(Request req, Response resp, RestAction action) throws ServletException, IOException {
        try {
            // A null user means authorizeUser has already written a 401 response, so nothing more
            // is sent here; the finally block below still runs.
            User user = authorizeUser(req, resp);

            if (user != null) {
                // Binds a connection to this thread, labelled "REST: " plus the user id, and the
                // same object is committed after the action.
                Connection conn = ThreadContext.initConnection(Constant.getDatabase(), "REST: " + user.getUserId());

                JsonView view;
                try {
                    view = action.process(new RestRequestExtractor(req, user));
                    // The commit happens only when process returns without throwing; a
                    // ValidationException or any other exception skips it.
                    conn.commit();
                } catch (ValidationException validationEx) {
                    LOGGER.error("REST validation error", validationEx);
                    // A validation failure becomes a JSON error view instead of an exception, so
                    // it goes through the same rendering steps as a normal result.
                    view = new JsonErrorView(Arrays.<Exception>asList(validationEx));
                    view.setVersion("4.1.0");
                }

                // An action that returns null is reported as 404 "Resource not found".
                if (view == null) {
                    sendError(req, resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found");
                } else {
                    view.setVersion("4.1.0");
                    // A view that is an ErrorView gets 400, and any other view keeps whatever
                    // status the response already has.
                    if (view instanceof ErrorView) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
                    // REST format is set on every view written here and in sendError, so all
                    // responses from this servlet share it.
                    view.setRestFormat(true);
                    view.transfer(req, resp);
                }
            }
        } catch (Exception e) {
            // A random UUID goes into both the log entry and the 500 message, so a client's report
            // can be matched to the logged stack trace; the response also carries the exception's
            // message.
            String idString = "[" + UUID.randomUUID().toString() + "]";
            LOGGER.error("REST error " + idString, e);
            sendError(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("Internal server error %s: %s", idString, e.getMessage()));
        } finally {
            // Runs on every exit from this method, including after a 401 or a caught error, so the
            // thread context is cleared each time.
            ThreadContext.release();
        }
    }

    private User authorizeUser(Request req, Response resp) throws IOException, ServletException, ParameterException {
        // The anonymous switch is a runtime parameter read on each request and defaults to false
        // when unset. When it is true, no header is read and the API role check is skipped as
        // well. A ParameterException from this lookup reaches runTargetAction's catch and becomes
        // a 500.
        boolean authDisabled = Boolean.TRUE.equals(
                Parameters.get().getSingle(Boolean.class, ALLOW_ANONYMOUS_REST_CALLS, false));

        if (authDisabled) {
            return new User("anonymous");
        }

        // Expected form is "Basic " followed by Base64 of user:password. The prefix test is
        // case-sensitive, so a header starting "basic " is rejected.
        String headerVal = req.getHeader("Authorization");
        String prefix = "Basic ";
        // A missing header and a malformed one send different messages, both as 401.
        if (headerVal == null) {
            return sendInvalidAuth(req, resp, NO_AUTH_PROVIDED);
        } else if (!headerVal.startsWith(prefix)) {
            return sendInvalidAuth(req, resp, INVALID_AUTH_PROVIDED);
        } else {
            byte[] decode;
            try {
                decode = Base64.decode(headerVal.substring(prefix.length()));
            } catch (IllegalArgumentException e) {
                // Text that is not Base64 is invalid authentication, like the other malformed forms.
                return sendInvalidAuth(req, resp, INVALID_AUTH_PROVIDED);
            }
            // Exactly two parts are required. The text is split at the first ":" only, so a
            // password may contain ":"; text without ":" gives one part and is rejected, and so
            // is "user:" with an empty password.
            String[] auth = new String(decode, UTF8).split(":", 2);
            // Only the password must be non-empty, so an empty user name, as from the text
            // ":secret", is still passed on to the authenticator.
            if (auth.length == 2 && !auth[1].isEmpty()) {
                String userName = auth[0];
                String pass = auth[1];

                User user;
                try {
                    // Any exception from the authenticator counts as a failed login: it is logged
                    // as a warning and answered with 401 and the same message as wrong
                    // credentials.
                    user = com.renvilia.suite.Constant.getAuthenticator().authenticate(userName, pass);
                } catch (Exception e) {
                    LOGGER.warn("Authentication failed for " + userName, e);
                    return sendInvalidAuth(req, resp, INVALID_AUTH_PROVIDED);
                }

                // A null result from the authenticator is answered like any other bad credentials.
                if (user == null) {
                    LOGGER.warn("User " + userName + " not found.");
                    return sendInvalidAuth(req, resp, INVALID_AUTH_PROVIDED);
                } else if (!user.isMemberOfRole("API")) {
                    LOGGER.warn("User " + userName + " does not have API access.");
                    return sendInvalidAuth(req, resp, AUTH_NO_PRIVILEGES);
                }

                return user;
            } else {
                return sendInvalidAuth(req, resp, INVALID_AUTH_PROVIDED);
            }
        }
    }

    private User sendInvalidAuth(Request req, Response resp, String msg) throws ServletException, IOException {
        // The challenge header is added before sendError writes the body, since headers can no
        // longer change once the response is committed.
        resp.addHeader("WWW-Authenticate", "Basic realm=\"Obsidian REST\"");
        sendError(req, resp, HttpServletResponse.SC_UNAUTHORIZED, msg);

        // Always returns null, so callers can return it directly as authorizeUser's failure
        // result.
        return null;
    }

    private void sendError(Request req, Response resp, int errorCode, String errorMsg) throws ServletException, IOException {
        // Wraps the text in an Exception so that plain messages and real exceptions share one JSON
        // error format.
        sendError(req, resp, errorCode, new Exception(errorMsg));
    }

    private void sendError(Request req, Response resp, int errorCode, Exception ex) throws ServletException, IOException {
        JsonErrorView view = new JsonErrorView(Arrays.<Exception>asList(ex));
        view.setVersion("4.1.0");
        // The status must be set before transfer writes the body.
        resp.setStatus(errorCode);

        view.setRestFormat(true);

        view.transfer(req, resp);
    }

    /**
     * Walks the sorted table and returns the action map of the first endpoint whose pattern yields
     * any actions for the path; an endpoint that does not match gives an empty map and is skipped.
     */
    protected Map<Request.Method, RestAction> findEndpoint(String requestPath, Request.Method method) throws Exception {
        for (RestEndpoint endpoint : _endpoints) {
            Map<Request.Method, RestAction> actionMap = endpoint.getActions(requestPath);
            if (!actionMap.isEmpty()) {
                return actionMap;
            }
        }

        // Returns null rather than an empty map to signal that no pattern matched, and process
        // turns that into 404.
        return null;
    }
}

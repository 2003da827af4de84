/*
 * Serves jobs, custom calendars and global parameters. It first picks a section by the prefix of
 * the request's path info, then picks the action by path segments and HTTP method. Ids taken from
 * the path are written into the shared DashboardJobBean before the action is returned: jobCloneId,
 * jobId or customCalendarId, depending on the route. Results go out as JSON, failures as
 * JsonErrorView. Any request that no branch matches throws ServletException.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.calendar.CustomCalendarDeleteAction;
import com.renvilia.ops.action.calendar.CustomCalendarEditAction;
import com.renvilia.ops.action.calendar.CustomCalendarSaveAction;
import com.renvilia.ops.action.calendar.CustomCalendarSearchAction;
import com.renvilia.ops.action.job.AdHocJobSubmissionAction;
import com.renvilia.ops.action.job.DashboardJobBean;
import com.renvilia.ops.action.job.DeleteJobAction;
import com.renvilia.ops.action.job.EditGlobalParametersAction;
import com.renvilia.ops.action.job.GetJobParamsAction;
import com.renvilia.ops.action.job.JobSearchAction;
import com.renvilia.ops.action.job.JobViewAction;
import com.renvilia.ops.action.job.PreviewScheduleAction;
import com.renvilia.ops.action.job.SaveGlobalParametersAction;
import com.renvilia.ops.action.job.SaveJobAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet handling all actions for jobs, calendars and global parameters.
 */
public class JobServlet extends BaseSecureServlet implements RequestHandler<DashboardJobBean> {

  private static final long serialVersionUID = 1L;

  @Override
  public Action<DashboardJobBean> getAction(DashboardJobBean bean, Request req, Response resp) throws Exception {
    Action<DashboardJobBean> action = null;
    String[] path = getPathSegments(req);

    // jobs
    if (req.getRequest().getPathInfo().startsWith("/jobs")) {

      // jobs/:id/clone
      if (path.length == 2 && isId(path[0]) && "clone".equals(path[1]) && req.getMethod() == Method.GET) {
        // Cloning reuses the view action with the active user. The source id goes into jobCloneId,
        // not jobId, so the bean carries no jobId for this request.
        action = new JobViewAction(getActiveUser(req));
        // This is reached only for GET. A POST to "<id>/clone" falls to the next branch, matches
        // no verb there, and fails.
        bean.setJobCloneId(Long.parseLong(path[0]));

        // jobs/:id, jobs/new and their sub-paths
      } else if (path.length >= 1 && (isId(path[0]) || "new".equals(path[0]))) {
        if (isId(path[0])) {
          bean.setJobId(Long.parseLong(path[0]));
        }

        if (path.length == 2) {
          // jobs/:id/params or jobs/new/params
          if ("params".equals(path[1]) && req.getMethod() == Method.GET) {
            // The params action gets the user from getUser(req), while the view actions above use
            // getActiveUser(req).
            action = new GetJobParamsAction(getUser(req));
            // jobs/:id/schedule-preview (POST)
          } else if ("schedule-preview".equals(path[1]) && req.getMethod() == Method.POST) {
            action = new PreviewScheduleAction();
            // jobs/:id/submit
          } else if ("submit".equals(path[1]) && req.getMethod() == Method.POST) {
            action = new AdHocJobSubmissionAction();
          }
          // jobs/:id or jobs/new (GET/DELETE/PUT)
        } else if (path.length == 1) {
          if (req.getMethod() == Method.GET) {
            action = new JobViewAction(getActiveUser(req));
          } else if (req.getMethod() == Method.DELETE) {
            action = new DeleteJobAction();
          } else if (req.getMethod() == Method.PUT) {
            action = new SaveJobAction();
          }
        }
        // jobs (create only)
      } else if (path.length == 0 && req.getMethod() == Method.POST) {
        // A POST with no segments creates a job through the same save action used by PUT.
        action = new SaveJobAction();
        // jobs
      } else if (path.length == 0 && req.getMethod() == Method.GET) {
        action = new JobSearchAction();
      }

      // calendars
    } else if (req.getRequest().getPathInfo().startsWith("/calendars")) {
      // Calendars accept only numeric ids here; there is no "new" route. New calendars come only
      // from a POST with no segments.
      if (path.length == 1 && isId(path[0])) {
        Long calId = Long.parseLong(path[0]);
        bean.setCustomCalendarId(calId);

        if (req.getMethod() == Method.GET) {
          action = new CustomCalendarEditAction();
        } else if (req.getMethod() == Method.PUT) {
          action = new CustomCalendarSaveAction();
        } else if (req.getMethod() == Method.DELETE) {
          action = new CustomCalendarDeleteAction();
        }
      } else if (path.length == 0 && req.getMethod() == Method.POST) {
        action = new CustomCalendarSaveAction();
      } else if (path.length == 0 && req.getMethod() == Method.GET) {
        action = new CustomCalendarSearchAction();
      }

      // global parameters
    } else if (req.getRequest().getPathInfo().startsWith("/global-parameters")) {
      // Global parameters ignore the path segments, and both actions are built with the requesting
      // user.
      if (req.getMethod() == Method.PUT) {
        action = new SaveGlobalParametersAction(getUser(req));
      } else if (req.getMethod() == Method.GET) {
        action = new EditGlobalParametersAction(getUser(req));
      }
    }

    // A request whose path info matches none of the three prefixes also ends here.
    if (action == null) {
      throw new ServletException("No action mapping found.");
    }

    return action;
  }

  @Override
  protected RequestHandler<DashboardJobBean> getRequestHandler(Request request) {
    return this;
  }

  @Override
  public Class<DashboardJobBean> getBeanClass() {
    return DashboardJobBean.class;
  }

  @Override
  public ResponseView getSuccessPage(Action<DashboardJobBean> action, DashboardJobBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardJobBean> action, DashboardJobBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }

}

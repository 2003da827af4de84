/*
 * Routes job-history requests: a GET with no segments searches runs, and "<id>/<verb>" works on a
 * single run. getAction stores the run id in the bean before it picks the action. getSuccessPage
 * then checks the action's runtime type, streaming run results or run parameters as UTF-8 plain
 * text and sending every other result as JSON.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.job.DashboardJobHistoryBean;
import com.renvilia.ops.action.job.InterruptJobHistoryAction;
import com.renvilia.ops.action.job.JobHistoryResultsAction;
import com.renvilia.ops.action.job.JobHistorySearchAction;
import com.renvilia.ops.action.job.JobRunParametersAction;
import com.renvilia.ops.action.job.ResubmitJobHistoryAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.DirectStreamView;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet handling all actions for job history.
 */
public class JobHistoryServlet extends BaseSecureServlet implements RequestHandler<DashboardJobHistoryBean> {

  private static final long serialVersionUID = 1L;

  @Override
  public Action<DashboardJobHistoryBean> getAction(DashboardJobHistoryBean bean, Request req, Response resp) throws Exception {
    Action<DashboardJobHistoryBean> action = null;

    String[] path = getPathSegments(req);
    // The history id is set on the bean before the verb is checked. An unknown verb, such as
    // ["12", "logs"], still sets id 12 before the mapping exception is thrown.
    if (path.length == 2 && isId(path[0])) {
      bean.setJobHistoryId(Long.parseLong(path[0]));
      // Each verb requires its own method: resubmit and interrupt need POST, results and params
      // need GET. The wrong method leaves the action null.
      if ("resubmit".equals(path[1]) && req.getMethod() == Method.POST) {
        action = new ResubmitJobHistoryAction();
      } else if ("interrupt".equals(path[1]) && req.getMethod() == Method.POST) {
        // The interrupt action is the only one here built with the requesting user from
        // getUser(req).
        action = new InterruptJobHistoryAction(getUser(req));
      } else if ("results".equals(path[1]) && req.getMethod() == Method.GET) {
        action = new JobHistoryResultsAction();
      } else if ("params".equals(path[1]) && req.getMethod() == Method.GET) {
        action = new JobRunParametersAction();
      }
    } else if (path.length == 0 && req.getMethod() == Method.GET) {
      action = new JobHistorySearchAction();
    }

    // A path of one segment, or of three or more, never matches and ends in this exception.
    if (action == null) {
      throw new ServletException("No action mapping found.");
    }

    return action;
  }

  @Override
  public ResponseView getSuccessPage(Action<DashboardJobHistoryBean> action, DashboardJobHistoryBean bean) {
    // The view depends on the action's runtime class. The two file-producing actions bypass JSON
    // and stream whatever getFile returns.
    if (action instanceof JobHistoryResultsAction) {
      JobHistoryResultsAction a = (JobHistoryResultsAction) action;
      return new DirectStreamView(a.getFile(), "text/plain;charset=UTF-8");
    } else if (action instanceof JobRunParametersAction) {
      JobRunParametersAction a = (JobRunParametersAction) action;
      return new DirectStreamView(a.getFile(), "text/plain;charset=UTF-8");
    } else {
      return new JsonView(action.getResultMap());
    }
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardJobHistoryBean> action, DashboardJobHistoryBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }

  @Override
  public Class<DashboardJobHistoryBean> getBeanClass() {
    return DashboardJobHistoryBean.class;
  }

  /**
   * It returns this, like the other servlets, though it is declared with a wildcard type.
   */
  @Override
  protected RequestHandler<?> getRequestHandler(Request request) {
    return this;
  }

}

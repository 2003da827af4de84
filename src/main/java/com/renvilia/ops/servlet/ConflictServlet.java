/*
 * Maps conflict-configuration requests to an action by HTTP method alone and returns the result as
 * JSON. The path is never read, so every URL under this servlet behaves the same. getAction picks
 * the action, getSuccessPage renders its result map, and getErrorPage renders the collected
 * exceptions.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.job.DashboardConflictBean;
import com.renvilia.ops.action.job.LoadConflictsAction;
import com.renvilia.ops.action.job.SaveConflictsAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet handling all conflict configuration actions.
 */
public class ConflictServlet extends BaseSecureServlet implements RequestHandler<DashboardConflictBean> {

  private static final long serialVersionUID = 1L;

  @Override
  protected RequestHandler<DashboardConflictBean> getRequestHandler(Request request) {
    return this;
  }

  @Override
  public Class<DashboardConflictBean> getBeanClass() {
    return DashboardConflictBean.class;
  }

  @Override
  public Action<DashboardConflictBean> getAction(DashboardConflictBean bean, Request req, Response resp) throws Exception {
    Action<DashboardConflictBean> action = null;

    // No path segments are inspected, so a PUT saves and a GET loads the whole conflict
    // configuration.
    if (req.getMethod() == Method.PUT) {
      action = new SaveConflictsAction();
    } else if (req.getMethod() == Method.GET) {
      action = new LoadConflictsAction();
    }

    // Any other method, such as POST or DELETE, throws here instead of returning a null action.
    if (action == null) {
      throw new ServletException("No action mapping found.");
    }

    return action;
  }

  /**
   * Both load and save results leave as JSON from the action's result map, and failures leave as
   * JsonErrorView.
   */
  @Override
  public ResponseView getSuccessPage(Action<DashboardConflictBean> action, DashboardConflictBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardConflictBean> action, DashboardConflictBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }

}

/*
 * Serves system-log searches. Every request, whatever its method or path, runs the log search, and
 * its result map comes back as JSON.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.log.DashboardLogBean;
import com.renvilia.ops.action.log.LogSearchAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

/**
 * Servlet handling all actions for system logs.
 */
public class LogServlet extends BaseSecureServlet implements RequestHandler<DashboardLogBean> {

  private static final long serialVersionUID = 1L;

  @Override
  protected RequestHandler<DashboardLogBean> getRequestHandler(Request request) {
    return this;
  }

  @Override
  public Class<DashboardLogBean> getBeanClass() {
    return DashboardLogBean.class;
  }

  @Override
  public Action<DashboardLogBean> getAction(DashboardLogBean bean, Request req, Response resp) throws Exception {
    // No method or path check is made, so this servlet never throws a mapping exception. A fresh
    // action is built for each request.
    return new LogSearchAction();
  }

  /**
   * The search result map is sent as JSON, and any exceptions from the search go out through
   * JsonErrorView.
   */
  @Override
  public ResponseView getSuccessPage(Action<DashboardLogBean> action, DashboardLogBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardLogBean> action, DashboardLogBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }


}

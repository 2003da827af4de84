/*
 * Chooses an action for each job-chain request from its HTTP method and path segments, and renders
 * the outcome as JSON. The servlet is its own request handler. getBeanClass names the bean that
 * getAction fills. getAction may put the chain id from the path into that bean before it returns
 * an action. A successful action's result map goes to JsonView, and a list of exceptions goes to
 * JsonErrorView.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.job.DashboardChainBean;
import com.renvilia.ops.action.job.DeleteChainConfigAction;
import com.renvilia.ops.action.job.LoadChainConfigAction;
import com.renvilia.ops.action.job.SaveChainConfigAction;
import com.renvilia.ops.action.job.ViewChainsAction;
import com.renvilia.ops.action.job.VisualizeChainsAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet handling all actions for job chains.
 */
public class ChainServlet extends BaseSecureServlet implements RequestHandler<DashboardChainBean> {

  private static final long serialVersionUID = 1L;

  @Override
  protected RequestHandler<DashboardChainBean> getRequestHandler(Request request) {
    return this;
  }

  @Override
  public Class<DashboardChainBean> getBeanClass() {
    return DashboardChainBean.class;
  }

  @Override
  public Action<DashboardChainBean> getAction(DashboardChainBean bean, Request req, Response resp) throws Exception {
    Action<DashboardChainBean> action = null;
    String[] path = getPathSegments(req);

    // A single segment that is an id or "new" selects the per-chain operations. For segments
    // ["7"], PUT saves chain 7. For ["new"], PUT saves with no chain id set on the bean.
    if ((path.length == 1) && (isId(path[0]) || "new".equals(path[0]))) {
      if (isId(path[0])) {
        bean.setJobChainId(Long.parseLong(path[0]));
      }

      if (req.getMethod() == Method.PUT) {
        action = new SaveChainConfigAction();
      } else if (req.getMethod() == Method.DELETE) {
        action = new DeleteChainConfigAction();
      } else if (req.getMethod() == Method.GET) {
        action = new LoadChainConfigAction();
      }
    } else if (req.getMethod() == Method.POST && path.length == 0) {
      action = new SaveChainConfigAction();
    } else if (req.getMethod() == Method.GET && path.length == 1 && "tree".equals(path[0])) {
      // This test comes after the id/"new" branch, so "tree" reaches it only when isId rejects it.
      action = new VisualizeChainsAction();
    } else if (path.length == 0 && req.getMethod() == Method.GET) {
      action = new ViewChainsAction();
    }

    // Every unmatched combination ends here, for example POST with ["7"] or DELETE with no
    // segments, so a null action is never returned.
    if (action == null) {
      throw new ServletException("No action mapping found.");
    }

    return action;
  }

  /**
   * Every successful chain action is rendered as JSON built from its result map.
   */
  @Override
  public ResponseView getSuccessPage(Action<DashboardChainBean> action, DashboardChainBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardChainBean> action, DashboardChainBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }

}

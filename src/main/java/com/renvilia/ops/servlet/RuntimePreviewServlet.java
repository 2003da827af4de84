/*
 * Serves one operation: each secured request is handed to a new RuntimePreviewSearchAction that
 * works on a DashboardJobHistoryBean, with JSON output for both success and failure. The servlet
 * is its own request handler.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.job.DashboardJobHistoryBean;
import com.renvilia.ops.action.job.RuntimePreviewSearchAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

/**
 * Serves runtime preview searches as JSON.
 */
public class RuntimePreviewServlet extends BaseSecureServlet implements RequestHandler<DashboardJobHistoryBean> {
    private static final long serialVersionUID = 1L;

    public Action<DashboardJobHistoryBean> getAction(DashboardJobHistoryBean bean, Request req, Response resp) throws Exception {
        // Creates a new action for every request, whatever the path or method, so action instances
        // are never shared between requests.
        return new RuntimePreviewSearchAction();
    }

    public ResponseView getSuccessPage(Action<DashboardJobHistoryBean> action, DashboardJobHistoryBean bean) {
        // The body is the action's result map wrapped in a JsonView.
        return new JsonView(action.getResultMap());

    }
    @SuppressWarnings("unchecked")
    public ResponseView getErrorPage(Request request, Action<DashboardJobHistoryBean> action, DashboardJobHistoryBean bean, List<Exception> exceptions) {
        // All exceptions are reported together in one JSON error view.
        return new JsonErrorView(exceptions);
    }

    public Class<DashboardJobHistoryBean> getBeanClass() {
        return DashboardJobHistoryBean.class;
    }

    @Override
    protected RequestHandler<?> getRequestHandler(Request request) {
        // Returns itself, so this servlet's own methods supply the bean class, action and views
        // for every request.
        return this;
    }
}

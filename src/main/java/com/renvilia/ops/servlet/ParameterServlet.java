/*
 * Routes secured dashboard requests for parameters and hosts to an action that works on a
 * DashboardParameterBean, and renders the action's result map or its errors as JSON. The servlet
 * is its own request handler, so the bean class, the choice of action and both views all come from
 * this one object.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.param.DashboardParameterBean;
import com.renvilia.ops.action.param.HostListingAction;
import com.renvilia.ops.action.param.HostStatusChangeAction;
import com.renvilia.ops.action.param.ParameterSearchAction;
import com.renvilia.ops.action.param.ParameterUpdateAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

public class ParameterServlet extends BaseSecureServlet implements RequestHandler<DashboardParameterBean> {
    private static final long serialVersionUID = 1L;

    @Override
    protected RequestHandler<DashboardParameterBean> getRequestHandler(Request request) {
        // Returns itself for every request, so the methods below handle every path this servlet
        // receives.
        return this;
    }

    public Action<DashboardParameterBean> getAction(DashboardParameterBean bean, Request req, Response resp) throws ServletException {
        Action<DashboardParameterBean> action = null;
        String[] path = getPathSegments(req);
        // The action is picked first by the prefix of the path info, then by the number of path
        // segments and the HTTP method.
        if (req.getRequest().getPathInfo().startsWith("/parameters")) {
            // A PUT with exactly one segment that isId accepts updates that parameter, and its id
            // is parsed and stored on the bean before the action runs.
            if (path.length == 1 && isId(path[0]) && req.getMethod() == Request.Method.PUT) {
                action = new ParameterUpdateAction();
                bean.setParameterId(Long.parseLong(path[0]));
            } else if (path.length == 0 && req.getMethod() == Request.Method.GET) {
                // A GET with no further segment searches parameters.
                action = new ParameterSearchAction();
            }
        } else if (req.getRequest().getPathInfo().startsWith("/hosts")) {
            // Under /hosts no segments are checked, so any POST changes host status and any GET
            // lists hosts.
            if (req.getMethod() == Request.Method.POST) {
                action = new HostStatusChangeAction();
            } else if (req.getMethod() == Request.Method.GET) {
                action = new HostListingAction();
            }
        }

        // A combination with no branch fails with ServletException instead of returning null, for
        // example a DELETE on /hosts or a PUT on /parameters with no id segment.
        if (action == null) {
            throw new ServletException("No action mapping found.");
        }

        return action;
    }

    @Override
    public Class<DashboardParameterBean> getBeanClass() {
        return DashboardParameterBean.class;
    }

    @Override
    public ResponseView getSuccessPage(Action<DashboardParameterBean> action, DashboardParameterBean bean) {
        // The body is the action's result map wrapped in a JsonView.
        return new JsonView(action.getResultMap());
    }

    @SuppressWarnings("unchecked")
    public ResponseView getErrorPage(Request req, Action<DashboardParameterBean> action, DashboardParameterBean bean, List<Exception> exceptions) {
        // All collected exceptions go into one JSON error view, and the request, action and bean
        // are not consulted.
        return new JsonErrorView(exceptions);
    }
}

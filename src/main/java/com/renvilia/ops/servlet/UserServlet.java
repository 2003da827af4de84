/*
 * Maps user REST requests to actions by path segments and HTTP method, with the servlet as its own
 * RequestHandler. getAction stores the requesting user and any numeric id on the DashboardUserBean
 * and attaches a session observer to update actions. The chosen action's result map, or the
 * exceptions, is then rendered as JSON.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.user.ChangePasswordAction;
import com.renvilia.ops.action.user.DashboardUserBean;
import com.renvilia.ops.action.user.DeleteUserAction;
import com.renvilia.ops.action.user.EditCurrentUserAction;
import com.renvilia.ops.action.user.EditUserAction;
import com.renvilia.ops.action.user.ListUsersAction;
import com.renvilia.ops.action.user.UpdateUserAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Endpoint for Users.
 * 
 */
public class UserServlet extends BaseSecureServlet implements RequestHandler<DashboardUserBean> {

    private static final long serialVersionUID = 1L;

    @Override
    protected RequestHandler<DashboardUserBean> getRequestHandler(Request request) {
        return this;
    }

    @Override
    public Class<DashboardUserBean> getBeanClass() {
        return DashboardUserBean.class;
    }

    @Override
    public Action<DashboardUserBean> getAction(DashboardUserBean bean, Request req, Response resp) throws Exception {
        Action<DashboardUserBean> action = Action.getNullAction();
        // The current user is set before routing, so every chosen action sees who made the
        // request.
        bean.setCurrentUser(getUser(req));
        String[] path = getPathSegments(req);
        // A leading id matches with any number of segments after it, so GET /7/x still reaches
        // EditUserAction with id 7; the id is set even when the method matches none of the three
        // branches.
        if (path.length >= 1 && isId(path[0])) {
            if (req.getMethod() == Request.Method.GET) {
                action = new EditUserAction();
            } else if (req.getMethod() == Request.Method.PUT) {
                action = new UpdateUserAction();
            } else if (req.getMethod() == Request.Method.DELETE) {
                action = new DeleteUserAction();
            }
            bean.setId(Long.parseLong(path[0]));
        } else if (path.length == 1 && "current".equals(path[0]) && req.getMethod() == Request.Method.GET) {
            action = new EditCurrentUserAction();
        } else if (path.length == 2 && "current".equals(path[0]) && "password".equals(path[1]) && req.getMethod() == Request.Method.PUT) {
            action = new ChangePasswordAction();
        } else if (path.length == 0 && req.getMethod() == Request.Method.POST) {
            action = new UpdateUserAction();
        } else if (path.length == 0 && req.getMethod() == Request.Method.GET) {
            action = new ListUsersAction();
        }

        if (action == null) {
            throw new ServletException("No action mapping found.");
        }

        // Both update routes get an UpdateSessionObserver built from the request, the action and
        // the requesting user.
        if (action instanceof UpdateUserAction) {
            action.addObserver(new UpdateUserAction.UpdateSessionObserver(req, (UpdateUserAction) action, getUser(req)));
        }
        return action;
    }

    @Override
    public ResponseView getSuccessPage(Action<DashboardUserBean> action, DashboardUserBean bean) {
        return new JsonView(action.getResultMap());
    }

    @Override
    public ResponseView getErrorPage(Request request, Action<DashboardUserBean> action, DashboardUserBean bean, List<Exception> exceptions) {
        return new JsonErrorView(exceptions);
    }
}

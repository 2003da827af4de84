/*
 * Maps template REST requests to actions by the request's path segments and HTTP method. The
 * servlet serves as its own RequestHandler: getAction picks the action and stores any numeric id
 * on the DashboardTemplateBean, then getSuccessPage or getErrorPage renders the action's result
 * map or the collected exceptions as JSON.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.template.DashboardTemplateBean;
import com.renvilia.ops.action.template.DeleteTemplateAction;
import com.renvilia.ops.action.template.EditTemplateAction;
import com.renvilia.ops.action.template.SaveTemplateAction;
import com.renvilia.ops.action.template.ViewTemplatesAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Endpoint for Templates.
 * 
 */
public class TemplateServlet extends BaseSecureServlet implements RequestHandler<DashboardTemplateBean> {

    private static final long serialVersionUID = 1L;

    @Override
    protected RequestHandler<DashboardTemplateBean> getRequestHandler(Request request) {
        return this;
    }

    @Override
    public Class<DashboardTemplateBean> getBeanClass() {
        return DashboardTemplateBean.class;
    }

    @Override
    public Action<DashboardTemplateBean> getAction(DashboardTemplateBean bean, Request req, Response resp) throws Exception {
        Action<DashboardTemplateBean> action = null;
        String[] path = getPathSegments(req);
        // One segment that is an id or the literal "new" selects a per-template action by method;
        // for example, GET /42 gives EditTemplateAction with templateId 42, and PUT /new gives
        // SaveTemplateAction with no id set.
        if (path.length == 1 && (isId(path[0]) || "new".equals(path[0]))) {
            if (req.getMethod() == Request.Method.GET) {
                action = new EditTemplateAction();
            } else if (req.getMethod() == Request.Method.PUT) {
                action = new SaveTemplateAction();
            } else if (req.getMethod() == Request.Method.DELETE) {
                action = new DeleteTemplateAction();
            }
            // Only a numeric id is parsed, so "new" leaves templateId unset on the bean.
            if (isId(path[0])) {
                bean.setTemplateId(Long.parseLong(path[0]));
            }
        } else if (path.length == 0 && req.getMethod() == Request.Method.POST) {
            action = new SaveTemplateAction();
        } else if (path.length == 0 && req.getMethod() == Request.Method.GET) {
            action = new ViewTemplatesAction();
        }

        // Any other combination, such as POST on /42 or a path with two segments, leaves action
        // null and is rejected here.
        if (action == null) {
            throw new ServletException("No action mapping found.");
        }

        return action;
    }

    @Override
    public ResponseView getSuccessPage(Action<DashboardTemplateBean> action, DashboardTemplateBean bean) {
        return new JsonView(action.getResultMap());
    }

    @Override
    public ResponseView getErrorPage(Request request, Action<DashboardTemplateBean> action, DashboardTemplateBean bean, List<Exception> exceptions) {
        return new JsonErrorView(exceptions);
    }
}
